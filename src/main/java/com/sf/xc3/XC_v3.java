/*
 * Wraps a native library in a Java API for session key exchange, symmetric encoding, signing,
 * envelope encryption, ID-bound signatures, certificate queries and PEM conversion. Each instance
 * creates a native context handle when it is constructed and passes it to the session-level calls:
 * key exchange, encode and decode, the text codecs and the session id. Signing, verification and
 * most envelope calls take no context. Most methods allocate an output buffer with fixed headroom,
 * let the native call fill it, throw on a negative return, copy the first retlen bytes and
 * sometimes Base64-encode them. The charset selector and the per-role init flags are static and
 * shared by all instances, and setMode runs init with the pass and conf stored earlier, so setPass
 * and setConf must come first.
 */
package com.sf.xc3;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

public class XC_v3 {
  /**
   * Native context handle for this instance, created when the object is built and passed to every
   * session-level native call. close() sets it to 0 so that a second close() returns early, and
   * renew() replaces it with a fresh handle.
   */
  private long ctx = XC_v3_Native.createCtx();
  /**
   * Stored only so setMode() can hand it to init(); no other method reads pass or conf.
   */
  private String pass;
  private String conf;
  /**
   * Last value given to setMode(). It is passed to init() and not read anywhere else; getMode()
   * asks native code instead.
   */
  private int mode;
  /**
   * This charset selector is shared by every instance. 0 uses the platform default, 1 uses EUC_KR
   * and 2 uses UTF-8. setCharset() refuses values outside 0 to 4; 3 and 4 are taken, but make the
   * text methods throw when they are called.
   */
  private static int charset = 0;
  /**
   * Becomes true once the client-role (mode 1) native init has succeeded. Because it is static,
   * later init(..., 1) calls from any instance return 1 without reaching native code.
   */
  private static boolean initedc = false;
  /**
   * Server-role (mode 2) counterpart of initedc, shared the same way across instances.
   */
  private static boolean initeds = false;
  private static int result = 0;

  /**
   * Single lock for init(), so the flag test and the native init call for a role cannot interleave
   * across threads or instances.
   */
  private static Object init_sync = new Object();

  /**
   * The six XC_TMODE_* values are the only modes that keyInit(int) and keyinitBin(int) accept; any
   * other value is rejected before native code is called.
   */
  public final static int XC_TMODE_KEY = 10;
  public final static int XC_TMODE_MSG = 20;
  public final static int XC_TMODE_RESUME = 30;
  public final static int XC_TMODE_KEYEX = 40;
  public final static int XC_TMODE_KEYEX_V3 = 60;
  public final static int XC_TMODE_MSG_V3 = 70;

  /**
   * Eleven bytes that envdec_addContentInfo() copies verbatim right after the outer four-byte
   * header. Their length enters both the outer length field and the total buffer size computed
   * there.
   */
  public final static byte[] pkcs7EnvelopedData = {
      (byte) 0x06, (byte) 0x09, (byte) 0x2a, (byte) 0x86, (byte) 0x48, (byte) 0x86, (byte) 0xf7, (byte) 0x0d, (byte) 0x01, (byte) 0x07, (byte) 0x03
  };

  public static int SCP3_CMODE_RSA_NULL   = 0x01;
  public static int SCP3_CMODE_RSA_RSA    = 0x02;
  public static int SCP3_CMODE_SHAREDMAC  = 0x03;

  /**
   * Reads ./xc3.jar relative to the working directory and passes its whole content to the titled
   * binout dump. Either I/O failure is rethrown as XCException carrying the original message.
   */
  public void inteTest() throws XCException {
    byte[] b = null;
    try {
      b = XCUtil.readFile("./xc3.jar");
    } catch (FileNotFoundException e) {
      throw new XCException("FileNotFoundException occured : " + e.getMessage());
    } catch (IOException e) {
      throw new XCException("IOException occured : " + e.getMessage());
    }
    binout("xc3.jar", b, b.length);
  }

  public void setPass(String pass) {
    this.pass = pass;
  }

  public void setConf(String conf) {
    this.conf = conf;
  }

  /**
   * Stores the mode and immediately runs init() with the stored pass and conf, so those setters
   * must run first. A null conf, or a mode other than 1 or 2, throws from init(). The native
   * return value is printed to standard output and not returned to the caller.
   */
  public void setMode(int mode) throws NullPointerException, Exception {
    this.mode = mode;
    int retvalue = init(pass, conf, this.mode);
    System.out.println("XC_v3 init() returned " + retvalue);
  }

  /**
   * Releases the native context at most once. After the first call ctx is 0, so later calls return
   * early, and later session calls pass 0 as the handle.
   */
  public void close() {
    if (this.ctx == 0) {
      return;
    }
    XC_v3_Native.removeCtx(this.ctx);
    this.ctx = 0;
  }

  /**
   * Removes the current native context and creates a new one. Later calls on this instance work
   * against the new handle, and any state kept under the old one is no longer used.
   */
  public void renew() {
    XC_v3_Native.removeCtx(this.ctx);
    this.ctx = XC_v3_Native.createCtx();
  }

  /**
   * Initializes the native library once per role for the whole process: mode 1 is tracked by
   * initedc and mode 2 by initeds. Only inconf is null-checked, and inpass goes to native code as
   * given. The first successful call for a role returns the native result. Later calls for that
   * role return 1 without calling native code, even when inpass or inconf differ. A negative
   * native result throws and leaves the flag false, so the next call tries again.
   */
  public int init(String inpass, String inconf, int inmode) throws XCException {
    if (inconf == null) {
      throw new XCException("pass or conf is null.");
    }

    if (inmode != 1 && inmode != 2) {
      throw new XCException("mode is neither 1[client] nor 2[server].");
    }

    int ret = 0;

    // The flag check, the native call and the flag update all happen inside one lock, so two
    // threads starting the same role cannot both reach the native init.
    synchronized (init_sync) {
      if (inmode == 1) {
        if (initedc) {
          return 1;
        }

        ret = XC_v3_Native.init(inpass, inconf, inmode);
        if (ret < 0) {
          throw new XCException("library init failed : " + ret);
        }
        // The flag is set only after the native result was found non-negative; a failed init
        // leaves the role uninitialized.
        initedc = true;
      } else {
        if (initeds) {
          return 1;
        }

        ret = XC_v3_Native.init(inpass, inconf, inmode);
        if (ret < 0) {
          throw new XCException("library init failed : " + ret);
        }
        initeds = true;
      }

      return ret;

    }
  }

  /**
   * Fills a fixed 2048-byte buffer with this context's key-exchange token, trims it to the
   * returned length and returns it Base64-encoded. A negative length is treated as an error code
   * and thrown.
   */
  public String keyInit() throws XCException {
    byte[] tmp = new byte[2048];
    byte[] result = null;
    byte[] inbuf = null;
    int retlen = XC_v3_Native.keyInit(this.ctx, tmp);
    if (retlen < 0) {
      throw new XCException(new String("keyInit() : XC_DECODE() returned." + retlen));
    }
    inbuf = new byte[retlen];
    // Copying exactly retlen bytes drops the unused tail of the fixed buffer before encoding.
    System.arraycopy(tmp, 0, inbuf, 0, retlen);
    result = Base64.encode(inbuf);
    return new String(result);
  }

  /**
   * Same as keyInit() but routes through keyInitMode with an explicit mode, which must be one of
   * the XC_TMODE_* values. For example, keyInit(XC_TMODE_MSG) calls keyInitMode(ctx, tmp, 20) and
   * returns its output Base64-encoded.
   */
  public String keyInit(int mode) throws XCException {
    byte[] tmp = new byte[2048];
    byte[] result = null;
    byte[] inbuf = null;
    int retlen = 0;
    if (!(mode == XC_TMODE_KEY || mode == XC_TMODE_MSG || mode == XC_TMODE_RESUME
        || mode == XC_TMODE_KEYEX || mode == XC_TMODE_KEYEX_V3 || mode == XC_TMODE_MSG_V3)) {
      throw new XCException("invalid mode.");
    }
    retlen = XC_v3_Native.keyInitMode(this.ctx, tmp, mode);
    if (retlen < 0) {
      throw new XCException(new String("keyInit() : XC_DECODE() returned." + retlen));
    }
    inbuf = new byte[retlen];
    System.arraycopy(tmp, 0, inbuf, 0, retlen);
    result = Base64.encode(inbuf);
    return new String(result);
  }

  /**
   * Binary twin of keyInit(): same native call and 2048-byte buffer, but returns the trimmed bytes
   * without Base64.
   */
  public byte[] keyinitBin() throws XCException {
    byte[] tmp = new byte[2048];
    byte[] result = null;
    int retlen = XC_v3_Native.keyInit(this.ctx, tmp);

    if (retlen < 0) {
      throw new XCException(new String("keyInit() : XC_DECODE() returned." + retlen));
    }

    result = new byte[retlen];
    System.arraycopy(tmp, 0, result, 0, retlen);
    return result;
  }

  /**
   * Binary twin of keyInit(int). It accepts the same six XC_TMODE_* values and returns the trimmed
   * native output as raw bytes.
   */
  public byte[] keyinitBin(int mode) throws XCException {
    byte[] tmp = new byte[2048];
    byte[] result = null;
    int retlen = 0;
    if (!(mode == XC_TMODE_KEY || mode == XC_TMODE_MSG || mode == XC_TMODE_RESUME
        || mode == XC_TMODE_KEYEX || mode == XC_TMODE_KEYEX_V3 || mode == XC_TMODE_MSG_V3)) {
      throw new XCException("mode is neither 10 nor 20 nor 30 nor 40.");
    }

    retlen = XC_v3_Native.keyInitMode(this.ctx, tmp, mode);

    if (retlen < 0) {
      throw new XCException(new String("keyInit() : XC_DECODE() returned." + retlen));
    }

    result = new byte[retlen];
    System.arraycopy(tmp, 0, result, 0, retlen);
    return result;
  }

  /**
   * Base64-decodes the peer token and delegates to the byte[] form. A null token throws before any
   * decoding.
   */
  public String keyFinal(String in, String code, int mode) throws XCException {
    if (in == null) {
      throw new XCException("token is null.");
    }
    byte[] token = Base64.decode(in);
    return keyFinal(token, code, mode);
  }
  
