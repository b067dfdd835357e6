/*
 * Checks certificate field lookup and the trust lists against the sample server and user
 * certificates. One server-role instance, built once in roles, serves every test, and
 * validateChain is static, so the CN and OID lists that one test edits stay in force for the next;
 * each list test therefore leaves its list empty when it ends. Name-ascending order plus the z
 * prefix keeps the CA deletion after every other test, since nothing here adds the CA back.
 */
package com.sf.xc3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Certificate info, chain validation and the trust lists that validateChain and verify apply. The
 * CA is dropped last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CertificateTest {
  private static final String CA = "XC3 Sample CA";
  private static final String POLICY = "2.25.311374240592102662110791987494459295506";
  private static XC_v3 xc;
  private static byte[] server;

  @BeforeClass
  public static void roles() throws Exception {
    xc = Conf.server();
    server = Conf.read("server.pem");
  }

  /**
   * Passes only if validateChain throws XCException for the server certificate under this mode and
   * these bits; a normal return reaches fail().
   */
  private static void refused(int mode, int bits) {
    try {
      XC_v3.validateChain(server, mode, bits);
      fail();
    } catch (XCException e) {
    }
  }

  @Test
  public void userCertificateFields() throws Exception {
    byte[] pem = Conf.read("user-cert.pem");
    String[] expected = {"3", "623F08AFD4D17CF1DA5F7A4DB78F07C7164EEA82", "sha256WithRSAEncryption",
        "CN=XC3 Sample CA", "261216232848Z", "461211232848Z", "CN=XC3 Sample User,O=XC3 Sample",
        "rsaEncryption", "160", POLICY};
    String text = XCUtil.bintoText(Conf.der(pem));
    // Type n is checked against expected[n-1], read three ways (from PEM bytes, from DER bytes and
    // from Base64 text of the DER, with a null, empty or named charset), and all three must agree.
    for (int type = 1; type <= 10; type++) {
      assertEquals(expected[type - 1], xc.getCertInfo(pem, type, 0, null));
      assertEquals(expected[type - 1], xc.getCertInfo(Conf.der(pem), type, 0, ""));
      assertEquals(expected[type - 1], xc.getCertInfo(text, type, 0, "UTF-8"));
    }
    // Item 0 gives the whole field; for the subject "CN=XC3 Sample User,O=XC3 Sample", item 1 is
    // the O value and item 2 the CN.
    assertEquals("XC3 Sample", xc.getCertInfo(pem, 7, 1, null));
    assertEquals("XC3 Sample User", xc.getCertInfo(pem, 7, 2, null));
    assertEquals(CA, xc.getCertInfo(pem, 4, 1, null));
    assertEquals(7300, XCUtil.diffTime(xc.getCertInfo(server, 5, 0, null).getBytes(),
        xc.getCertInfo(server, 6, 0, null).getBytes()));
  }

  @Test
  public void unknownFieldsAndItemsAreRefused() throws Exception {
    byte[] pem = Conf.read("user-cert.pem");
    // Each pair is {type, item}: types 0 and 11 lie outside 1..10, and the subject has only two
    // items, so item 3 is refused.
    int[][] missing = {{0, 0}, {11, 0}, {7, 3}, {10, 1}};
    for (int[] m : missing) {
      try {
        xc.getCertInfo(pem, m[0], m[1], null);
        fail(m[0] + "/" + m[1]);
      } catch (XCException e) {
      }
    }
  }

  @Test
  public void validateChainChecksKeyUsageInMode2() throws Exception {
    assertEquals(0, XC_v3.validateChain(server, 1, 0));
    // In mode 2 the bits 0x80|0x20 pass and 0x04 is refused, while mode 0 is refused outright.
    assertEquals(0, XC_v3.validateChain(server, 2, 0x80 | 0x20));
    refused(2, 0x04);
    try {
      XC_v3.validateChain(server, 0, 0);
      fail();
    } catch (XCException e) {
    }
  }

  @Test
  public void cnAllowListAcceptsOnlyListedCas() throws Exception {
    byte[] signed = xc.signBin("trust".getBytes());
    // addCn returns the list size after adding; with only "Other CA" listed, both validateChain
    // and signVerify refuse, so signVerify applies the same list.
    assertEquals(1, xc.addCn("Other CA".getBytes()));
    refused(1, 0);
    try {
      xc.signVerify(signed);
      fail();
    } catch (XCException e) {
    }
    assertEquals(2, xc.addCn(CA.getBytes()));
    assertEquals(0, XC_v3.validateChain(server, 1, 0));
    xc.signVerify(signed);
    assertEquals(1, xc.delCn(CA.getBytes()));
    refused(1, 0);
    assertEquals(2, xc.addCnConst(1));
    assertEquals(0, XC_v3.validateChain(server, 1, 0));
    assertEquals(1, xc.delCnConst(1));
    refused(1, 0);
    // Removing the last name leaves the list empty, and an empty list admits any CA again;
    // removing an unlisted name or adding constant 2 throws.
    assertEquals(0, xc.delCn("Other CA".getBytes()));
    assertEquals(0, XC_v3.validateChain(server, 1, 0));
    try {
      xc.delCn("Other CA".getBytes());
      fail();
    } catch (XCException e) {
    }
    try {
      xc.addCnConst(2);
      fail();
    } catch (XCException e) {
    }
  }

  @Test
  public void policyOidsPerCa() throws Exception {
    assertEquals(1, xc.addOid(CA.getBytes(), "1.2.3.4".getBytes()));
    refused(1, 0);
    assertEquals(2, xc.addOid(CA.getBytes(), POLICY.getBytes()));
    assertEquals(0, XC_v3.validateChain(server, 1, 0));
    assertEquals(1, xc.delOid(CA.getBytes(), POLICY.getBytes()));
    refused(1, 0);
    assertEquals(2, xc.addOidConst(1, POLICY.getBytes()));
    assertEquals(0, XC_v3.validateChain(server, 1, 0));
    assertEquals(1, xc.delOidConst(1, POLICY.getBytes()));
    assertEquals(0, xc.delOid(CA.getBytes(), "1.2.3.4".getBytes()));
    assertEquals(0, XC_v3.validateChain(server, 1, 0));
    try {
      xc.delOidConst(1, POLICY.getBytes());
      fail();
    } catch (XCException e) {
    }
  }

  @Test
  public void zDelCaDropsTheTrustedCa() throws Exception {
    byte[] signed = xc.signBin("trust".getBytes());
    // After delCa the chain check fails, yet signCheck still returns the content of a signature
    // made earlier, so signCheck does not need the CA to be trusted.
    assertEquals(0, xc.delCa(CA.getBytes()));
    refused(1, 0);
    assertArrayEquals("trust".getBytes(), xc.signCheck(signed));
    try {
      xc.delCa(CA.getBytes());
      fail();
    } catch (XCException e) {
    }
  }
}
