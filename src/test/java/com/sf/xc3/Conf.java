package com.sf.xc3;

import java.io.IOException;

/**
 * The sample conf in stubs/conf and the two roles set up from it, for the tests. The tests run in
 * target/, one JVM per class.
 */
class Conf {
  static final String DIR = System.getProperty("basedir", "..") + "/stubs/conf/";

  static XC_v3 server() throws Exception {
    XC_v3 xc = new XC_v3();
    xc.setPass("xc3pass");
    xc.setConf(DIR + "server.pem");
    xc.setMode(2);
    return xc;
  }

  static XC_v3 client() throws Exception {
    XC_v3 xc = new XC_v3();
    xc.setConf(DIR + "client.pem");
    xc.setMode(1);
    return xc;
  }

  /** A client and a server that have run the key exchange: [client, server]. */
  static XC_v3[] session() throws Exception {
    XC_v3 server = server();
    XC_v3 client = client();
    client.keyFinal(server.keyFinal(client.keyInit(), 2), 1);
    return new XC_v3[] {client, server};
  }

  static byte[] read(String name) throws IOException {
    return XCUtil.readFile(DIR + name);
  }

  /** The DER of the first certificate in a PEM file whose first line says what the file is. */
  static byte[] der(byte[] pem) throws Exception {
    String s = new String(pem, "US-ASCII");
    int end = s.indexOf("-----END CERTIFICATE-----");
    return XC_v3.decodePem(s.substring(s.indexOf("-----BEGIN CERTIFICATE-----"), end + 25));
  }
}