  /**
   * No-code shortcut: the byte[] form then sends an empty array with length 0 as the code.
   */
  public String keyFinal(String in, int mode) throws XCException {
    return keyFinal(in, null, mode);
  }
  
  /**
   * Completes the key exchange on this context with the peer token and an optional code. The code
   * is turned into bytes with the platform default charset, not the charset selector, and null
   * becomes an empty array. A negative native length throws. What the caller gets back then
   * depends on mode.
   */
  public String keyFinal(byte[] in, String code, int mode) throws XCException {
    if (in == null) {
      throw new XCException("token is null.");
    }
    
    byte[] tmp = new byte[2048];
    byte[] result = null;
    byte[] inbuf = null;
    int retlen = 0;

    if (code != null) {
      retlen = XC_v3_Native.keyFinal(this.ctx, tmp, in, in.length, code.getBytes(), code.length());
    } else {
      retlen = XC_v3_Native.keyFinal(this.ctx, tmp, in, in.length, new byte[0], 0);
    }

    if (retlen < 0) {
      throw new XCException(new String("keyFinal() : XC_DECODE() returned." + retlen));
    }

    // Mode 2, the server role in init(), returns the native output Base64-encoded. Any other mode
    // discards it and returns null after a successful call, so in that case the caller only learns
    // whether an exception was thrown.
    if (mode == 2) {
      inbuf = new byte[retlen];
      System.arraycopy(tmp, 0, inbuf, 0, retlen);
      result = Base64.encode(inbuf);
      return new String(result);
    } else {
      return null;
    }

  }
  
  public String keyFinal(byte[] in, int mode) throws XCException {
    return keyFinal(in, null, mode);
  }
  
  /**
   * Binary variant: same native call and code handling as keyFinal(byte[], String, int), but it
   * returns the trimmed output bytes for every caller, with no mode switch and no Base64.
   */
  public byte[] keyFinal(byte[] in, String code) throws XCException {
    if (in == null) {
      throw new XCException("token is null.");
    }
    
    byte[] tmp = new byte[2048];
    byte[] result = null;
    int retlen = 0;
    
    if (code != null) {
      retlen = XC_v3_Native.keyFinal(this.ctx, tmp, in, in.length, code.getBytes(), code.length());
    } else {
      retlen = XC_v3_Native.keyFinal(this.ctx, tmp, in, in.length, new byte[0], 0);
    }
    
    if (retlen < 0) {
      throw new XCException(new String("keyFinal() : XC_DECODE() returned." + retlen));
    }
    result = new byte[retlen];
    System.arraycopy(tmp, 0, result, 0, retlen);
    return result;
  }
  
  /**
   * Base64-decodes the token and returns the status from keyFinal(byte[]).
   */
  public int keyFinal(String in) throws XCException {
    if (in == null) {
      throw new XCException("token is null.");
    }

    byte[] token = Base64.decode(in);
    return keyFinal(token);
  }

  /**
   * Completes the key exchange without a code and reduces the result to a status. The output bytes
   * are dropped. A negative result throws, and every non-negative result other than 300 becomes 1.
   * For example, a native length of 48 gives 1, and so does a length of 0.
   */
  public int keyFinal(byte[] in) throws XCException {
    if (in == null) {
      throw new XCException("token is null.");
    }
    
    byte[] tmp = new byte[2048];
    int retlen = XC_v3_Native.keyFinal(this.ctx, tmp, in, in.length, new byte[0], 0);

    if (retlen < 0) {
      throw new XCException(new String("keyFinal() : XC_DECODE() returned." + retlen));
    }

    // 300 is passed through to the caller as is
    if (retlen == 300) {
      return retlen;
    }

    return 1;
  }

  /**
   * Encodes text bound to a session id. Both strings become bytes through the charset selector (0
   * platform default, 1 EUC_KR, 2 UTF-8). The encodeID output goes into a buffer of the plain byte
   * length plus 100, and the trimmed result comes back Base64-encoded. For example, a 20-byte
   * plain text gets a 120-byte buffer. Charset 3 or 4 throws before any native call.
   */
  public String encode(String in, String code) throws UnsupportedEncodingException, XCException {
    if (in == null) {
      throw new XCException("plain is null.");
    }
    
    if (code == null) {
      throw new XCException("sid is null.");
    }
    
    int inlen = 0;
    int codelen = 0;
    byte[] result = null;
    byte[] inbuf = null;

    // Lengths are measured in bytes of the chosen charset, not in chars, so they match the arrays
    // passed below; with UTF-8 a Hangul character counts 3.
    if (charset == 0) {
      inlen = in.getBytes().length;
      codelen = code.getBytes().length;
    } else if (charset == 1) {
      inlen = in.getBytes("EUC_KR").length;
      codelen = code.getBytes("EUC_KR").length;
    } else if (charset == 2) {
      inlen = in.getBytes("UTF-8").length;
      codelen = code.getBytes("UTF-8").length;
    } else {
      throw new XCException("not supported charater set");
    }
    // The native output must fit within the plain byte length plus 100 bytes.
    byte[] tmp = new byte[inlen + 100];

    int retlen = 0;
    // The strings are converted a second time for the native call; the lengths passed are the ones
    // measured above.
    if (charset == 0) {
      retlen = XC_v3_Native.encodeID(this.ctx, tmp, in.getBytes(), inlen, code.getBytes(),
          codelen);
      if (retlen < 0) {
        throw new XCException(new String("encode() : XC_ENCODE() returned." + retlen));
      }
    } else if (charset == 1) {
      retlen = XC_v3_Native.encodeID(this.ctx, tmp, in.getBytes("EUC_KR"), inlen,
          code.getBytes("EUC_KR"), codelen);
      if (retlen < 0) {
        throw new XCException(new String("encode() : XC_ENCODE() returned." + retlen));
      }
    } else if (charset == 2) {
      retlen = XC_v3_Native.encodeID(this.ctx, tmp, in.getBytes("UTF-8"), inlen,
          code.getBytes("UTF-8"), codelen);
      if (retlen < 0) {
        throw new XCException(new String("encode() : XC_ENCODE() returned." + retlen));
      }
    } else {
      throw new XCException("not supported charater set");
    }
    // Each branch above has already thrown on a negative retlen, so this allocation always gets a
    // size of zero or more.
    inbuf = new byte[retlen];
    System.arraycopy(tmp, 0, inbuf, 0, retlen);
    result = Base64.encode(inbuf);
    return new String(result);
  }

  /**
   * Byte form of encode(String, String). Null or empty plain text or sid throws, and the raw
   * encodeID output is returned without Base64.
   */
  public byte[] encode(byte[] in, byte[] sid) throws XCException {
    if (in == null || in.length == 0) {
      throw new XCException("plain is null or empty.");
    }

    if (sid == null || sid.length == 0) {
      throw new XCException("sid is null or empty.");
    }

    int inlen = in.length;
    int sidlen = sid.length;
    byte[] result = null;
    byte[] inbuf = new byte[inlen + 100];

    int retlen = XC_v3_Native.encodeID(this.ctx, inbuf, in, inlen, sid, sidlen);
    if (retlen < 0) {
      throw new XCException(new String("encode() : XC_ENCODE() returned." + retlen));
    }
    result = new byte[retlen];
    System.arraycopy(inbuf, 0, result, 0, retlen);

    return result;
  }

  /**
   * Encodes with the context alone, without a session id, into a buffer of the input length plus
   * 100. Returns the trimmed raw bytes.
   */
  public byte[] encode(byte[] in) throws XCException {
    if (in == null || in.length == 0) {
      throw new XCException("plain is null or empty.");
    }

    int inlen = in.length;
    byte[] result = null;
    byte[] inbuf = new byte[inlen + 100];

    int retlen = XC_v3_Native.encode(this.ctx, inbuf, in, inlen);
    if (retlen < 0) {
      throw new XCException(new String("encode() : XC_ENCODE() returned." + retlen));
    }

    result = new byte[retlen];
    System.arraycopy(inbuf, 0, result, 0, retlen);

    return result;
  }

  /**
   * Text form of encode(byte[]): converts with the charset selector and returns Base64. Unlike the
   * byte form, an empty string is accepted and reaches native code with length 0.
   */
  public String encode(String in) throws UnsupportedEncodingException, XCException {
    if (in == null) {
      throw new XCException("plain is null.");
    }

    int inlen = 0;
    byte[] result = null;
    byte[] inbuf = null;

    if (charset == 0) {
      inlen = in.getBytes().length;
    } else if (charset == 1) {
      inlen = in.getBytes("EUC_KR").length;
    } else if (charset == 2) {
      inlen = in.getBytes("UTF-8").length;
    } else {
      throw new XCException("not supported charater set");
    }
    byte[] tmp = new byte[inlen + 100];

    int retlen = 0;
    if (charset == 0) {
      retlen = XC_v3_Native.encode(this.ctx, tmp, in.getBytes(), inlen);
      if (retlen < 0) {
        throw new XCException(new String("encode() : XC_ENCODE() returned." + retlen));
      }
    } else if (charset == 1) {
      retlen = XC_v3_Native.encode(this.ctx, tmp, in.getBytes("EUC_KR"), inlen);
      if (retlen < 0) {
        throw new XCException(new String("encode() : XC_ENCODE() returned." + retlen));
      }
    } else if (charset == 2) {
      retlen = XC_v3_Native.encode(this.ctx, tmp, in.getBytes("UTF-8"), inlen);
      if (retlen < 0) {
        throw new XCException(new String("encode() : XC_ENCODE() returned." + retlen));
      }
    } else {
      throw new XCException("not supported charater set");
    }

    inbuf = new byte[retlen];
    System.arraycopy(tmp, 0, inbuf, 0, retlen);
    result = Base64.encode(inbuf);
    return new String(result);
  }

