/*
 * Converts between raw bytes and standard Base64 text with the A–Z, a–z, 0–9, '+', '/' alphabet
 * and '=' padding. encode walks the input three bytes at a time and turns each 24-bit group into
 * four 6-bit indexes into encodingTable. It then pads a final one- or two-byte remainder. Both
 * decode overloads size the output from the trailing '=' marks, convert whole four-character
 * groups through decodingTable, and finish the last group separately. The tables are written only
 * during class initialisation and only read afterwards, so the methods share no mutable state.
 */
package com.sf.xc3;

/**
 * Class implementation Base64 encoding/decoding
 */
public class Base64 {
	/**
	 * converting binary data to text
	 * @param data
	 * @return converted test
	 */
    private static final byte encodingTable[] = {
        (byte)'A', (byte)'B', (byte)'C', (byte)'D', (byte)'E', (byte)'F', (byte)'G',
        (byte)'H', (byte)'I', (byte)'J', (byte)'K', (byte)'L', (byte)'M', (byte)'N',
        (byte)'O', (byte)'P', (byte)'Q', (byte)'R', (byte)'S', (byte)'T', (byte)'U',
        (byte)'V', (byte)'W', (byte)'X', (byte)'Y', (byte)'Z',
        (byte)'a', (byte)'b', (byte)'c', (byte)'d', (byte)'e', (byte)'f', (byte)'g',
        (byte)'h', (byte)'i', (byte)'j', (byte)'k', (byte)'l', (byte)'m', (byte)'n',
        (byte)'o', (byte)'p', (byte)'q', (byte)'r', (byte)'s', (byte)'t', (byte)'u',
        (byte)'v', (byte)'w', (byte)'x', (byte)'y', (byte)'z',
        (byte)'0', (byte)'1', (byte)'2', (byte)'3', (byte)'4', (byte)'5', (byte)'6',
        (byte)'7', (byte)'8', (byte)'9',
        (byte)'+', (byte)'/'
    };

    /**
     * Output length is always a multiple of four: four characters per full or partial three-byte
     * group. Empty input gives an empty array, and a null array throws NullPointerException at
     * data.length.
     */
    public static byte[] encode(byte[] data)
    {
        byte[]  bytes;
        int     modulus = data.length % 3;

        if (modulus == 0)
        {
            bytes = new byte[4 * data.length / 3];
        }
        else
        {
            bytes = new byte[4 * ((data.length / 3) + 1)];
        }

        // Only bytes that form complete triples go through the loop; the switch below handles the
        // modulus trailing bytes.
        int dataLength = (data.length - modulus);
        int a1, a2, a3;


        for (int i = 0, j = 0; i < dataLength; i += 3)
        {
            // Masking with 0xff turns signed bytes into 0..255, so the right shifts below bring in
            // zeros rather than copies of the sign bit.
            a1 = data[i] & 0xff;
            a2 = data[i + 1] & 0xff;
            a3 = data[i + 2] & 0xff;

            // These are four 6-bit slices of the 24 bits a1a2a3, from high to low; & 0x3f drops
            // the bits that belong to the neighbouring slice.
            bytes[j] = encodingTable[(a1 >>> 2) & 0x3f];
            bytes[j + 1] = encodingTable[((a1 << 4) | (a2 >>> 4)) & 0x3f];
            bytes[j + 2] = encodingTable[((a2 << 2) | (a3 >>> 6)) & 0x3f];
            bytes[j + 3] = encodingTable[a3 & 0x3f];
            j += 4;
        }
        
        int b1, b2, b3;
        int d1, d2;
        switch (modulus)
        {
        // One leftover byte yields two characters and two '=' marks. For the byte 65, 65 >>> 2 =
        // 16 and (65 << 4) & 0x3f = 16, both 'Q', which gives "QQ==".
        case 1:
            d1 = data[data.length - 1] & 0xff;
            b1 = (d1 >>> 2) & 0x3f;
            b2 = (d1 << 4) & 0x3f;

            bytes[bytes.length - 4] = encodingTable[b1];
            bytes[bytes.length - 3] = encodingTable[b2];
            bytes[bytes.length - 2] = (byte)'=';
            bytes[bytes.length - 1] = (byte)'=';
            break;

        // Two leftover bytes supply 16 bits, enough for three characters; the low two bits of b3
        // are zero fill, and one '=' pads the group.
        case 2:
            d1 = data[data.length - 2] & 0xff;
            d2 = data[data.length - 1] & 0xff;
            b1 = (d1 >>> 2) & 0x3f;
            b2 = ((d1 << 4) | (d2 >>> 4)) & 0x3f;
            b3 = (d2 << 2) & 0x3f;

            bytes[bytes.length - 4] = encodingTable[b1];
            bytes[bytes.length - 3] = encodingTable[b2];
            bytes[bytes.length - 2] = encodingTable[b3];
            bytes[bytes.length - 1] = (byte)'=';
            break;
        }
        
        return bytes;
    }

    
    /**
     * converting text to binary data
     * @param data
     * @return converted binary data
     */
    private static final byte decodingTable[] = new byte[128];

