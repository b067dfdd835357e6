/*
 * Signs with the server role or with a given certificate and key, then checks the result. verify
 * and signVerify refuse a changed byte, as check does, and verify also refuses the foreign signer
 * that signCheck accepts. The server-role instance is shared by the whole class, so the brief and
 * charset flags are switched back after use.
 */
package com.sf.xc3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

/** Signatures by the server role and by given certificates and keys, and their checks. */
public class SignatureTest {
  /**
   * Folder that holds the foreign certificate and key used by the check-only test.
   */
  private static final String DATA = System.getProperty("basedir", "..") + "/src/test/resources/";
  private static XC_v3 xc;
  private final byte[] msg = "signed message".getBytes();

  @BeforeClass
  public static void roles() throws Exception {
    xc = Conf.server();
  }

  @Test
  public void signAndVerifyRoundTrip() throws Exception {
    String signed = xc.sign(msg);
    // verify returns the content as Base64 text, while signVerify and signCheck return the raw
    // bytes.
    assertEquals(new String(Base64.encode(msg)), xc.verify(signed));
    assertArrayEquals(msg, xc.signVerify(xc.signBin(msg)));
    assertArrayEquals(msg, xc.signCheck(signed));
  }

  @Test
  public void signWithTheUserCertAndKeyAndAWrongPin() throws Exception {
    byte[] cert = Conf.read("user-cert.pem");
    byte[] key = Conf.read("user-key.pem");
    byte[] signed = xc.signBin(msg, cert, key, "1234");
    assertArrayEquals(msg, xc.signVerify(signed));
    assertArrayEquals(Conf.der(cert), xc.signGetCert(signed));
    assertArrayEquals(msg, xc.signVerify(xc.sign(msg, cert, key, "1234")));
    try {
      xc.sign(msg, cert, key, "4321");
      fail();
    } catch (XCException e) {
    }
  }

  @Test
  public void signTextAndSignGenTextVerifyAfterDecoding() throws Exception {
    assertArrayEquals(msg, xc.signVerify(Base64.decode(xc.signText(msg))));
    String text = xc.signGenText(msg, Conf.read("user-cert.pem"), Conf.read("user-key.pem"), "1234");
    assertArrayEquals(msg, xc.signVerify(Base64.decode(text)));
  }

  @Test
  public void aChangedByteIsRefusedByVerifyAndCheck() throws Exception {
    byte[] signed = xc.signBin(msg);
    // ISO-8859-1 maps each byte to exactly one char, so the index of the message text is also its
    // byte offset in the signature.
    String s = new String(signed, "ISO-8859-1");
    signed[s.indexOf("signed message")] ^= 1;
    try {
      xc.signVerify(signed);
      fail();
    } catch (XCException e) {
    }
    try {
      xc.check(signed);
      fail();
    } catch (XCException e) {
    }
  }

  @Test
  public void aSignerTheCasDidNotIssuePassesCheckOnly() throws Exception {
    byte[] signed = xc.signBin(msg, XCUtil.readFile(DATA + "foreign-cert.pem"),
        XCUtil.readFile(DATA + "foreign-key.pem"), null);
    assertArrayEquals(msg, xc.signCheck(signed));
    try {
      xc.verify(signed);
      fail();
    } catch (XCException e) {
    }
  }

  @Test
  public void signBriefLeavesTheCertificateOut() throws Exception {
    xc.signBriefOn();
    byte[] signed = xc.signBin(msg);
    try {
      xc.signGetCert(signed);
      // With brief on, no certificate is embedded, yet signVerify still accepts the signature;
      // with brief off the embedded certificate is the DER of server.pem.
      fail();
    } catch (XCException e) {
    } finally {
      xc.signBriefOff();
    }
    assertArrayEquals(msg, xc.signVerify(signed));
    assertArrayEquals(Conf.der(Conf.read("server.pem")), xc.signGetCert(xc.signBin(msg)));
  }

  @Test
  public void signStringUnderCharset2GivesUtf8Back() throws Exception {
    xc.setCharset(2);
    String text = "\uc11c\uba85 sign";
    // Under charset 2 the String forms sign the UTF-8 bytes, and signVerify returns those bytes.
    assertArrayEquals(text.getBytes("UTF-8"), xc.signVerify(xc.sign(text)));
    assertArrayEquals(text.getBytes("UTF-8"), xc.signVerify(xc.signBin(text)));
    xc.setCharset(0);
  }
}