  /**
   * Runs the native E2E encoder on this context with 1024 bytes of headroom over the input and
   * returns the trimmed bytes. Null or empty input throws.
   */
  public byte[] encodeE2E(byte[] in) throws XCException {
    if (in == null || in.length == 0) {
      throw new XCException("plain is null or empty.");
    }
    int inlen = in.length;
    byte[] result = null;
    byte[] inbuf = new byte[inlen + 1024];

    int retlen = XC_v3_Native.encodeE2E(this.ctx, inbuf, in, inlen);

    if (retlen < 0) {
      throw new XCException(new String("encode() : XC_ENCODE() returned." + retlen));
    }
    result = new byte[retlen];
    System.arraycopy(inbuf, 0, result, 0, retlen);
    return result;
  }

  /**
   * Runs the same native E2E encoding as encodeE2E() and returns the result as an HTML fragment. A
   * first script block assigns the hex form of the output to the JavaScript variable s. A second
   * block calls document.write on a fixed string passed through unescape. Both blocks wrap their
   * body in CDATA markers.
   */
  public String rawEncrypt(byte[] in) throws XCException {
    if (in == null || in.length == 0) {
      throw new XCException("plain is null or empty.");
    }

    int inlen = in.length;
    String out = null;
    byte[] inbuf = new byte[inlen + 1024];

    int retlen = XC_v3_Native.encodeE2E(this.ctx, inbuf, in, inlen);

    if (retlen < 0) {
      throw new XCException(new String("encode() : XC_ENCODE() returned." + retlen));
    }

    byte[] outbuf = new byte[retlen];

    System.arraycopy(inbuf, 0, outbuf, 0, retlen);

    // 10240 is only the initial capacity; the buffer grows if the hex text is longer.
    StringBuffer sb = new StringBuffer(10240);
    sb.append("<script type=\"text/javascript\">\n");
    sb.append("//<![CDATA[\n");
    sb.append("var s = '");
    
    String tmp = "";
    
    // A conversion failure is swallowed, leaving tmp empty, so the script then assigns an empty
    // string to s.
    try {
      tmp = XCUtil.bintoHex(outbuf);
    } catch (Exception e) {
    }
    
    sb.append(tmp);
    sb.append("';\n");
    sb.append("//]]>");
    sb.append("</script>\n");
    sb.append("<script type=\"text/javascript\">\n");
    sb.append("//<![CDATA[\n");
    sb.append("document.write(unescape('%3c%73%63%72%69%70%74%3e%0d%0a%64%6f%63%75%6d%65%6e%74%2e%77%72%69%74%65%28%42%6c%6f%63%6b%44%65%63%28%73%29%29%3b%0d%0a%3c%2f%73%63%72%69%70%74%3e'));\n");
    sb.append("//]]>");
    sb.append("</script>\n");
    out = sb.toString();

    return out;

  }

  /**
   * Base64-decodes the cipher text and delegates, keeping the encoderesult choice.
   */
  public String decode(String in, boolean encoderesult)
      throws UnsupportedEncodingException, XCException {
    if (in == null) {
      throw new XCException("cipher is null.");
    }

    byte[] inbuf = Base64.decode(in);
    return decode(inbuf, encoderesult);

  }

  /**
   * Decodes with this context into a buffer exactly as long as the cipher input, so the plain
   * result must not be longer than the cipher. With encoderesult set, the plain bytes come back
   * Base64-encoded; otherwise they come back as text in the selected charset. The charset is
   * checked before encoderesult is looked at, so charset 3 or 4 throws either way.
   */
  public String decode(byte[] in, boolean encoderesult)
      throws UnsupportedEncodingException, XCException {
    if (in == null) {
      throw new XCException("cipher is null.");
    }

    String out = null;
    byte[] tmp = new byte[in.length];
    int retlen = XC_v3_Native.decode(this.ctx, tmp, in, in.length);
    if (retlen < 0) {
      throw new XCException(new String("decode() : XC_DECODE() returned." + retlen));
    }
    byte[] plain = new byte[retlen];
    System.arraycopy(tmp, 0, plain, 0, retlen);

    if (charset == 0) {
      out = new String(plain);
    } else if (charset == 1) {
      out = new String(plain, "EUC_KR");
    } else if (charset == 2) {
      out = new String(plain, "UTF-8");
    } else {
      throw new XCException("not supported charater set");
    }

    // The Base64 text of the plain bytes replaces the string decoded just above.
    if (encoderesult) {
      byte[] b = Base64.encode(plain);
      out = new String(b);
    } else {
      if (charset == 0){

      } else if (charset == 1){

      } else if (charset == 2){

      } else {
        throw new XCException("not supported charater set");
      }
    }

    return out;

  }

  /**
   * Raw form of decode(): same native call and same input-sized buffer, returning the plain bytes
   * with no charset step.
   */
  public byte[] decode(byte[] in) throws XCException {
    if (in == null) {
      throw new XCException("cipher is null.");
    }

    byte[] out = null;
    byte[] tmp = new byte[in.length];
    int retlen = XC_v3_Native.decode(this.ctx, tmp, in, in.length);
    if (retlen < 0) {
      throw new XCException(new String("decode() : XC_DECODE() returned." + retlen));
    }

    out = new byte[retlen];
    System.arraycopy(tmp, 0, out, 0, retlen);
    return out;

  }

  /**
   * Envelope Message 를 생성 한다.
   * 
   * @param in 암호화하고자 하는 입력 데이터.
   * @param cert 상대방의 인증서 파일 내용.
   * @return 입력된 데이터로 생성된 ENVELOPE메시지.
   */
  public byte[] envenc(byte[] in, byte[] cert) throws XCException {

    if (in == null || in.length == 0) {
      throw new XCException("input data is null.");
    }
    if (cert == null || cert.length == 0) {

      throw new XCException("input cert is null.");
    }

    int inblen = in.length;
    int crtlen = cert.length;

    // The envelope is built without this instance's context, into a buffer of input length plus
    // 1024. For example, 500 bytes of input give a 1524-byte buffer, and the native output must
    // fit there.
    int outblen = inblen+1024;

    byte[] outbuf = new byte[outblen];
    byte[] ret = null;

    int retlen = XC_v3_Native.envenc(outbuf, in, inblen, cert, crtlen);
    if (retlen < 0) {
      throw new XCException(new String("envenc() : XC_ENVENC() returned." + retlen));
    }

    ret = new byte[retlen];
    System.arraycopy(outbuf, 0, ret, 0, retlen);

    return ret;
  }

  /**
   * Same as envenc(byte[], byte[]) but passes encmode through envencEX unchanged. Failures are
   * reported differently: null or empty arguments raise NullPointerException, and a negative
   * native result raises a plain Exception rather than XCException.
   */
  public byte[] envenc(byte[] in, byte[] cert, int encmode) throws NullPointerException, Exception{

    if (in == null || in.length == 0) {
      throw new NullPointerException("input data is null.");
    }
    if (cert == null || cert.length == 0) {

      throw new NullPointerException("input cert is null.");
    }

    int inblen = in.length;
    int crtlen = cert.length;

    int outblen = inblen+1024;

    byte[] outbuf = new byte[outblen];
    byte[] ret = null;

    int retlen = XC_v3_Native.envencEX(outbuf, in, inblen, cert, crtlen, encmode);

    if (retlen < 0) {
      throw new Exception(new String("envenc() : XC_ENVENC() returned." + retlen));
    }

    ret = new byte[retlen];
    System.arraycopy(outbuf, 0, ret, 0, retlen);

    
    return ret;
  }

  /**
   * Envelope Message 를 Decrypt 한다.
   * 
   * @param in Decrypt 할 ENVELOPE메시지.
   * @param cert 인증서 내용.
   * @param prvkey 개인키 내용.
   * @param pin 개인키 PIN.
   * @return Decrypt 한 Data.
   */
  public byte[] envdec(byte[] in, byte[] cert, byte[] prvkey, String pin) throws XCException {
    if (in == null || in.length == 0) {
      throw new XCException("input data is null.");
    }

    int inblen = in.length;
    int crtlen = 0;
    int keylen = 0;

    // cert and prvkey may be null; in that case they reach native code as null with length 0. pin
    // is passed unchanged, null included.
    if (cert != null) {
      crtlen = cert.length;
    }

    if (prvkey != null) {
      keylen = prvkey.length;
    }

    // The output buffer is input length plus 1024, and no context is passed to this decryption.
    int outblen = inblen+1024;

    byte[] outbuf = new byte[outblen];
    byte[] ret = null;

    int retlen = XC_v3_Native.envdec(outbuf, in, inblen, cert, crtlen, prvkey, keylen, pin);
    if (retlen < 0) {
      throw new XCException(new String("envdec() : XC_ENVDEC() returned." + retlen));
    }

    ret = new byte[retlen];
    System.arraycopy(outbuf, 0, ret, 0, retlen);
    return ret;
  }

  /**
   * Same argument handling and buffer size as envdec(), but the native call also receives this
   * instance's context.
   */
  public byte[] envdec2(byte[] in, byte[] cert, byte[] prvkey, String pin) throws XCException {
    if (in == null || in.length == 0) {
      throw new XCException("input data is null.");
    }

    int inblen = in.length;
    int crtlen = 0;
    int keylen = 0;

    if (cert != null) {
      crtlen = cert.length;
    }

    if (prvkey != null) {
      keylen = prvkey.length;
    }

    int outblen = inblen+1024;

    byte[] outbuf = new byte[outblen];
    byte[] ret = null;

    int retlen = XC_v3_Native.envdec2(this.ctx, outbuf, in, inblen, cert, crtlen, prvkey, keylen,
        pin);

    if (retlen < 0) {
      throw new XCException(new String("envdecode2() : XC_ENVDEC2() returned." + retlen));
    }

    ret = new byte[retlen];
    System.arraycopy(outbuf, 0, ret, 0, retlen);
    return ret;
  }

  /**
   * Same shape as envdec2(): it takes the context, allows a null cert or key with length 0, and
   * uses an input-plus-1024 buffer, but calls the native envdec3 entry.
   */
  public byte[] envdec3(byte[] in, byte[] cert, byte[] prvkey, String pin) throws XCException {
    if (in == null || in.length == 0) {
      throw new XCException("input data is null.");
    }

    int inblen = in.length;
    int crtlen = 0;
    int keylen = 0;

    if (cert != null) {
      crtlen = cert.length;
    }
    if (prvkey != null) {
      keylen = prvkey.length;
    }

    int outblen = inblen+1024;

    byte[] outbuf = new byte[outblen];
    byte[] ret = null;

    int retlen = XC_v3_Native.envdec3(this.ctx, outbuf, in, inblen, cert, crtlen, prvkey, keylen,
        pin);

   
    if (retlen < 0) {
      throw new XCException(new String("envdecode3() : XC_ENVDEC3() returned." + retlen));
    }

    ret = new byte[retlen];
    System.arraycopy(outbuf, 0, ret, 0, retlen);
    return ret;
  }

