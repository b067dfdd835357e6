/*
 * Seals a message to a certificate with envenc and opens it with the envdec family, given the
 * recipient's certificate, key and PIN, or, with all three null, the server role's own key. PEM
 * and DER certificates are both accepted, and missing, empty or mismatched input must end in an
 * exception.
 */
package com.sf.xc3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

/** PKCS#7 envelopes to the user and the server certificates. */
public class EnvelopeTest {
  private final byte[] msg = "enveloped message".getBytes();

  @Test
  public void roundTripWithTheUserCertAndKey() throws Exception {
    XC_v3 xc = new XC_v3();
    byte[] cert = Conf.read("user-cert.pem");
    byte[] env = xc.envenc(msg, cert);
    assertArrayEquals(msg, xc.envdec(env, cert, Conf.read("user-key.pem"), "1234"));
    // The certificate as DER does as well
    env = xc.envenc(msg, Conf.der(cert));
    assertArrayEquals(msg, xc.envdec(env, Conf.der(cert), Conf.read("user-key.pem"), "1234"));
  }

  @Test
  public void encModesSeedAndAesAndAnUnknownOne() throws Exception {
    XC_v3 xc = new XC_v3();
    byte[] cert = Conf.read("user-cert.pem");
    // Modes 0xd0 and 0xd2 both round-trip and 0xd1 is refused; envdec is not told the mode, yet
    // opens both.
    for (int mode : new int[] {0xd0, 0xd2}) {
      byte[] env = xc.envenc(msg, cert, mode);
      assertArrayEquals(msg, xc.envdec(env, cert, Conf.read("user-key.pem"), "1234"));
    }
    try {
      xc.envenc(msg, cert, 0xd1);
      fail();
    } catch (Exception e) {
    }
  }

  @Test
  public void theWrongKeyOrPinIsRefused() throws Exception {
    XC_v3 server = Conf.server();
    byte[] cert = Conf.read("user-cert.pem");
    byte[] env = server.envenc(msg, cert);
    // Three failing ways to open an envelope sealed to the user: all nulls, which fall back to the
    // server's key; the server's key with its pass; and the user key with PIN 4321.
    Object[][] wrong = {{null, null, null}, {cert, Conf.read("server.pem"), "xc3pass"},
        {cert, Conf.read("user-key.pem"), "4321"}};
    for (Object[] w : wrong) {
      try {
        server.envdec(env, (byte[]) w[0], (byte[]) w[1], (String) w[2]);
        fail();
      } catch (XCException e) {
      }
    }
    env = server.envenc(msg, Conf.read("server.pem"));
    assertArrayEquals(msg, server.envdec(env, null, null, null));
  }

  @Test
  public void envdec2And3AndE2EOpenTheSameEnvelope() throws Exception {
    XC_v3 xc = new XC_v3();
    byte[] cert = Conf.read("user-cert.pem");
    byte[] key = Conf.read("user-key.pem");
    byte[] env = xc.envenc(msg, cert);
    assertArrayEquals(msg, xc.envdec2(env, cert, key, "1234"));
    assertArrayEquals(msg, xc.envdec3(env, cert, key, "1234"));
    assertArrayEquals(msg, xc.envdecE2E(env, Conf.DIR + "user-cert.pem",
        Conf.DIR + "user-key.pem", "1234"));
  }

  @Test
  public void addContentInfoOpensAnEnvelopeWithoutItsOuterContentInfo() throws Exception {
    XC_v3 xc = new XC_v3();
    byte[] cert = Conf.read("user-cert.pem");
    byte[] env = xc.envenc(msg, cert);
    // 30 82 len, the 11-byte OID, a0 82 len: 19 bytes before the EnvelopedData
    assertEquals(0x30, env[19]);
    // Drops the 19-byte outer wrapper, leaving the bare EnvelopedData that envdec_addContentInfo
    // must still open.
    byte[] inner = Arrays.copyOfRange(env, 19, env.length);
    assertArrayEquals(msg, xc.envdec_addContentInfo(inner, cert, Conf.read("user-key.pem"), "1234"));
    // A folder named testEnv.txt: the copy of the input can't be written, and the envelope opens
    File copy = new File("testEnv.txt");
    // Removes any leftover file of that name so mkdir can succeed; the finally block deletes the
    // empty folder afterwards.
    copy.delete();
    assertTrue(copy.mkdir());
    try {
      assertArrayEquals(msg, xc.envdec_addContentInfo(inner, cert, Conf.read("user-key.pem"), "1234"));
    } finally {
      copy.delete();
    }
  }

  @Test
  public void nullAndEmptyInputsAreRefused() throws Exception {
    XC_v3 xc = new XC_v3();
    byte[] cert = Conf.read("user-cert.pem");
    byte[][][] calls = {{null, cert}, {new byte[0], cert}, {msg, null}, {msg, new byte[0]}};
    for (byte[][] c : calls) {
      try {
        xc.envenc(c[0], c[1]);
        fail();
      } catch (XCException e) {
      }
      // The overload with a mode reports each of these four inputs, the empty arrays included, as
      // NullPointerException rather than XCException.
      try {
        xc.envenc(c[0], c[1], 0xd2);
        fail();
      } catch (NullPointerException e) {
      }
    }
    try {
      // An empty envelope is refused, and so is envdecE2E given a null key path.
      xc.envdec(new byte[0], cert, cert, null);
      fail();
    } catch (XCException e) {
    }
    try {
      xc.envdecE2E(msg, Conf.DIR + "user-cert.pem", null, "1234");
      fail();
    } catch (XCException e) {
    }
  }
}
