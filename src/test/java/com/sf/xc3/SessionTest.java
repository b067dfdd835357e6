/*
 * Runs the key exchange between a client and a server role and passes messages through the session
 * it sets up. The client's keyInit yields a token, the server's keyFinal answers it, and the
 * client's keyFinal completes the exchange; after that both sides hold the same sid, and encode on
 * one side is read by decode on the other. The sequence check is switched on the client instance
 * yet changes what the server accepts, and cipher and MAC choices made on the client need no
 * matching call on the server, so tests that change these settings reset them.
 */
package com.sf.xc3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Init, key exchange and session messages. The wrong pass runs first, before the server init. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionTest {
  private final byte[] msg = "session message".getBytes();

  @Test
  public void aWrongPassIsRefusedAndInitCanBeRetried() throws Exception {
    XC_v3 xc = new XC_v3();
    try {
      xc.init("wrong", Conf.DIR + "server.pem", 2);
      fail();
    } catch (XCException e) {
    }
    assertEquals(0, xc.init("xc3pass", Conf.DIR + "server.pem", 2));
    // Once init has succeeded, a later init with a wrong pass returns 1 instead of throwing.
    assertEquals(1, xc.init("wrong", Conf.DIR + "server.pem", 2));
  }

  @Test
  public void exchangeAndRoundTripBothWays() throws Exception {
    XC_v3 server = Conf.server();
    XC_v3 client = Conf.client();
    String reply = server.keyFinal(client.keyInit(), 2);
    assertNull(client.keyFinal(reply, 1));
    assertArrayEquals(server.getSid(), client.getSid());
    assertEquals("from the client", server.decode(client.encode("from the client"), false));
    assertEquals("from the server", client.decode(server.encode("from the server"), false));
  }

  @Test
  public void keyFinalWithCodeUsesItAsSid() throws Exception {
    XC_v3 server = Conf.server();
    XC_v3 client = Conf.client();
    // Passing "MY-SID" as the code makes it the session id; the byte form of the client's keyFinal
    // returns 1 on completion.
    byte[] reply = server.keyFinal(client.keyinitBin(XC_v3.XC_TMODE_KEYEX_V3), "MY-SID");
    assertEquals(1, client.keyFinal(reply));
    assertEquals("MY-SID", new String(client.getSid()));
    assertArrayEquals(msg, client.decode(server.encode(msg)));
  }

  @Test
  public void setSidRestoresASessionAndRefusesAnUnknownOne() throws Exception {
    XC_v3[] s = Conf.session();
    XC_v3 fresh = new XC_v3();
    // A fresh instance that never ran the exchange takes over the session by sid alone, so the
    // session state is reachable beyond the instance that made it.
    fresh.setSid(s[0].getSid());
    assertArrayEquals(msg, s[1].decode(fresh.encode(msg)));
    try {
      fresh.setSid("no such sid".getBytes());
      fail();
    } catch (XCException e) {
    }
  }

  @Test
  public void encodeWithAnotherSessionsSid() throws Exception {
    XC_v3[] a = Conf.session();
    XC_v3[] b = Conf.session();
    String sidB = new String(b[1].getSid());
    // a's client encodes under b's sid, given as a String and as bytes, and b's server decodes it;
    // an unknown sid throws.
    assertEquals("to b", b[1].decode(a[0].encode("to b", sidB), false));
    assertArrayEquals(msg, b[1].decode(a[0].encode(msg, sidB.getBytes())));
    try {
      a[0].encode("x", "unknown sid");
      fail();
    } catch (XCException e) {
    }
  }

  @Test
  public void replayRefusedWhileSeqCheckIsOn() throws Exception {
    XC_v3[] s = Conf.session();
    byte[] m = s[0].encode(msg);
    // The message is encoded before the check is switched on; the first decode is taken, the
    // repeat is refused, and with the check off the same message passes again.
    s[0].seqCheckOn();
    s[1].decode(m);
    try {
      s[1].decode(m);
      fail();
    } catch (XCException e) {
    }
    s[0].seqCheckOff();
    assertArrayEquals(msg, s[1].decode(m));
  }

  @Test
  public void everyCipherAndMacRoundTripsAndNeatIsRefused() throws Exception {
    XC_v3[] s = Conf.session();
    for (String cipher : new String[] {"SCP3_AMODE_SEEDP5", "SCP3_AMODE_AES", "SCP3_AMODE_RC4_128"}) {
      for (String mac : new String[] {"SCP3_MMODE_HMACSHA1", "SCP3_MMODE_SEEDCBCMAC", "SCP3_MMODE_NULL"}) {
        // All nine cipher and MAC pairs are set on the client only, yet the server decodes each
        // one.
        s[0].setCipherAlg(cipher);
        s[0].setMacAlg(mac);
        assertArrayEquals(cipher + mac, msg, s[1].decode(s[0].encode(msg)));
      }
    }
    s[0].setCipherAlg("SCP3_AMODE_NEAT");
    try {
      s[0].encode(msg);
      fail();
    } catch (XCException e) {
    } finally {
      s[0].setCipherAlg("SCP3_AMODE_AES");
      s[0].setMacAlg("SCP3_MMODE_HMACSHA1");
    }
  }

  @Test
  public void changedByteIsRefused() throws Exception {
    XC_v3[] s = Conf.session();
    for (int at : new int[] {1, 30, -1}) {
      byte[] m = s[0].encode(msg);
      // Flips the low bit of byte 1, of byte 30 or, for -1, of the last byte of a fresh message;
      // each change must make decode fail.
      m[at < 0 ? m.length - 1 : at] ^= 1;
      try {
        s[1].decode(m);
        fail("byte " + at);
      } catch (XCException e) {
      }
    }
  }

  @Test
  public void decodeTextReadsEncode3AndEncodeText() throws Exception {
    XC_v3[] s = Conf.session();
    assertEquals("session message", s[1].decodeText(s[0].encode3(msg)));
    assertEquals("session message", s[1].decodeText(s[0].encodeText(msg, 0)));
    assertArrayEquals(msg, s[1].decode(s[0].encodeE2E(msg)));
  }

  @Test
  public void rawEncryptPageCarriesTheMessageHex() throws Exception {
    XC_v3[] s = Conf.session();
    String page = s[0].rawEncrypt(msg);
    // 9 is the length of "var s = '", so start points at the first hex digit and the next quote
    // ends the literal.
    int start = page.indexOf("var s = '") + 9;
    String hex = page.substring(start, page.indexOf('\'', start));
    assertArrayEquals(msg, s[1].decode(XCUtil.hextoBin(hex)));
  }

  @Test
  public void closedOrRenewedContextIsRefused() throws Exception {
    XC_v3[] s = Conf.session();
    s[0].renew();
    try {
      s[0].encode(msg);
      fail();
    } catch (XCException e) {
    }
    s[1].close();
    // A second close does not throw, but getSid after close does, just as encode after renew is
    // refused.
    s[1].close();
    try {
      s[1].getSid();
      fail();
    } catch (XCException e) {
    }
  }

  @Test
  public void keyInitRefusesAModeOutsideTheSix() throws Exception {
    XC_v3 client = Conf.client();
    for (int mode : new int[] {0, 11, 50}) {
      try {
        client.keyInit(mode);
        fail();
      } catch (XCException e) {
      }
    }
    Conf.server().keyFinal(client.keyInit(XC_v3.XC_TMODE_MSG), null, 2);
  }
}