  /**
   * cert and prvkey are strings here, and both must be non-null; pin goes through unchanged. The
   * call uses this context and a buffer of input length plus 1024.
   */
  public byte[] envdecE2E(byte[] in, String cert, String prvkey, String pin) throws XCException {
    if (in == null || in.length == 0) {
      throw new XCException("input data is null.");
    }
    if (cert == null) {
      throw new XCException("cert path is null.");
    }
    if (prvkey == null) {
      throw new XCException("key path is null.");
    }


    int inblen = in.length;
   
    int outblen = inblen+1024;

    byte[] outbuf = new byte[outblen];
    byte[] ret = null;

    int retlen = XC_v3_Native.envdecE2E(this.ctx, outbuf, in, inblen, cert, prvkey, pin);

    if (retlen < 0) {
      throw new XCException(new String("envdecode3() : XC_ENVDEC3() returned." + retlen));
    }

    ret = new byte[retlen];
    System.arraycopy(outbuf, 0, ret, 0, retlen);
    return ret;
  }

  /**
   * Wraps a bare payload in an outer header, then decrypts it through envdec without a context.
   * Each length is written in the two-byte long form, with the high byte from /256 and the low
   * byte from %256, so each must stay within 65535. For example, a 300-byte input gives an inner
   * length of 300 (0x01 0x2C), an outer length of 300+4+11 = 315 (0x01 0x3B) and a total of 319
   * bytes.
   */
  public byte[] envdec_addContentInfo(byte[] in, byte[] cert, byte[] prvkey, String pin)
      throws XCException, FileNotFoundException, IOException {
    if (in == null || in.length == 0) {
      throw new XCException("input data is null.");
    }

    int inblen = in.length;
    int crtlen = 0;
    int keylen = 0;

    if (cert != null) {
      crtlen = cert.length;
    }

    if (prvkey != null) {
      keylen = prvkey.length;
    }

    int outblen = inblen+1024;

    byte[] outbuf = new byte[outblen];
    byte[] ret = null;
    int idx = 0;
    // Four bytes of outer tag and length, the eleven copied bytes, four bytes of [0] tag and
    // length, then the payload.
    int totalLen = inblen + 4 + pkcs7EnvelopedData.length + 4;
    byte[] totalBuf = new byte[totalLen];

    // Wrap the input as a PKCS#7 ContentInfo: SEQUENCE { envelopedData OID, [0] content }
    totalBuf[idx++] = 0x30;
    // 0x82 announces that the next two bytes hold the length, high byte first.
    totalBuf[idx++] = (byte) 0x82;
    totalBuf[idx++] = (byte) ((in.length + 4 + pkcs7EnvelopedData.length) / 256);
    totalBuf[idx++] = (byte) ((in.length + 4 + pkcs7EnvelopedData.length) % 256);

    System.arraycopy(pkcs7EnvelopedData, 0, totalBuf, idx, pkcs7EnvelopedData.length);
    idx += pkcs7EnvelopedData.length;

    // 0xa0 is the context-specific, constructed [0] tag that carries the payload.
    totalBuf[idx++] = (byte) 0xa0;
    totalBuf[idx++] = (byte) 0x82;
    totalBuf[idx++] = (byte) (in.length / 256);
    totalBuf[idx++] = (byte) (in.length % 256);

    System.arraycopy(in, 0, totalBuf, idx, in.length);
    idx += in.length;

    // This copy of the wrapped input is kept for debugging only; decryption goes on without it
    try {
      XCUtil.saveFile("testEnv.txt", totalBuf);
    } catch (IOException e) {
    }

    int retlen = 0;
    // totalLen is passed, not in.length, so native code reads the whole wrapped buffer.
    retlen = XC_v3_Native.envdec(outbuf, totalBuf, totalLen, cert, crtlen, prvkey, keylen, pin);

    if (retlen < 0) {
      throw new XCException(new String("envdec() : XC_ENVDEC() returned." + retlen));
    }

    ret = new byte[retlen];
    System.arraycopy(outbuf, 0, ret, 0, retlen);
    return ret;
  }

  /**
   * Encodes with this context through the native encode3 entry. The buffer is four thirds of the
   * input plus one byte, plus 150. For example, 30 bytes give 31*4/3 = 41, plus 150 = 191.
   */
  public byte[] encode3(byte[] in) throws XCException {
    if (in == null || in.length == 0) {
      throw new XCException("plain is null or empty.");
    }

    int inlen = in.length;
    byte[] result = null;
    byte[] inbuf = new byte[(inlen+1)*4/3+150];

    int retlen = XC_v3_Native.encode3(this.ctx, inbuf, in, inlen);
    if (retlen < 0) {
      throw new XCException(new String("encode3() : XC_ENCODE3() returned." + retlen));
    }

    result = new byte[retlen];
    System.arraycopy(inbuf, 0, result, 0, retlen);

    return result;
  }

  /**
   * Converts with the charset selector and returns the Base64 signature from sign(byte[]). Charset
   * 3 or 4 throws before signing.
   */
  public String sign(String in) throws UnsupportedEncodingException, XCException {
    if (in == null) {
      throw new XCException("message is null.");
    }

    String out = null;

    byte[] inbuf = null;
    if (charset == 0) {
      inbuf = in.getBytes();
      out = sign(inbuf);
    } else if (charset == 1) {
      inbuf = in.getBytes("EUC_KR");
      out = sign(inbuf);
    } else if (charset == 2) {
      inbuf = in.getBytes("UTF-8");
      out = sign(inbuf);
    } else {
      throw new XCException("not supported charater set");
    }

    return out;
  }

  /**
   * Signs without a context or caller-supplied key material and returns the result Base64-encoded.
   * The buffer is the input length plus 2600, and the whole native output must fit there. An empty
   * array is accepted.
   */
  public String sign(byte[] in) throws XCException {
    if (in == null) {
      throw new XCException("message is null.");
    }

    int inlen = in.length;
    byte[] result = null;
    byte[] inbuf = new byte[inlen + 2600];
    byte[] tmp = null;
    int retlen = XC_v3_Native.sign(inbuf, in, inlen);
    if (retlen < 0) {
      throw new XCException(new String("sign() : XC_SIGN() returned." + retlen));
    }

    tmp = new byte[retlen];
    System.arraycopy(inbuf, 0, tmp, 0, retlen);
    result = Base64.encode(tmp);
    return new String(result);
  }

  /**
   * Charset-converted form of signBin(byte[]) that returns the raw signed bytes.
   */
  public byte[] signBin(String in) throws UnsupportedEncodingException, XCException {
    if (in == null) {
      throw new XCException("message is null.");
    }

    byte[] out = null;
    byte[] inbuf = null;

    if (charset == 0) {
      inbuf = in.getBytes();
      out = signBin(inbuf);
    } else if (charset == 1) {
      inbuf = in.getBytes("EUC_KR");
      out = signBin(inbuf);
    } else if (charset == 2) {
      inbuf = in.getBytes("UTF-8");
      out = signBin(inbuf);
    } else {
      throw new XCException("not supported charater set");
    }

    return out;
  }

  /**
   * Same native sign call and 2600-byte headroom as sign(byte[]), returning the bytes without
   * Base64.
   */
  public byte[] signBin(byte[] in) throws XCException {
    if (in == null) {
      throw new XCException("message is null.");
    }

    int inlen = in.length;
    byte[] inbuf = new byte[inlen + 2600];
    byte[] tmp = null;
    int retlen = XC_v3_Native.sign(inbuf, in, inlen);
    if (retlen < 0) {
      throw new XCException(new String("sign() : XC_SIGN() returned." + retlen));
    }

    tmp = new byte[retlen];
    System.arraycopy(inbuf, 0, tmp, 0, retlen);
    return tmp;
  }

  /**
   * Signs with the caller's certificate, key and PIN through signGen; pin is passed unchanged. The
   * buffer is the message length plus the certificate length plus 1024. For example, a 100-byte
   * message with a 1500-byte certificate gives a 2624-byte buffer.
   */
  public byte[] signBin(byte[] in, byte[] cert, byte[] key, String pin) throws XCException {
    if (in == null || cert == null || key == null) {

      throw new XCException("message, cert or key is null.");
    }
    int inlen = in.length;
    int crtlen = cert.length;
    byte[] inbuf = new byte[inlen + crtlen + 1024];
    byte[] result = null;
    int retlen = XC_v3_Native.signGen(inbuf, in, inlen, cert, crtlen, key, key.length, pin);
    if (retlen < 0) {
      throw new XCException(new String("sign() : XC_SIGNGEN() returned." + retlen));
    }
    result = new byte[retlen];
    System.arraycopy(inbuf, 0, result, 0, retlen);
    return result;
  }

  /**
   * Base64 form of signBin(byte[], byte[], byte[], String): same checks, same buffer size, same
   * native call.
   */
  public String sign(byte[] in, byte[] cert, byte[] key, String pin) throws XCException {
    if (in == null || cert == null || key == null) {

      throw new XCException("message, cert or key is null.");
    }
    int inlen = in.length;
    int crtlen = cert.length;
    String out = null;
    byte[] inbuf = new byte[inlen + crtlen + 1024];
    byte[] result = null;
    byte[] s64 = null;
    int retlen = XC_v3_Native.signGen(inbuf, in, inlen, cert, crtlen, key, key.length, pin);
    if (retlen < 0) {
      throw new XCException(new String("sign() : XC_SIGNGEN() returned." + retlen));
    }
    result = new byte[retlen];
    System.arraycopy(inbuf, 0, result, 0, retlen);
    s64 = Base64.encode(result);
    out = new String(s64);

    return out;
  }

