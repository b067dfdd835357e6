/*
 * Binds a user id to signatures and to standalone IDV data, then checks the id. signIdv and
 * signIdvVerify refuse a mismatch by throwing and return the content as Base64 on success, while
 * idvVerify, verifyVid and verifyVidText return 0 on a match and a negative value otherwise. A
 * null id on the verify side checks the signature alone. One server-role instance is shared by all
 * tests, so the charset change in the multibyte test is undone in finally.
 */
package com.sf.xc3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Identity checks: IDV data, VID, and signatures that carry them. */
public class IdentityTest {
  private static XC_v3 xc;
  private final String msg = "identity message";
  /**
   * The expected result of every successful signIdvVerify: the message as Base64.
   */
  private final String b64 = new String(Base64.encode(msg.getBytes()));

  @BeforeClass
  public static void roles() throws Exception {
    xc = Conf.server();
  }

  @Test
  public void signIdvVerifiesWithTheSameId() throws Exception {
    assertEquals(b64, xc.signIdvVerify(xc.signIdv(msg, "user01"), "user01"));
  }

  @Test
  public void aWrongIdIsRefusedAndANullIdChecksTheSignatureAlone() throws Exception {
    // signIdv takes the message as bytes here and as a String elsewhere; both forms verify to the
    // same Base64.
    String signed = xc.signIdv(msg.getBytes(), "user01");
    try {
      xc.signIdvVerify(signed, "user02");
      fail();
    } catch (XCException e) {
    }
    assertEquals(b64, xc.signIdvVerify(signed, null));
    // A plain signature carries no IDV data to check an id against
    try {
      xc.signIdvVerify(xc.sign(msg.getBytes()), "user01");
      fail();
    } catch (XCException e) {
    }
  }

  @Test
  public void verFormsBothWaysAndOtherVersionsRefused() throws Exception {
    String signed = xc.signIdv(msg, "user01", 1);
    assertEquals(b64, xc.signIdvVerify(signed, "user01", 1));
    assertEquals(b64, xc.signIdvVerify(signed, null, 1));
    try {
      xc.signIdvVerify(signed, "user02", 1);
      fail();
    } catch (XCException e) {
    }
    // Version 1 also signs with no id, which then verifies with a null id; version 2 is refused
    // when signing and version 0 when verifying.
    assertEquals(b64, xc.signIdvVerify(xc.signIdv(msg, 1), null, 1));
    try {
      xc.signIdv(msg, "user01", 2);
      fail();
    } catch (XCException e) {
    }
    try {
      xc.signIdvVerify(signed, "user01", 0);
      fail();
    } catch (XCException e) {
    }
  }

  @Test
  public void setIdvThenIdvVerify() throws Exception {
    String idv = xc.setIdv("user01");
    assertEquals(0, xc.idvVerify(idv, "user01"));
    assertTrue(xc.idvVerify(idv, "user02") < 0);
    assertEquals(0, xc.idvVerify(xc.setIdv(), null));
  }

  @Test
  public void verifyVidOnRAndVidTakenApart() throws Exception {
    // The decoded IDV is split as the verifyVid call expects it: the first 20 bytes as r and the
    // rest as vid.
    byte[] idv = Base64.decode(xc.setIdv("user01"));
    byte[] r = Arrays.copyOfRange(idv, 0, 20);
    byte[] vid = Arrays.copyOfRange(idv, 20, idv.length);
    assertEquals(0, xc.verifyVid(r, vid, "user01"));
    assertTrue(xc.verifyVid(r, vid, "user02") < 0);
  }

  @Test
  public void signIdvTextThenVerifyVidText() throws Exception {
    byte[] text = xc.signIdvText(msg.getBytes(), "user01").getBytes();
    assertEquals(0, xc.verifyVidText(text, "user01"));
    assertTrue(xc.verifyVidText(text, "user02") < 0);
  }

  @Test
  public void multibyteIdsAreTakenWhole() throws Exception {
    // Under UTF-8 these share their first three bytes and differ after
    String id = "\uD64D\uAE38\uB3D9";
    String other = "\uD64D\uAE38\uC21C";
    // Under charset 2 every call below sees the full multibyte form of the id, and each check must
    // still reject other even though its leading bytes match id.
    xc.setCharset(2);
    try {
      String idv = xc.setIdv(id);
      assertEquals(0, xc.idvVerify(idv, id));
      assertTrue(xc.idvVerify(idv, other) < 0);
      byte[] raw = Base64.decode(idv);
      byte[] r = Arrays.copyOfRange(raw, 0, 20);
      byte[] vid = Arrays.copyOfRange(raw, 20, raw.length);
      assertEquals(0, xc.verifyVid(r, vid, id));
      assertTrue(xc.verifyVid(r, vid, other) < 0);
      String signed = xc.signIdv(msg, id);
      assertEquals(b64, xc.signIdvVerify(signed, id));
      String signedEx = xc.signIdv(msg, id, 1);
      assertEquals(b64, xc.signIdvVerify(signedEx, id, 1));
      byte[] text = xc.signIdvText(msg.getBytes(), id).getBytes();
      assertEquals(0, xc.verifyVidText(text, id));
      assertTrue(xc.verifyVidText(text, other) < 0);
      try {
        xc.signIdvVerify(signed, other);
        fail();
      } catch (XCException e) {
      }
      try {
        xc.signIdvVerify(signedEx, other, 1);
        fail();
      } catch (XCException e) {
      }
    } finally {
      xc.setCharset(0);
    }
  }
}
