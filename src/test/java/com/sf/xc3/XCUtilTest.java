/*
 * Covers the file, Base64, hex, PEM and day-count helpers. Each codec is checked against
 * java.util.Base64 or a fixed string, and the day counts across month ends, year ends and leap
 * days.
 */
package com.sf.xc3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XCUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final byte[] data = "0123456789 file helpers".getBytes();

	@Test
	public void saveFileAndReadFile() throws Exception {
		String path = new File(tmp.getRoot(), "a.bin").getPath();
		XCUtil.saveFile(path, data);
		assertArrayEquals(data, XCUtil.readFile(path));
		// The offset-and-length form writes the five bytes from index 2, "23456", replacing the
		// earlier contents of the file.
		XCUtil.saveFile(path, data, 2, 5);
		assertEquals("23456", new String(XCUtil.readFile(path)));
		try {
			XCUtil.readFile(new File(tmp.getRoot(), "missing").getPath());
			fail();
		} catch (FileNotFoundException e) {
		}
	}

	@Test
	public void getCertAndGetCertHexEncodeTheFile() throws Exception {
		String path = new File(tmp.getRoot(), "c.bin").getPath();
		// getCert gives the file's bytes as Base64 and getCertHex as upper-case hex.
		XCUtil.saveFile(path, new byte[] {0x30, (byte) 0x82, 0x01, (byte) 0xff});
		assertEquals("MIIB/w==", XCUtil.getCert(path));
		assertEquals("308201FF", XCUtil.getCertHex(path));
	}

	@Test
	public void codecsRoundTripAndRefuseBadText() throws Exception {
		// Lengths 0 to 7 cover every remainder mod 3, so output with no padding, with one = and
		// with two = are all checked.
		for (int n = 0; n < 8; n++) {
			byte[] b = new byte[n];
			for (int i = 0; i < n; i++) {
				b[i] = (byte) (i * 77 - 3);
			}
			String text = XCUtil.bintoText(b);
			assertEquals(java.util.Base64.getEncoder().encodeToString(b), text);
			assertArrayEquals(b, XCUtil.texttoBin(text));
			assertArrayEquals(b, XCUtil.hextoBin(XCUtil.bintoHex(b)));
		}
		// One upper-case digit pair per byte, with negative bytes shown as their unsigned value:
		// -1 gives FF and -128 gives 80.
		assertEquals("00FF7F80", XCUtil.bintoHex(new byte[] {0, -1, 127, -128}));
		try {
			XCUtil.texttoBin("AB*D");
			fail();
		} catch (Exception e) {
		}
		try {
			XCUtil.hextoBin("0G");
			fail();
		} catch (Exception e) {
		}
	}

	@Test
	public void base64MatchesTheStandard() {
		assertEquals(0, Base64.encode(new byte[0]).length);
		for (int n = 1; n < 8; n++) {
			byte[] b = new byte[n];
			for (int i = 0; i < n; i++) {
				b[i] = (byte) (200 - i * 31);
			}
			String std = java.util.Base64.getEncoder().encodeToString(b);
			assertEquals(std, new String(Base64.encode(b)));
			assertArrayEquals(b, Base64.decode(std));
			assertArrayEquals(b, Base64.decode(std.getBytes()));
		}
	}

	@Test
	public void pemEncodesAndDecodesWithFiles() throws Exception {
		byte[] b = new byte[100];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) i;
		}
		// 100 bytes give 136 Base64 chars, split as 64, 64 and 8, so with the two marker lines the
		// PEM has 5 lines.
		String pem = XC_v3.encodePem(b, "TEST DATA");
		String[] lines = pem.split("\n");
		assertEquals(5, lines.length);
		assertEquals("-----BEGIN TEST DATA-----", lines[0]);
		assertEquals(64, lines[1].length());
		assertEquals(8, lines[3].length());
		assertEquals("-----END TEST DATA-----", lines[4]);
		// decodePem must accept CRLF line ends as well.
		assertArrayEquals(b, XC_v3.decodePem(pem.replace("\n", "\r\n")));

		String in = new File(tmp.getRoot(), "in.bin").getPath();
		String out = new File(tmp.getRoot(), "out.bin").getPath();
		XCUtil.saveFile(in, b);
		assertEquals(pem, XC_v3.encodePemFile(in, "TEST DATA"));
		// decodePemFile writes the decoded bytes of the PEM text to the path it is given.
		XC_v3.decodePemFile(out, pem);
		assertArrayEquals(b, XCUtil.readFile(out));
	}

	@Test
	public void timeNumCountsDaysAcrossYearsAndLeapDays() {
		assertEquals(8827, XCUtil.getTimeNum("240301".getBytes()));
		// 240131 to 240229 is 29 days and 260315 to 250315 is -365, so diffTime counts from the
		// first value to the second.
		assertEquals(29, XCUtil.diffTime("240131".getBytes(), "240229".getBytes()));
		assertEquals(-365, XCUtil.diffTime("260315".getBytes(), "250315".getBytes()));
	}

	@Test
	public void timeNumCountsThePastLeapDayInJanuaryAndFebruary() {
		assertEquals(1, XCUtil.diffTime("241231".getBytes(), "250101".getBytes()));
		// 240301 to 250101 spans 306 days, year 00 counts as a leap year (366 days to 010101), and
		// 280229 is a valid day one after 280228.
		assertEquals(306, XCUtil.diffTime("240301".getBytes(), "250101".getBytes()));
		assertEquals(366, XCUtil.diffTime("000101".getBytes(), "010101".getBytes()));
		assertEquals(1, XCUtil.diffTime("280228".getBytes(), "280229".getBytes()));
	}
}