  /**
   * Base64-decodes the signed data and delegates.
   */
  public String verify(String in) throws XCException {
    if (in == null) {
      throw new XCException("signed is null.");
    }

    byte[] inbuf = Base64.decode(in);
    return verify(inbuf);
  }

  /**
   * Verifies signed data without a context and returns the recovered content Base64-encoded. The
   * output buffer is the size of the signed input, so the content must not be longer than that.
   */
  public String verify(byte[] in) throws XCException {
    if (in == null) {
      throw new XCException("signed is null.");
    }

    int inlen = in.length;
    String result = null;
    byte[] tmp = new byte[inlen];
    int retlen = XC_v3_Native.verify(tmp, in, inlen);
    if (retlen < 0) {
      throw new XCException(new String("verify() : XC_VERIFY() returned." + retlen));
    }

    byte[] content = new byte[retlen];
    System.arraycopy(tmp, 0, content, 0, retlen);
    byte[] s64 = Base64.encode(content);

    result = new String(s64);
    return result;
  }

  /**
   * Base64-decodes the signed data and delegates to check(byte[]).
   */
  public String check(String in) throws XCException {
    if (in == null) {
      throw new XCException("signed is null.");
    }

    byte[] inbuf = Base64.decode(in);
    return check(inbuf);
  }

  /**
   * Same shape as verify(byte[]) but through the native check entry, with an input-sized buffer
   * and a Base64 result.
   */
  public String check(byte[] in) throws XCException {
    if (in == null) {
      throw new XCException("signed is null.");
    }

    int inlen = in.length;
    String result = null;
    byte[] tmp = new byte[inlen];
    int retlen = XC_v3_Native.check(tmp, in, inlen);
    if (retlen < 0) {
      throw new XCException(new String("verify() : XC_VERIFY() returned." + retlen));
    }

    byte[] content = new byte[retlen];
    System.arraycopy(tmp, 0, content, 0, retlen);
    byte[] s64 = Base64.encode(content);

    result = new String(s64);
    return result;
  }

  /**
   * Base64-decodes and returns the raw content from signVerify(byte[]).
   */
  public byte[] signVerify(String in) throws XCException {
    if (in == null) {
      throw new XCException("signed is null.");
    }

    byte[] inbuf = Base64.decode(in);
    return signVerify(inbuf);
  }

  /**
   * Binary form of verify(byte[]): same native call and buffer, with the content returned as raw
   * bytes.
   */
  public byte[] signVerify(byte[] in) throws XCException {
    if (in == null) {
      throw new XCException("signed is null.");
    }
    int inlen = in.length;
    byte[] result = null;
    byte[] tmp = new byte[inlen];
    int retlen = XC_v3_Native.verify(tmp, in, inlen);
    if (retlen < 0) {
      throw new XCException(new String("signVerify() : XC_VERIFY() returned." + retlen));
    }

    result = new byte[retlen];
    System.arraycopy(tmp, 0, result, 0, retlen);
    return result;
  }

  /**
   * Base64-decodes and delegates to signCheck(byte[]).
   */
  public byte[] signCheck(String in) throws XCException {
    if (in == null) {
      throw new XCException("signed is null.");
    }

    byte[] inbuf = Base64.decode(in);
    return signCheck(inbuf);
  }

  /**
   * Binary form of check(byte[]).
   */
  public byte[] signCheck(byte[] in) throws XCException {
    if (in == null) {
      throw new XCException("signed is null.");
    }

    int inlen = in.length;
    byte[] result = null;
    byte[] tmp = new byte[inlen];
    int retlen = XC_v3_Native.check(tmp, in, inlen);
    if (retlen < 0) {
      throw new XCException(new String("signVerify() : XC_VERIFY() returned." + retlen));
    }

    result = new byte[retlen];
    System.arraycopy(tmp, 0, result, 0, retlen);

    return result;
  }

  /**
   * Converts the message with the charset selector and delegates; the byte[] form converts id
   * later with the same selector.
   */
  public String signIdv(String in, String id) throws UnsupportedEncodingException, XCException {
    if (in == null) {
      throw new XCException("msg is null.");
    }

    String out = null;

    byte[] inbuf = null;
    if (charset == 0) {
      inbuf = in.getBytes();
      out = signIdv(inbuf, id);
    } else if (charset == 1) {
      inbuf = in.getBytes("EUC_KR");
      out = signIdv(inbuf, id);
    } else if (charset == 2) {
      inbuf = in.getBytes("UTF-8");
      out = signIdv(inbuf, id);
    } else {
      throw new XCException("not supported charater set");
    }

    return out;
  }

  /**
   * Same as signIdv(String, String) with no id, so an empty id array reaches native code.
   */
  public String signIdv(String in) throws UnsupportedEncodingException, XCException {
    if (in == null) {
      throw new XCException("msg is null.");
    }
    String out = null;
    byte[] inbuf = null;
    if (charset == 0) {
      inbuf = in.getBytes();
      out = signIdv(inbuf, null);
    } else if (charset == 1) {
      inbuf = in.getBytes("EUC_KR");
      out = signIdv(inbuf, null);
    } else if (charset == 2) {
      inbuf = in.getBytes("UTF-8");
      out = signIdv(inbuf, null);
    } else {
      throw new XCException("not supported charater set");
    }
    return out;
  }

  public String signIdv(byte[] in) throws UnsupportedEncodingException, XCException {
    return signIdv(in, null);
  }

  /**
   * A null id is sent as an empty array. Otherwise id is converted with the current charset.
   * The buffer has 2600 bytes of headroom.
   */
  public String signIdv(byte[] in, String id) throws UnsupportedEncodingException, XCException {
    if (in == null) {
      throw new XCException("msg is null.");
    }

    int inlen = in.length;
    String result = null;
    byte[] inbuf = new byte[inlen + 2600];
    byte[] out = null;
    
    int retlen = 0;

    // For a non-null id the string is converted twice, once for the array and once for its length;
    // both use the same charset.
    if (id == null) {
      retlen = XC_v3_Native.signIdv(inbuf, in, inlen, new byte[0], 0);

    } else {

      if (charset == 0) {
        retlen = XC_v3_Native.signIdv(inbuf, in, inlen, id.getBytes(), id.getBytes().length);
      } else if (charset == 1) {
        retlen = XC_v3_Native.signIdv(inbuf, in, inlen,
            id.getBytes("EUC_KR"), id.getBytes("EUC_KR").length);
      } else if (charset == 2) {
        retlen = XC_v3_Native.signIdv(inbuf, in, inlen,
            id.getBytes("UTF-8"), id.getBytes("UTF-8").length);
      } else {
        throw new XCException("not supported charater set");
      }
      
    }

    if (retlen < 0) {
      throw new XCException(new String("signidv() : XC_SIGNIDV() returned." + retlen));
    }

    out = new byte[retlen];
    System.arraycopy(inbuf, 0, out, 0, retlen);

    byte[] s64 = Base64.encode(out);
    result = new String(s64);
    return result;
  }

  /**
   * Only ver 1 is accepted, and it routes to the native Ex signer. ver is checked here and checked
   * again by the byte[] form.
   */
  public String signIdv(String in, String id, int ver)
      throws UnsupportedEncodingException, XCException {
    if (in == null) {
      throw new XCException("msg is null.");
    }
    if (ver != 1) {
      throw new XCException("Wrong mode.");
    }

    String out = null;

    byte[] inbuf = null;
    if (charset == 0) {
      inbuf = in.getBytes();
      out = signIdv(inbuf, id, ver);
    } else if (charset == 1) {
      inbuf = in.getBytes("EUC_KR");
      out = signIdv(inbuf, id, ver);
    } else if (charset == 2) {
      inbuf = in.getBytes("UTF-8");
      out = signIdv(inbuf, id, ver);
    } else {
      throw new XCException("not supported charater set");
    }

    return out;
  }

  /**
   * No-id form of the ver 1 signer.
   */
  public String signIdv(String in, int ver) throws UnsupportedEncodingException, XCException {
    if (in == null) {
      throw new XCException("msg is null.");
    }
    if (ver != 1) {
      throw new XCException("Wrong mode.");
    }
    String out = null;

    byte[] inbuf = null;
    if (charset == 0) {
      inbuf = in.getBytes();
      out = signIdv(inbuf, null, ver);
    } else if (charset == 1) {
      inbuf = in.getBytes("EUC_KR");
      out = signIdv(inbuf, null, ver);
    } else if (charset == 2) {
      inbuf = in.getBytes("UTF-8");
      out = signIdv(inbuf, null, ver);
    } else {
      throw new XCException("not supported charater set");
    }

    return out;
  }

  public String signIdv(byte[] in, int ver) throws UnsupportedEncodingException, XCException {
    return signIdv(in, null, ver);
  }

  /**
   * ver 1 form of signIdv(byte[], String). The 2600-byte headroom, the id handling and the Base64
   * result are the same, but the call goes to the native signIdvEx entry.
   */
  public String signIdv(byte[] in, String id, int ver)
      throws UnsupportedEncodingException, XCException {
    if (in == null) {
      throw new XCException("msg is null.");
    }
    if (ver != 1) {
      throw new XCException("Wrong mode.");
    }

    int inlen = in.length;
    String out = null;
    byte[] inbuf = new byte[inlen+2600];
    byte[] result = null;
    byte[] s64 = null;
    
    int retlen = 0;

    if (id == null) {
      retlen = XC_v3_Native.signIdvEx(inbuf, in, inlen, new byte[0], 0);
    } else {
      if (charset == 0) {
        retlen = XC_v3_Native.signIdvEx(inbuf, in, inlen, id.getBytes(), id.getBytes().length);
      } else if (charset == 1) {
        retlen = XC_v3_Native.signIdvEx(inbuf, in, inlen,
            id.getBytes("EUC_KR"), id.getBytes("EUC_KR").length);
      } else if (charset == 2) {
        retlen = XC_v3_Native.signIdvEx(inbuf, in, inlen,
            id.getBytes("UTF-8"), id.getBytes("UTF-8").length);
      } else {
        throw new XCException("not supported charater set");
      }
    }

    if (retlen < 0) {
      throw new XCException(new String("signidv() : XC_SIGNIDV() returned." + retlen));
    }

    result = new byte[retlen];
    System.arraycopy(inbuf, 0, result, 0, retlen);
    s64 = Base64.encode(result);
    out = new String(s64);

    return out;
  }

