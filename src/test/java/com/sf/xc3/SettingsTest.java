/*
 * Checks the flag settings through getMode, error texts, the hex dump, and charset and algorithm
 * selection. JUnit builds a new instance of the class, and so a new xc, for each test.
 */
package com.sf.xc3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Library-wide settings, error texts and debug output. */
public class SettingsTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final XC_v3 xc = new XC_v3();

  @Test
  public void flagSettingsShowInGetMode() throws Exception {
    // Defaults: sman on (4) and pad mode 1 (16)
    assertEquals(20, xc.getMode());
    xc.seqCheckOn();
    xc.msgLong();
    xc.signBriefOn();
    // The three calls add 11 to 20, so between them they hold bits 1, 2 and 8; smanOff and pad
    // mode 0 then take away 4 and 16, and 31 - 4 - 16 = 11.
    assertEquals(31, xc.getMode());
    xc.smanOff();
    xc.jv2PadMode(0);
    assertEquals(11, xc.getMode());
    xc.seqCheckOff();
    xc.msgShort();
    xc.signBriefOff();
    xc.smanOn();
    xc.jv2PadMode(1);
    assertEquals(20, xc.getMode());
    try {
      xc.jv2PadMode(2);
      fail();
    } catch (XCException e) {
    }
  }

  @Test
  public void errorMsgShortAndLong() throws Exception {
    String decrypt = xc.errorMsg(-106);
    assertFalse(decrypt.isEmpty());
    assertFalse(decrypt.equals(xc.errorMsg(-109)));
    xc.msgLong();
    // msgLong puts the code in brackets before the text, as in "[-106] "; msgShort drops it again.
    assertEquals("[-106] " + decrypt, xc.errorMsg(-106));
    xc.msgShort();
    assertEquals(decrypt, xc.errorMsg(-106));
  }

  @Test
  public void fbinOutAppendsAHexDump() throws Exception {
    String path = new File(tmp.getRoot(), "dump.txt").getPath();
    byte[] b = "0123456789ABCDEFG".getBytes();
    xc.fbinOut(path, b, b.length);
    xc.fbinOut(path, b, 1);
    xc.fbinOut(path, b, b.length + 1);
    assertEquals("00000000  30 31 32 33 34 35 36 37 38 39 41 42 43 44 45 46\n"
        + "00000010  47\n" + "00000000  30\n", new String(XCUtil.readFile(path)));
  }

  @Test
  public void inteTestDumpsTheBuiltJar() throws Exception {
    // inteTest needs the built xc3.jar in the working directory.
    assertTrue(new File("xc3.jar").isFile());
    xc.inteTest();
  }

  @Test
  public void setCharsetRefusesANumberOutsideTheRange() throws Exception {
    for (int c : new int[] {-1, 5, 9}) {
      try {
        xc.setCharset(c);
        fail("charset " + c);
      } catch (XCException e) {
      }
    }
    // The charset in force is still a supported one
    xc.errorMsg(-100);
  }

  @Test
  public void unknownAlgorithmNamesAreRefused() {
    // Unknown names, null and a cipher name given to setMacAlg all return false instead of
    // throwing.
    assertFalse(xc.setCipherAlg("AES"));
    assertFalse(xc.setCipherAlg(null));
    assertFalse(xc.setMacAlg("SCP3_AMODE_AES"));
    assertTrue(xc.setCipherAlg("SCP3_AMODE_AES"));
    assertTrue(xc.setMacAlg("SCP3_MMODE_HMACSHA1"));
  }
}