    /**
     * Maps each alphabet character back to its 6-bit value. Entries not set here, including '=',
     * stay 0, and the table covers only codes below 128.
     */
    static
    {
    		for (int i = 'a'; i <= 'z'; i++) {
    			decodingTable[i] = (byte)(i - 'a' + 26);
    		}

    	    for (int i = 'A'; i <= 'Z'; i++) {
    	      	decodingTable[i] = (byte)(i - 'A');
    	    }

    	    for (int i = '0'; i <= '9'; i++) {
    	    	decodingTable[i] = (byte)(i - '0' + 52);
    	    }

    	    decodingTable['+'] = 62;
    	    decodingTable['/'] = 63;
    }

    /**
     * Expects a length that is a multiple of four and at least four, because shorter input makes
     * data.length - 2 negative and throws. A byte above 127 is a negative index and throws
     * ArrayIndexOutOfBoundsException.
     */
    public static byte[] decode(byte[] data)
    {
        byte[]  bytes;

        // The padding decides the length: "==" drops two of the last group's three bytes, and a
        // single '=' drops one. For "QQ==", ((4 / 4) - 1) * 3 + 1 = 1.
        if (data[data.length - 2] == '=')
        {
            bytes = new byte[(((data.length / 4) - 1) * 3) + 1];
        }
        else if (data[data.length - 1] == '=')
        {
            bytes = new byte[(((data.length / 4) - 1) * 3) + 2];
        }
        else
        {
            bytes = new byte[((data.length / 4) * 3)];
        }
        
        int    b1, b2, b3;
        byte   d1, d2, d3, d4;

        // The strict < stops before the final four characters, so padding never reaches this loop;
        // the tail below writes those bytes from the end of the array.
        for (int i = 0, j = 0; i < (data.length - 4); i += 4)
        {
            d1 = decodingTable[data[i]];
            d2 = decodingTable[data[i + 1]];
            d3 = decodingTable[data[i + 2]];
            d4 = decodingTable[data[i + 3]];
            
            // Each value is 0..63, so no shift goes negative; the (byte) casts keep only the low
            // eight bits, which drops the upper bits of d2 << 4 and d3 << 6.
            b1 = (d1 << 2) | (d2 >> 4);
            b2 = (d2 << 4) | (d3 >> 2);
            b3 = (d3 << 6) | d4;
            bytes[j] = (byte)b1;
            bytes[j + 1] = (byte)b2;
            bytes[j + 2] = (byte)b3;
           
            j += 3;
        }
        
        // Only the characters before the '=' marks are read. For "QQ==", d1 = d2 = 16, and (16 <<
        // 2) | (16 >> 4) = 65.
        if (data[data.length - 2] == '=')
        {
            d1 = decodingTable[data[data.length - 4]];
            d2 = decodingTable[data[data.length - 3]];
                     
            b1 = (d1 << 2) | (d2 >> 4);
            bytes[bytes.length - 1] = (byte)b1;
        }
        else if (data[data.length - 1] == '=')
        {
            d1 = decodingTable[data[data.length - 4]];
            d2 = decodingTable[data[data.length - 3]];
            d3 = decodingTable[data[data.length - 2]];
                          
            bytes[bytes.length - 2] = (byte)((d1 << 2) | (d2 >> 4));
            bytes[bytes.length - 1] = (byte)((d2 << 4) | (d3 >> 2));
        }
        else
        {
            d1 = decodingTable[data[data.length - 4]];
            d2 = decodingTable[data[data.length - 3]];
            d3 = decodingTable[data[data.length - 2]];
            d4 = decodingTable[data[data.length - 1]];
             
            bytes[bytes.length - 3] = (byte)((d1 << 2) | (d2 >> 4));
            bytes[bytes.length - 2] = (byte)((d2 << 4) | (d3 >> 2));
            bytes[bytes.length - 1] = (byte)((d3 << 6) | d4);
        }

        return bytes;
    }

