/*
 * Declares the Java side of a JNI binding: every method is native and static, and its body lives
 * in the library loaded below. Most calls take a caller-allocated out array plus an input array
 * with its length, and return an int. XCUtil treats a negative return as failure, and for
 * bintoText and texttoBin it treats a non-negative return as the count of bytes written. A long
 * handle from createCtx is passed into the context-taking calls.
 */
package com.sf.xc3;

/**
 * class loading jni library
 */
public class XC_v3_Native {
	static {
        // Runs once, when the class is first initialised. If System.loadLibrary cannot find the
        // library it throws UnsatisfiedLinkError, and later uses of the class fail.
        System.loadLibrary("XC_v3_jni");
    }
    
    /**
     * The context is an opaque long that Java never reads; it is only passed back into the methods
     * below that take ctx.
     */
    public native static long createCtx();
	public native static void removeCtx(long ctx);
	
    public native static int init(String pass, String conf, int mode);
    /**
     * The caller allocates out and must size it for the result, because these calls fill it rather
     * than return a new array.
     */
    public native static int keyInit(long ctx, byte[] out);
    public native static int keyInitMode(long ctx, byte[] out, int tmode);
    public native static int keyFinal(long ctx, byte[] out, byte[] in, int inLen, byte[] code, int codeLen);

    /**
     * Every encode variant needs a ctx; encodeID and setSessionid also take a session-id buffer
     * with its own length.
     */
    public native static int encode(long ctx, byte[] out, byte[] in, int inLen);
    public native static int encodeID(long ctx, byte[] out, byte[] in, int inLen, byte[] sid, int sidLen);
    public native static int getSessionid(long ctx, byte[] out);
    public native static int setSessionid(long ctx, byte[] sid, int sidLen);
    public native static int encode3(long ctx, byte[] out, byte[] in, int inLen);
    public native static int encodeText(long ctx, byte[] out, byte[] in, int inLen, int tmltbl);
    public native static int encodeE2E(long ctx, byte[] out, byte[] in, int inLen);

    public native static int decode(long ctx, byte[] out, byte[] in, int inLen);
    public native static int decodeText(long ctx, byte[] out, byte[] in, int inLen);

    /**
     * envenc, envencEX and envdec take no ctx, while envdec2 and the calls after it take one; the
     * pin is passed as a String, not as bytes.
     */
    public native static int envenc(byte[] out, byte[] in, int inLen, byte[] cert, int certLen);
    public native static int envencEX(byte[] out, byte[] in, int inLen, byte[] cert, int certLen, int encmode);
    public native static int envdec(byte[] out, byte[] in, int inLen, byte[] cert, int certLen, byte[] key, int keyLen, String pin);
    public native static int envdec2(long ctx, byte[] out, byte[] in, int inLen, byte[] cert, int certLen, byte[] key, int keyLen, String pin);
    public native static int envdec3(long ctx, byte[] out, byte[] in, int inLen, byte[] cert, int certLen, byte[] key, int keyLen, String pin);
    public native static int envdecE2E(long ctx, byte[] out, byte[] in, int inLen, String certPath, String keyPath, String pin);
    public native static int envdecShort(long ctx, byte[] encData, byte[] envData, int length);

    public native static int sign(byte[] out, byte[] in, int inLen);
    public native static int signText(byte[] out, byte[] in, int inLen);

    public native static int signGen(byte[] out, byte[] in, int inLen, byte[] cert, int certLen, byte[] key, int keyLen, String pin);
    public native static int signGenText(byte[] out, byte[] in, int inLen, byte[] cert, int certLen, byte[] key, int keyLen, String pin);

    public native static int verify(byte[] out, byte[] in, int inLen);
    public native static int check(byte[] out, byte[] in, int inLen);
    public native static int verifyVidText(byte[] in, byte[] id, int idLen);

