package com.sf.xc3;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Util Class to help SecuerSign3S class
 *
 */
public class XCUtil {

	/**
	 * Writes byte array to a file with path specified.
	 * @param path file path to write to, byte array to write to.
	 * @return void
	 * @throws IOException
	 */
	public static void saveFile(String path, byte[] binary) throws FileNotFoundException, IOException {
		// Stays null if the constructor throws, which is why close is guarded in finally.
		FileOutputStream fos = null;
		try{
			fos = new FileOutputStream(path);
			fos.write(binary);
		}
		finally{
			if(fos != null)
				fos.close();
		}
	}

	/**
	 * Writes length bytes of binary from offset, as FileOutputStream.write(byte[], int, int) takes
	 * them.
	 */
	public static void saveFile(String path, byte[] binary, int offset, int length) throws FileNotFoundException, IOException{
		FileOutputStream fos = null;
		try{
			fos = new FileOutputStream(path);
			fos.write(binary, offset, length);
		}
		finally{
			if(fos != null)
				fos.close();
		}
	}


	/**
	 * Reads Binary File into Byte Array
	 * @param path file path to read from.
	 * @return byte array containing the contents of the file.
	 * @throws IOException, FileNotFoundException
	 */
	public static byte[] readFile(String path) throws FileNotFoundException, IOException {
		FileInputStream fis = null;
		// The size comes from File.length() before opening. A missing file yields 0 here, and
		// FileInputStream then throws FileNotFoundException.
		byte[] buf = new byte[(int)(new File(path).length())];
		try{
			fis = new FileInputStream(path);
			fis.read(buf);
		}
		finally{
			if(fis != null)
				fis.close();
		}
		return buf;
	}
	
	/**
	 * Reads Binary File into Encuded Text.
	 * @param path path file to read from.
	 * @return text containing contents of the file in text format.
	 * @throws IOException, FileNotFoundException, Exception
	 */
	public static String getCert(String path) throws FileNotFoundException, IOException, Exception{
		FileInputStream fis = null;
		byte[] buf = new byte[(int)(new File(path).length())];
		try{
			fis = new FileInputStream(path);
			fis.read(buf);
		}
		finally{
			if(fis != null)
				fis.close();
		}
		return bintoText(buf);
	}
	
	/**
	 * Reads Binary File into Encoded Hex Text.
	 * @param path path file to read from.
	 * @return Hex text containing contents of the file in text format.
	 * @throws IOException, FileNotFoundException, Exception
	 */
	public static String getCertHex(String path) throws FileNotFoundException, IOException, Exception{
		FileInputStream fis = null;
		byte[] buf = new byte[(int)(new File(path).length())];
		try{
			fis = new FileInputStream(path);
			fis.read(buf);
		}
		finally{
			if(fis != null)
				fis.close();
		}
		return bintoHex(buf);
	}
	
	/**
	 * Converts binary data to a text-encoded String
	 * @param binaryValue binary data with a length of n
	 * @return text with a text format and a length of about n*4/3
	 * @throws NullPointerException, Exception
	 */
	public static String bintoText(byte[] binaryValue) throws NullPointerException, Exception{

		if(binaryValue == null){
			throw new NullPointerException("BinaryValue is null.");
		}
		
		// Allocates n*4/3 + 4 bytes of room. For example, 5 input bytes give 6 + 4 = 10.
		byte[] toTextValue = new byte[(binaryValue.length * 4 / 3) + 4];
		// A negative result is an error code. Otherwise it is the number of bytes written into
		// toTextValue.
		int result = XC_v3_Native.bintoText(toTextValue, binaryValue, binaryValue.length);
		
		if(result<0){
			throw new Exception(new String("bintoText() : XC_BINTOTEXT() returned." + result));
		}
		
		// Trims the buffer to the length reported by the native call.
		byte[] reBinary = new byte[result];
		System.arraycopy(toTextValue, 0, reBinary, 0, result);
		
		// Decodes with the platform default charset.
		return new String(reBinary);
	}