  /**
   * Base64-decodes the signed data and delegates.
   */
  public String signIdvVerify(String in, String id)
      throws UnsupportedEncodingException, XCException {
    if (in == null) {
      throw new XCException("signed is null.");
    }

    byte[] inbuf = Base64.decode(in);
    return signIdvVerify(inbuf, id);
  }

  /**
   * Verifies an ID-bound signature and returns its content Base64-encoded, using a buffer the size
   * of the input. A null id sends an empty array. On a negative result the exception text comes
   * from errorMsg(), which decodes the native message with the charset selector, so no number is
   * shown.
   */
  public String signIdvVerify(byte[] in, String id)
      throws UnsupportedEncodingException, XCException {
    if (in == null) {
      throw new XCException("signed is null.");
    }
    int inlen = in.length;
    String out = null;
    byte[] result = null;
    byte[] tmp = new byte[inlen];
    
    int retlen = 0;

    if (id != null) {
      if (charset == 0) {
        retlen = XC_v3_Native.signIdvVerify(tmp, in, inlen,
            id.getBytes(), id.getBytes().length);
      } else if (charset == 1) {
        retlen = XC_v3_Native.signIdvVerify(tmp, in, inlen,
            id.getBytes("EUC_KR"), id.getBytes("EUC_KR").length);
      } else if (charset == 2) {
        retlen = XC_v3_Native.signIdvVerify(tmp, in, inlen,
            id.getBytes("UTF-8"), id.getBytes("UTF-8").length);
      } else {
        throw new XCException("not supported charater set");
      }
    } else {
      retlen = XC_v3_Native.signIdvVerify(tmp, in, inlen, new byte[0], 0);
    }
    if (retlen < 0) {
      throw new XCException(errorMsg(retlen));
    }

    result = new byte[retlen];
    System.arraycopy(tmp, 0, result, 0, retlen);
    
    out = new String(Base64.encode(result));

    return out;
  }

  /**
   * The ver check runs before Base64 decoding, so a wrong ver never decodes the input.
   */
  public String signIdvVerify(String in, String id, int ver)
      throws UnsupportedEncodingException, XCException {
    if (in == null) {
      throw new XCException("signed is null.");
    }
    if (ver != 1) {
      throw new XCException("Wrong mode.");
    }

    byte[] inbuf = Base64.decode(in);
    return signIdvVerify(inbuf, id, ver);
  }

  /**
   * ver 1 verifier with an input-sized buffer and a Base64 result; failures report native text
   * through errorMsg().
   */
  public String signIdvVerify(byte[] in, String id, int ver)
      throws UnsupportedEncodingException, XCException {
    if (in == null) {
      throw new XCException("signed is null.");
    }
    if (ver != 1) {
      throw new XCException("Wrong mode.");
    }

    String out = null;
    byte[] tmp = new byte[in.length];
    
    int retlen = 0;
    
    // With id the Ex verifier is used. Without id this calls the same native verifier as the
    // two-argument form.
    if (id != null) {
      if (charset == 0) {
        retlen = XC_v3_Native.signIdvVerifyEx(tmp, in, in.length,
            id.getBytes(), id.getBytes().length);
      } else if (charset == 1) {
        retlen = XC_v3_Native.signIdvVerifyEx(tmp, in, in.length,
            id.getBytes("EUC_KR"), id.getBytes("EUC_KR").length);
      } else if (charset == 2) {
        retlen = XC_v3_Native.signIdvVerifyEx(tmp, in, in.length,
            id.getBytes("UTF-8"), id.getBytes("UTF-8").length);
      } else {
        throw new XCException("not supported charater set");
      }
    } else {
      retlen = XC_v3_Native.signIdvVerify(tmp, in, in.length, new byte[0], 0);
    }
    if (retlen < 0) {
      throw new XCException(errorMsg(retlen));
    }

    byte[] content = new byte[retlen];
    System.arraycopy(tmp, 0, content, 0, retlen);
    byte[] s64 = Base64.encode(content);

    out = new String(s64);

    return out;
  }

  /**
   * Fills a fixed 3072-byte buffer from the native setIdv call. id is converted with the charset
   * selector, or sent as an empty array when null, and the trimmed result is returned
   * Base64-encoded.
   */
  public String setIdv(String id) throws UnsupportedEncodingException, XCException {

    String out = null;
    byte[] inbuf = new byte[3072];
    byte[] result = null;
    
    int retlen = 0;

    if (id == null) {
      retlen = XC_v3_Native.setIdv(inbuf, new byte[0], 0);
      
    } else {
      if (charset == 0) {
        retlen = XC_v3_Native.setIdv(inbuf, id.getBytes(), id.getBytes().length);
      } else if (charset == 1) {
        retlen = XC_v3_Native.setIdv(inbuf, id.getBytes("EUC_KR"), id.getBytes("EUC_KR").length);
      } else if (charset == 2) {
        retlen = XC_v3_Native.setIdv(inbuf, id.getBytes("UTF-8"), id.getBytes("UTF-8").length);
      } else {
        throw new XCException("not supported charater set");
      }
      
    }

    if (retlen < 0) {
      throw new XCException(new String("setIdv() : XC_SETIDV() returned." + retlen));
    }

    result = new byte[retlen];
    System.arraycopy(inbuf, 0, result, 0, retlen);

    byte[] s64 = Base64.encode(result);

    out = new String(s64);

    return out;
  }

  public String setIdv() throws UnsupportedEncodingException, XCException {
    return setIdv(null);
  }

  /**
   * Base64-decodes the message and returns the raw status from idvVerify(byte[], String).
   */
  public int idvVerify(String in, String id)
      throws UnsupportedEncodingException, XCException {
    if (in == null) {
      throw new XCException("msg is null.");
    }

    byte[] inbuf = Base64.decode(in);
    return idvVerify(inbuf, id);
  }

  /**
   * Returns the native result unchanged, without checking for negative values, so callers must
   * read the code themselves. A null id sends an empty array with length 0.
   */
  public int idvVerify(byte[] in, String id)
      throws UnsupportedEncodingException, XCException {
    if (in == null) {
      throw new XCException("msg is null.");
    }

    int retlen = 0;

    if (id != null) {
      if (charset == 0) {
        retlen = XC_v3_Native.idvVerify(in, in.length, id.getBytes(), id.getBytes().length);
      } else if (charset == 1) {
        retlen = XC_v3_Native.idvVerify(in, in.length,
            id.getBytes("EUC_KR"), id.getBytes("EUC_KR").length);
      } else if (charset == 2) {
        retlen = XC_v3_Native.idvVerify(in, in.length,
            id.getBytes("UTF-8"), id.getBytes("UTF-8").length);
      } else {
        throw new XCException("not supported charater set");
      }
    } else {
      retlen = XC_v3_Native.idvVerify(in, in.length, new byte[0], 0);
    }

    return retlen;
  }

  /**
   * in and vid must be non-null. idvDomain is not checked, so under charsets 0 to 2 a null domain
   * raises NullPointerException from getBytes. The native result is returned unchanged, negative
   * values included.
   */
  public int verifyVid(byte[] in, byte[] vid, String idvDomain)
      throws UnsupportedEncodingException, XCException {
    if (in == null) {
      throw new XCException("R is null.");
    }
    if (vid == null) {
      throw new XCException("vid is null.");
    }

    int retlen = 0;

    if (charset == 0) {
      retlen = XC_v3_Native.vidVerify(in, in.length, vid, vid.length, idvDomain.getBytes(),
          idvDomain.getBytes().length);
    } else if (charset == 1) {
      retlen = XC_v3_Native.vidVerify(in, in.length, vid, vid.length,
          idvDomain.getBytes("EUC_KR"), idvDomain.getBytes("EUC_KR").length);
    } else if (charset == 2) {
      retlen = XC_v3_Native.vidVerify(in, in.length, vid, vid.length,
          idvDomain.getBytes("UTF-8"), idvDomain.getBytes("UTF-8").length);
    } else {
      throw new XCException("not supported charater set");
    }

    return retlen;
  }

  /**
   * Base64-decodes the signed data and delegates.
   */
  public byte[] signGetCert(String in) throws XCException {
    if (in == null) {
      throw new XCException("signed is null.");
    }

    byte[] inbuf = Base64.decode(in);
    return signGetCert(inbuf);
  }

  /**
   * Copies the certificate returned by the native call for the signed data into a buffer the size
   * of the input and returns the trimmed raw bytes.
   */
  public byte[] signGetCert(byte[] in) throws XCException {
    if (in == null) {
      throw new XCException("signed is null.");
    }

    int inlen = in.length;
    byte[] result = null;
    byte[] tmp = new byte[inlen];

    int retlen = XC_v3_Native.signGetCert(tmp, in, inlen);

    if (retlen < 0) {
      throw new XCException(new String("signGetCert() : XC_SIGNGETCERT() returned." + retlen));
    }

    result = new byte[retlen];
    System.arraycopy(tmp, 0, result, 0, retlen);
    return result;
  }

  /**
   * Passes the message and its char count to native code; null or empty sends length 0, and a null
   * string is passed on as null.
   */
  public void error(String out) {
    int olen = 0;

    if (out == null || out.length() == 0) {
      olen = 0;
    } else {
      olen = out.length();
    }
    XC_v3_Native.error(out, olen);
  }

  /**
   * Fetches the native message bytes for an error code and decodes them with the charset selector;
   * charset 3 or 4 throws.
   */
  public String errorMsg(int index) throws UnsupportedEncodingException, XCException {
    byte[] tmp = XC_v3_Native.errorMsg(index);
    String ret = "";

    if (charset == 0) {
      ret = new String(tmp);
    } else if (charset == 1) {
      ret = new String(tmp, "EUC_KR");
    } else if (charset == 2) {
      ret = new String(tmp, "UTF-8");
    } else {
      throw new XCException("not supported charater set");
    }

    return ret;
  }

  /**
   * Hands the first len bytes of buf to the native dump. A null buf or a len of 0 does nothing,
   * and a len greater than the array prints a notice and returns without calling native code.
   */
  public void binout(byte[] buf, int len) {
    if (buf == null || len == 0) {
      return;
    }

    if (buf.length < len) {
      System.out.println("len is greater than length of data.");
      return;
    }

    XC_v3_Native.binout(buf, len);
  }