    public native static int setIdv(byte[] out, byte[] id, int idLen);
    public native static int idvVerify(byte[] in, int inLen, byte[] id, int idLen);
    public native static int vidVerify(byte[] r, int rLen, byte[] vid, int vidLen, byte[] id, int idLen);

    public native static int signIdv(byte[] out, byte[] in, int inLen, byte[] id, int idLen);
    
    public native static int signIdvEx(byte[] out, byte[] in, int inLen, byte[] id, int idLen);
    
    public native static int signIdvText(byte[] out, byte[] in, int inLen, byte[] id, int idLen);

    public native static int signIdvVerify(byte[] out, byte[] in, int inLen, byte[] id, int idLen);
    public native static int signIdvVerifyEx(byte[] out, byte[] in, int inLen, byte[] id, int idLen);

    public native static int signGetCert(byte[] out, byte[] in, int inLen);

    public native static int validateChain(byte[] cert, int mode, int extKeyModeBit);
    
    /**
     * XCUtil sizes out for these converters: length * 4 / 3 + 4 for bintoText, length * 3 / 4 + 3
     * for texttoBin, length * 2 + 1 for bintoHex and length / 2 for hextoBin. For 6 bytes,
     * bintoText gets a 12-byte buffer.
     */
    public native static int bintoText(byte[] text, byte[] binary, int binaryLen);
    public native static int texttoBin(byte[] binary, byte[] text, int textLen);
    public native static int bintoHex(byte[] hex, byte[] binary, int binaryLen);
    public native static int hextoBin(byte[] binary, byte[] hex, int hexLen);

    /**
     * These return void, so Java gets no status back from them.
     */
    public native static void error(String msg, int len);
    public native static void binout(byte[] binary, int length);
    public native static void binoutTitle(String title, byte[] binary, int length);
    public native static void tracein(String trace);
    public native static void traceout();
    public native static void fbinOut(String fileName, byte[] binary, int length);
    /**
     * Unlike the other calls, errorMsg returns an array instead of filling one that is passed in.
     */
    public native static byte[] errorMsg(int code);

    /**
     * The two lookups order their arguments differently: getCertInfo puts out first and certLen
     * third, while getCertInfo1 puts cert first and certLen last.
     */
    public native static int getCertInfo(byte[] out, byte[] cert, int certLen, int type, int index);
    public native static int getCertInfo1(byte[] cert, byte[] value, int field, int certLen);
    public native static int addCn(byte[] cn);
    public native static int delCa(byte[] cn);
    public native static int delCn(byte[] cn);
    public native static int addCnConst(int ca);
    public native static int delCnConst(int ca);
    public native static int addOid(byte[] cn, byte[] oid);
    public native static int delOid(byte[] cn, byte[] oid);
    public native static int addOidConst(int ca, byte[] oid);
    public native static int delOidConst(int ca, byte[] oid);
    public native static int validateCert(byte[] cert, int len, int format);

    /**
     * These setters take no context handle and return nothing, so their effect cannot be checked
     * from Java.
     */
    public native static void seqCheckOn();
    public native static void seqCheckOff();
    public native static void setMacAlg(int macType);
    public native static void setCipherAlg(int algo);
    public native static void msgLong();
    public native static void msgShort();
    public native static void smanOn();
    public native static void smanOff();
    public native static int getMode();
    public native static void signBriefOff();
    public native static void signBriefOn();
    public native static void jv2PadMode(int mode);
    
    // for debug
    public native static void xcStatus(long ctx, String msg);
    public native static void xcVersion(String msg);

    // for socket
    public native static int srvSockInit(int port);
    /**
     * Sockets travel as plain int values. Java passes ints by value, so accept cannot write into
     * newSock; a new socket value can come back only through the int return.
     */
    public native static int cltSockInit();
    public native static int connect(String host, int port, int sock);
    public native static int accept(int sock, int newSock);
    public native static int recv(int sock, byte[] buf, int len);
    public native static int send(int sock, byte[] buf, int len);
    public native static int getSockErr();
    public native static void closeSock(int sock);
}