    /**
     * Follows the same steps as the byte-array overload but indexes by charAt; a char of 128 or
     * more lies past the end of the table and throws ArrayIndexOutOfBoundsException.
     */
    public static byte[] decode(String data) 
    {
        byte[]  bytes;

        if (data.charAt(data.length() - 2) == '=')
        {
            bytes = new byte[(((data.length() / 4) - 1) * 3) + 1];
        }
        else if (data.charAt(data.length() - 1) == '=')
        {
            bytes = new byte[(((data.length() / 4) - 1) * 3) + 2];
        }
        else
        {
            bytes = new byte[((data.length() / 4) * 3)];
        }
        
        int		b1, b2, b3;
        byte	d1, d2, d3, d4;

        for (int i = 0, j = 0; i < (data.length() - 4); i += 4)
        {
            d1 = decodingTable[data.charAt(i)];
            d2 = decodingTable[data.charAt(i + 1)];
            d3 = decodingTable[data.charAt(i + 2)];
            d4 = decodingTable[data.charAt(i + 3)];
            
            b1 = (d1 << 2) | (d2 >> 4);
            b2 = (d2 << 4) | (d3 >> 2);
            b3 = (d3 << 6) | d4;
            bytes[j] = (byte)b1;
            bytes[j + 1] = (byte)b2;
            bytes[j + 2] = (byte)b3;
           
            j += 3;
        }
        
        if (data.charAt(data.length() - 2) == '=')
        {
            d1 = decodingTable[data.charAt(data.length() - 4)];
            d2 = decodingTable[data.charAt(data.length() - 3)];
                     
            b1 = (d1 << 2) | (d2 >> 4);
            bytes[bytes.length - 1] = (byte)b1;
        }
        else if (data.charAt(data.length() - 1) == '=')
        {
            d1 = decodingTable[data.charAt(data.length() - 4)];
            d2 = decodingTable[data.charAt(data.length() - 3)];
            d3 = decodingTable[data.charAt(data.length() - 2)];
                          
            bytes[bytes.length - 2] = (byte)((d1 << 2) | (d2 >> 4));
            bytes[bytes.length - 1] = (byte)((d2 << 4) | (d3 >> 2));
        }
        else
        {
            d1 = decodingTable[data.charAt(data.length() - 4)];
            d2 = decodingTable[data.charAt(data.length() - 3)];
            d3 = decodingTable[data.charAt(data.length() - 2)];
            d4 = decodingTable[data.charAt(data.length() - 1)];
             
            bytes[bytes.length - 3] = (byte)((d1 << 2) | (d2 >> 4));
            bytes[bytes.length - 2] = (byte)((d2 << 4) | (d3 >> 2));
            bytes[bytes.length - 1] = (byte)((d3 << 6) | d4);
        }

        return bytes;
    }

}