  /**
   * Titled version of binout with the same guards.
   */
  public void binout(String title, byte[] buf, int len) {
    if (buf == null || len == 0) {
      return;
    }

    if (buf.length < len) {
      System.out.println("len is greater than length of data.");
      return;
    }

    XC_v3_Native.binoutTitle(title, buf, len);
  }

  /**
   * Same guards as binout, but the native call also receives a file path.
   */
  public void fbinOut(String path, byte[] buf, int len) {
    if (buf == null || len == 0) {
      return;
    }

    if (buf.length < len) {
      System.out.println("len is greater than length of data.");
      return;
    }

    XC_v3_Native.fbinOut(path, buf, len);
  }

  /**
   * tracein and traceout forward directly to native code with no checks.
   */
  public void tracein(String s) {
    XC_v3_Native.tracein(s);
  }

  public void traceout() {
    XC_v3_Native.traceout();
  }

  /**
   * Base64-decodes and delegates; only this form checks for null input.
   */
  public String getCertInfo(String in, int type, int index, String charsetName)
      throws UnsupportedEncodingException, XCException {
    if (in == null) {
      throw new XCException("input is null.");
    }

    byte[] inbuf = Base64.decode(in);
    return getCertInfo(inbuf, type, index, charsetName);
  }

  /**
   * in is not null-checked here, and results are limited to a 1024-byte buffer. charsetName names
   * the charset used to decode the result. Null or empty uses the platform default, and an unknown
   * name throws UnsupportedEncodingException.
   */
  public String getCertInfo(byte[] in, int type, int index, String charsetName)
      throws UnsupportedEncodingException, XCException {
    String out = null;
    byte[] tmp = new byte[1024];
    // type and index are passed to native code unchanged.
    int retlen = XC_v3_Native.getCertInfo(tmp, in, in.length, type, index);
    if (retlen < 0) {
      throw new XCException(new String("getCertInfo() : XC_GET_CERTINFO() returned." + retlen));
    }

    byte[] inbuf = new byte[retlen];
    System.arraycopy(tmp, 0, inbuf, 0, retlen);

    if (charsetName == null || charsetName.equals("")) {
      out = new String(inbuf);
    } else {
      out = new String(inbuf, charsetName);
    }

    return out;
  }

  /**
   * Maps one of four fixed names to an algorithm code and hands it to native code. Null or unknown
   * names return false without calling native code. For example, "SCP3_AMODE_AES" sends 0xd2 and
   * returns true.
   */
  public boolean setCipherAlg(String method) {
    if (method == null) {
      return false;
    }

    int algCode = 0;
    if (method.equals("SCP3_AMODE_SEEDP5")) {
      algCode = 0xd0;
    } else if (method.equals("SCP3_AMODE_NEAT")) {
      algCode = 0xd1;
    } else if (method.equals("SCP3_AMODE_AES")) {
      algCode = 0xd2;
    } else if (method.equals("SCP3_AMODE_RC4_128")) {
      algCode = 0xdf;
    }
    else{
      return false;
    }

    XC_v3_Native.setCipherAlg(algCode);
    return true;
  }

  /**
   * Same pattern as setCipherAlg with three names. For example, "SCP3_MMODE_NULL" sends 0xff; any
   * other name returns false.
   */
  public boolean setMacAlg(String method) {
    if (method == null) {
      return false;
    }

    int algCode = 0;
    if (method.equals("SCP3_MMODE_HMACSHA1")) {
      algCode = 0xf0;
    } else if (method.equals("SCP3_MMODE_SEEDCBCMAC")) {
      algCode = 0xf1;
    } else if (method.equals("SCP3_MMODE_NULL")) {
      algCode = 0xff;
    } else {
      return false;
    }

    XC_v3_Native.setMacAlg(algCode);
    return true;
  }

  /**
   * Unlike xcVersion and the switches below, this status call passes this instance's context.
   */
  public void xcStatus(String msg) {
    XC_v3_Native.xcStatus(ctx, msg);
  }

  public void xcVersion(String msg) {
    XC_v3_Native.xcVersion(msg);
  }

  /**
   * The on/off pairs below forward to native calls with no argument, no context and no check.
   */
  public void signBriefOff() {
    XC_v3_Native.signBriefOff();
  }

  public void signBriefOn() {
    XC_v3_Native.signBriefOn();
  }

  public void seqCheckOn() {
    XC_v3_Native.seqCheckOn();
  }

  public void seqCheckOff() {
    XC_v3_Native.seqCheckOff();
  }

  public void msgLong() {
    XC_v3_Native.msgLong();
  }

  public void msgShort() {
    XC_v3_Native.msgShort();
  }

  public void smanOn() {
    XC_v3_Native.smanOn();
  }

  public void smanOff() {
    XC_v3_Native.smanOff();
  }

  /**
   * Reads the mode from native code, prints it to standard output and returns it; the mode field
   * set by setMode() is not consulted.
   */
  public int getMode() {
    int retMode = XC_v3_Native.getMode();
    System.out.println(retMode);
    return retMode;
  }

  /**
   * Only 0 or 1 reach native code; any other value throws before the call.
   */
  public void jv2PadMode(int mode) throws XCException {
    if (mode != 0 && mode != 1) {
      throw new XCException("mode is neither 0[SCP2] nor 1[pkcs5].");
    }

    XC_v3_Native.jv2PadMode(mode);
  }

  /**
   * Null input throws. A negative native result throws with the code in the message, and any other
   * result is returned.
   */
  public int addCn(byte[] caCn) throws XCException {
    if (caCn == null) {
      throw new XCException("cn is null.");
    }

    int retval = XC_v3_Native.addCn(caCn);
    if (retval < 0) {
      throw new XCException(new String("addCn() : XC_ADDCN() returned." + retval));
    }

    return retval;
  }

  /**
   * Same checks and result handling as addCn, through the native delCa entry.
   */
  public int delCa(byte[] caCn) throws XCException {
    if (caCn == null) {
      throw new XCException("cn is null.");
    }

    int retval = XC_v3_Native.delCa(caCn);
    if (retval < 0) {
      throw new XCException(new String("delCa() : XC_DELCA() returned." + retval));
    }

    return retval;
  }

  /**
   * Same checks and result handling as addCn, through the native delCn entry.
   */
  public int delCn(byte[] caCn) throws XCException {
    if (caCn == null) {
      throw new XCException("cn is null.");
    }
    int retval = XC_v3_Native.delCn(caCn);
    if (retval < 0) {
      throw new XCException(new String("delCn() : XC_DELCN() returned." + retval));
    }
    return retval;
  }

  /**
   * The number goes to native code unchecked; only a negative result throws.
   */
  public int addCnConst(int cnnum) throws XCException {
    int retval = XC_v3_Native.addCnConst(cnnum);
    if (retval < 0) {
      throw new XCException(new String("addCnConst() : XC_ADDCN_CONST() returned." + retval));
    }
    return retval;
  }

  public int delCnConst(int cnnum) throws XCException {
    int retval = XC_v3_Native.delCnConst(cnnum);
    if (retval < 0) {
      throw new XCException(new String("delCnConst() : XC_DELCN_CONST() returned." + retval));
    }
    return retval;
  }

  /**
   * Both arrays are required; a non-negative native result is returned and a negative one throws.
   */
  public int addOid(byte[] cn, byte[] oid) throws XCException {
    if (cn == null || oid == null) {
      throw new XCException("cn or oid is null.");
    }

    int retval = XC_v3_Native.addOid(cn, oid);
    if (retval < 0) {
      throw new XCException(new String("addOid() : XC_ADDOID() returned." + retval));
    }
    return retval;
  }

  public int delOid(byte[] cn, byte[] oid) throws XCException {
    if (cn == null || oid == null) {
      throw new XCException("cn or oid is null.");
    }
    int retval = XC_v3_Native.delOid(cn, oid);
    if (retval < 0) {
      throw new XCException(new String("delOid() : XC_DELOID() returned." + retval));
    }
    return retval;
  }

  /**
   * Only oid is null-checked; oidConst is passed unchanged.
   */
  public int addOidConst(int oidConst, byte[] oid) throws XCException {
    if (oid == null) {
      throw new XCException("oid is null.");
    }

    int retval = XC_v3_Native.addOidConst(oidConst, oid);
    if (retval < 0) {
      throw new XCException(new String("addOidConst() : XC_ADDOID_CONST () returned." + retval));
    }
    return retval;
  }

  public int delOidConst(int oidConst, byte[] oid) throws XCException {
    if (oid == null) {
      throw new XCException("oid is null.");
    }

    int retval = XC_v3_Native.delOidConst(oidConst, oid);
    if (retval < 0) {
      throw new XCException(new String("delOidConst() : XC_DELOID_CONST() returned." + retval));
    }

    return retval;
  }

  /**
   * Encodes with this context through the native text entry, passing tmltbl unchanged. It uses the
   * same buffer formula as encode3. For example, 9 bytes give 10*4/3 = 13, plus 150 = 163.
   */
  public byte[] encodeText(byte[] in, int tmltbl) throws XCException {
    if (in == null || in.length == 0) {
      throw new XCException("plain is null or empty.");
    }
    int inlen = in.length;
    byte[] result = null;
    byte[] inbuf = new byte[(inlen+1)*4/3+150];

    int retlen = XC_v3_Native.encodeText(this.ctx, inbuf, in, inlen, tmltbl);
    if (retlen < 0) {
      throw new XCException(new String("encodeText() : XC_ENCODE_TEXT() returned." + retlen));
    }
    result = new byte[retlen];
    System.arraycopy(inbuf, 0, result, 0, retlen);

    return result;
  }