	/**
	 * Converts a text-encoded String into Binary Data .
	 * @param textValue a text value with length of n
	 * @return a binary value with length of about n*0.75
	 * @throws NullPointerException, Exception
	 */
	public static byte[] texttoBin(String textValue) throws NullPointerException, Exception{

		if(textValue == null){
			throw new NullPointerException("textValue is null.");
		}
		byte[] text = textValue.getBytes();
		
		// Allocates n*3/4 + 3 bytes. For example, 8 text bytes give 6 + 3 = 9.
		byte[] toBinaryValue = new byte[(text.length * 3 / 4) + 3];
		int result = XC_v3_Native.texttoBin(toBinaryValue, text, text.length);
		
		if(result<0){
			throw new Exception(new String("texttoBin() : XC_TEXTTOBIN() returned." + result));
		}

		byte[] reBinary = new byte[result];
		System.arraycopy(toBinaryValue, 0, reBinary, 0, result);
		
		return reBinary;
	}

	/**
	 * Converts binary data to hexa-string
	 * @param binaryValue binary formatted data in byte array with length of n
	 * @return hex string with a length of 2*n
	 * @throws NullPointerException, Exception
	 */
	public static String bintoHex(byte[] binaryValue) throws NullPointerException, Exception{
	
		if(binaryValue == null){
			throw new NullPointerException("BinaryValue is null.");
		}
		
		// The extra byte beyond 2n is left for the native call. It is cut off again below.
		byte[] toTextValue = new byte[(binaryValue.length * 2) + 1];
		int result = XC_v3_Native.bintoHex(toTextValue, binaryValue, binaryValue.length);
		
		if(result<0){
			throw new Exception(new String("bintoHex() : XC_BINTOHEX() returned." + result));
		}
		
		// Keeps the first 2n bytes regardless of result, so the string is always twice the input
		// length.
		byte[] reBinary = new byte[toTextValue.length-1];
		System.arraycopy(toTextValue, 0, reBinary, 0, reBinary.length);
		
		return new String(reBinary);
	}
	
	/**
	 * hexa-string to binary data
	 * @param hexValue hex string with length of 2*n
	 * @return binary data in byte array with length of n
	 * @throws NullPointerException, Exception
	 */
	public static byte[] hextoBin(String hexValue) throws NullPointerException, Exception{

		if(hexValue == null){
			throw new NullPointerException("HexValue is null.");
		}
		
		// An odd-length string rounds down. The whole buffer is returned and is not trimmed to
		// result.
		byte[] toBinaryValue = new byte[(hexValue.length()/2)];
		int result = XC_v3_Native.hextoBin(toBinaryValue, hexValue.getBytes(), hexValue.length());
		
		if(result<0){
			throw new Exception(new String("bintoHex() : XC_BINTOHEX() returned." + result));
		}
		
		return toBinaryValue;
	}
	
    /**
     * Reads YYMMDD as ASCII digits from indices 0..5. The month must be 1..12 or
     * days[] is indexed out of range. days holds the count of days before each month in a non-leap
     * year. For example, "240301" gives 1 + 59 + 8760 + 7 = 8827. The value is only meaningful as
     * a difference between two dates.
     */
    public static int getTimeNum(byte[] time) {
    	// YY MM DD as ASCII digits
        int[] days = new int[] {0, 31, 59, 90, 120, 151,
                181, 212, 243, 273, 304, 334};
        
        int year = (time[0] - '0')*10 + (time[1] - '0');
        int mon = (time[2] - '0')*10 + (time[3] - '0');
        int day = (time[4] - '0')*10 + (time[5] - '0');
        
        int result = day + days[mon-1] + year*365;
        	// add leap day
        result += (mon > 2 || year % 4 != 0)?(year/4 + 1):(year/4);
        
        return result;
    }
    
    /**
     * The result is positive when time2 is later than time1.
     */
    public static int diffTime(byte[] time1, byte[] time2) {
    	int dayNum1 = getTimeNum(time1);
    	int dayNum2 = getTimeNum(time2);
    	
    	return dayNum2-dayNum1;
    }

}
