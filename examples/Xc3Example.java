import com.sf.xc3.XCUtil;
import com.sf.xc3.XC_v3;

/**
 * Calls XC_v3 and XCUtil as a caller would, with the sample conf in stubs/conf, and prints what
 * comes back. Run it from the project's root after the build (see README.md).
 */
public class Xc3Example {
  public static void main(String[] args) throws Exception {
    String conf = "stubs/conf/";

    // Codecs and settings
    byte[] data = "Hello, XC3!".getBytes("UTF-8");
    String text = XCUtil.bintoText(data);
    String hex = XCUtil.bintoHex(data);
    System.out.println("Base64: " + text + " -> " + new String(XCUtil.texttoBin(text), "UTF-8"));
    System.out.println("hex: " + hex + " -> " + new String(XCUtil.hextoBin(hex), "UTF-8"));
    XC_v3 server = new XC_v3();
    System.out.println("mode before seqCheckOn: " + server.getMode());
    server.seqCheckOn();
    System.out.println("mode after seqCheckOn: " + server.getMode());

    // Key exchange: the client's token goes to the server, the server's reply back
    server.setPass("xc3pass");
    server.setConf(conf + "server.pem");
    server.setMode(2);
    XC_v3 client = new XC_v3();
    client.setConf(conf + "client.pem");
    client.setMode(1);
    String reply = server.keyFinal(client.keyInit(), 2);
    client.keyFinal(reply, 1);
    System.out.println("session id: " + new String(client.getSid()));
    for (String msg : new String[] {"first message from the client", "second message"}) {
      System.out.println("server decoded: " + server.decode(client.encode(msg), false));
    }
    System.out.println("client decoded: " + client.decode(server.encode("answer from the server"),
        false));

    // Envelopes: to the user certificate, and to the server certificate
    byte[] userCert = XCUtil.readFile(conf + "user-cert.pem");
    byte[] userKey = XCUtil.readFile(conf + "user-key.pem");
    byte[] env = server.envenc("enveloped for the user".getBytes(), userCert);
    System.out.println("user opened: " + new String(server.envdec(env, userCert, userKey, "1234")));
    env = client.envenc("enveloped for the server".getBytes(), XCUtil.readFile(conf + "server.pem"));
    System.out.println("server opened: " + new String(server.envdec(env, null, null, null)));

    // Signatures: by the server role, and by the user certificate and key
    String signed = server.sign("signed by the server".getBytes());
    System.out.println("verified: " + new String(XCUtil.texttoBin(server.verify(signed))));
    signed = server.sign("signed by the user".getBytes(), userCert, userKey, "1234");
    System.out.println("verified: " + new String(server.signVerify(signed)));
    byte[] signer = server.signGetCert(signed);
    System.out.println("signer: " + server.getCertInfo(signer, 7, 0, null));

    // Certificate info and chain validation
    String serverCert = XCUtil.bintoText(client.signGetCert(server.sign("x".getBytes())));
    System.out.println("server certificate: " + server.getCertInfo(serverCert, 7, 0, null)
        + ", valid from " + server.getCertInfo(serverCert, 5, 0, null)
        + " to " + server.getCertInfo(serverCert, 6, 0, null));
    System.out.println("validateChain: " + XC_v3.validateChain(userCert, 1, 0));
    server.close();
    client.close();
  }
}