  /**
   * Decodes with this context into an input-sized buffer and returns text in the platform default
   * charset, without consulting the charset selector.
   */
  public String decodeText(byte[] in) throws XCException {
    if (in == null) {
      throw new XCException("cipher is null.");
    }

    byte[] inbuf = in;
    byte[] tmp = new byte[inbuf.length];

    String result = null;
    int retlen = XC_v3_Native.decodeText(this.ctx, tmp, inbuf, inbuf.length);

    if (retlen < 0) {
      throw new XCException(new String("decodeText() :  XC_DECODE_TEXT() returned." + retlen));
    }

    inbuf = new byte[retlen];
    System.arraycopy(tmp, 0, inbuf, 0, retlen);

    result = new String(inbuf);
    return result;
  }

  /**
   * The buffer is the 2600-byte sign headroom scaled by four thirds. For example, 100 bytes give
   * 2700*4/3 = 3600. The result is decoded with the platform default charset.
   */
  public String signText(byte[] in) throws XCException {
    if (in == null) {
      throw new XCException("message is null.");
    }

    int inlen = in.length;
    byte[] result = null;
    byte[] inbuf = new byte[(inlen + 2600)*4/3];
    String outStr = null;
    int retlen = XC_v3_Native.signText(inbuf, in, inlen);
    if (retlen < 0) {
      throw new XCException(new String("signText() : XC_SIGN_TEXT() returned." + retlen));
    }
    result = new byte[retlen];
    System.arraycopy(inbuf, 0, result, 0, retlen);
    outStr = new String(result);
    return outStr;
  }

  /**
   * Text form of certificate signing, with the buffer sized as in signText. Unlike signText, the
   * result is decoded with the charset selector, so charset 3 or 4 throws only after the native
   * call has run.
   */
  public String signGenText(byte[] in, byte[] cert, byte[] key, String pin)
      throws UnsupportedEncodingException, XCException {
    if (in == null || cert == null || key == null) {
      throw new XCException("message, cert or key is null.");
    }

    int inlen = in.length;
    int crtlen = cert.length;
    String out = null;
    byte[] inbuf = new byte[(inlen + 2600)*4/3];
    byte[] result = null;
    int retlen = XC_v3_Native.signGenText(inbuf, in, inlen, cert, crtlen, key, key.length, pin);
    if (retlen < 0) {

      throw new XCException(new String("signGenText() : XC_SIGNGEN_TEXT() returned." + retlen));
    }

    result = new byte[retlen];
    System.arraycopy(inbuf, 0, result, 0, retlen);
    if (charset == 0) {
      out = new String(result);
    } else if (charset == 1) {
      out = new String(result, "EUC_KR");
    } else if (charset == 2) {
      out = new String(result, "UTF-8");
    } else {
      throw new XCException("not supported charater set");
    }
    return out;
  }

  /**
   * This returns the raw native result without throwing on negative values. A null id is sent as
   * an empty array.
   */
  public int verifyVidText(byte[] in, String id) throws UnsupportedEncodingException, XCException {
    if (in == null) {
      throw new XCException("msg is null.");
    }
    int retlen = 0;

    if (id != null) {
      if (charset == 0) {
        retlen = XC_v3_Native.verifyVidText(in, id.getBytes(), id.getBytes().length);
      } else if (charset == 1) {
        retlen = XC_v3_Native.verifyVidText(in,
            id.getBytes("EUC_KR"), id.getBytes("EUC_KR").length);
      } else if (charset == 2) {
        retlen = XC_v3_Native.verifyVidText(in,
            id.getBytes("UTF-8"), id.getBytes("UTF-8").length);
      } else {
        throw new XCException("not supported charater set");
      }
    } else {
      retlen = XC_v3_Native.verifyVidText(in, new byte[0], 0);
    }

    return retlen;
  }

  /**
   * A null id is sent as an empty array. The result is returned as text decoded with the
   * platform default charset.
   */
  public String signIdvText(byte[] in, String id) throws UnsupportedEncodingException,
      XCException {
    if (in == null) {
      throw new XCException("msg is null.");
    }
    int retlen = 0;
    int inlen = in.length;
    String out = null;
    // Sized like signText: the input length plus 2600, times four thirds.
    byte[] inbuf = new byte[(inlen + 2600)*4/3];
    byte[] result = null;

    if (id == null) {
      retlen = XC_v3_Native.signIdvText(inbuf, in, inlen, new byte[0], 0);

    } else {

      if (charset == 0) {
        retlen = XC_v3_Native.signIdvText(inbuf, in, inlen,
            id.getBytes(), id.getBytes().length);
      } else if (charset == 1) {
        retlen = XC_v3_Native.signIdvText(inbuf, in, inlen, id.getBytes("EUC_KR"),
            id.getBytes("EUC_KR").length);
      } else if (charset == 2) {
        retlen = XC_v3_Native.signIdvText(inbuf, in, inlen, id.getBytes("UTF-8"),
            id.getBytes("UTF-8").length);
      } else {
        throw new XCException("not supported charater set");
      }
    }

    if (retlen < 0) {
      throw new XCException(new String("signIdvText() : XC_SIGNIDV_TEXT() returned." + retlen));
    }

    result = new byte[retlen];
    System.arraycopy(inbuf, 0, result, 0, retlen);

    out = new String(result);
    return out;
  }

  /**
   * Copies this context's session id out of a fixed 128-byte buffer; the returned array has
   * exactly the native length.
   */
  public byte[] getSid() throws XCException {
    int retlen = 0;
    byte[] inbuf = new byte[128];
    byte[] ret = null;

    retlen = XC_v3_Native.getSessionid(this.ctx, inbuf);
    if (retlen < 0) {
      throw new XCException(new String("getSid() : XC_GETSID() returned." + retlen));
    }
    ret = new byte[retlen];
    System.arraycopy(inbuf, 0, ret, 0, retlen);
    return ret;
  }

  /**
   * Installs a session id on this context. Null or empty input throws, and a non-negative native
   * result is returned.
   */
  public int setSid(byte[] in) throws XCException {

    if (in == null || in.length == 0) {
      throw new XCException("sid is null or empty.");
    }
    int inlen = in.length;
    int ret = XC_v3_Native.setSessionid(this.ctx, in, inlen);

    if (ret < 0) {
      throw new XCException(new String("setSid() : XC_SETSID() returned." + ret));
    }

    return ret;
  }

  /**
   * Writes the static selector, so the new value applies at once to every instance and thread.
   * Values 3 and 4 are stored as well, and later text methods throw on them.
   */
  public void setCharset(int c) throws XCException {
    if (c < 0 || c > 4) {
      throw new XCException("not supported charater set number");
    } else {
      charset = c;
    }
  }

  /**
   * Builds PEM text: a BEGIN line, then one line per full 48-byte chunk, then a shorter line for
   * any leftover bytes, then an END line, each ending in a newline. For example, 100 bytes give
   * lines from bytes 0-47 and 48-95 plus a line from the last 4 bytes. An empty array gives only
   * the BEGIN and END lines.
   */
  public static String encodePem(byte[] in, String pemHeader) throws XCException {
    if (in == null) {
      throw new XCException("input is null.");
    }

    if (pemHeader == null) {
      throw new XCException("pemheader is null.");
    }
    
    int i = 0;
    // One 48-byte array is reused and overwritten for every full chunk.
    byte[] inbuf = new byte[48];
    byte[] tmp = null;

    String s = "";

    String pemh = "-----BEGIN ";
    pemh += pemHeader;
    pemh += "-----\n";

    s = pemh;

    // The loop covers full chunks only; i ends at in.length / 48, which is exactly where the
    // remainder starts.
    for (i = 0; i < in.length / 48; i++) {
      System.arraycopy(in, i * 48, inbuf, 0, 48);
      tmp = Base64.encode(inbuf);
      s += new String(tmp);
      s += "\n";
    }

    // The remainder gets its own right-sized array, so no bytes left over from the reused 48-byte
    // array are encoded.
    if (in.length % 48 > 0) {
      inbuf = new byte[in.length % 48];
      System.arraycopy(in, i * 48, inbuf, 0, in.length % 48);
      tmp = Base64.encode(inbuf);
      s += new String(tmp);
      s += "\n";
    }

    s += "-----END ";
    s += pemHeader;
    s += "-----\n";

    return s;
  }

  /**
   * Reads the whole file into memory and returns encodePem of its bytes.
   */
  public static String encodePemFile(String filename, String pemHeader)
      throws FileNotFoundException, IOException, XCException {
    if (filename == null) {
      throw new XCException("file name is null.");
    }

    if (pemHeader == null) {
      throw new XCException("pemheader is null.");
    }
    
    byte[] bs = XCUtil.readFile(filename);

    return encodePem(bs, pemHeader);
  }

  /**
   * Lines are split on CR and LF, and the tokenizer merges runs of delimiters, so blank lines and
   * CRLF endings vanish. The remaining body lines are joined without separators before Base64
   * decoding. Input with no token at all makes the first nextToken throw NoSuchElementException.
   */
  public static byte[] decodePem(String in) throws Exception, XCException {
    if (in == null) {
      throw new XCException("input is null.");
    }

    String inbuf = "";
    
    StringTokenizer st = new StringTokenizer(in, "\r\n");
    // skip the header line; the last line (footer) is left out by the loop
    st.nextToken();
    
    // When only the header line is present, the loop never runs and an empty string is decoded.
    while (st.countTokens() > 1) {
      inbuf += st.nextToken();
    }

    return Base64.decode(inbuf);
  }

  /**
   * Decodes the PEM text in and writes the binary result to the path filename.
   */
  public static void decodePemFile(String filename, String in) throws FileNotFoundException,
      IOException, Exception, XCException {
    if (filename == null) {
      throw new XCException("file name is null.");
    }

    if (in == null) {
      throw new XCException("input cert is null.");
    }
    
    byte[] inbuf = decodePem(in);
    XCUtil.saveFile(filename, inbuf);
  }

  /**
   * Null input or a mode of 0 throws before native code is called, and extKeyModeBit is passed
   * unchanged. A non-negative native result is returned as is.
   */
  public static int validateChain(byte[] in, int mode, int extKeyModeBit)
      throws XCException {
    if (in == null || mode == 0) {
      throw new XCException("file name is null or empty.");
    }

    int retlen = XC_v3_Native.validateChain(in, mode, extKeyModeBit);
    
    if (retlen < 0) {
      throw new XCException(new String(
          "validateChain() : XC_CHAINCERT_VALIDATE() returned." + retlen));
    }

    return retlen;
  }

}
