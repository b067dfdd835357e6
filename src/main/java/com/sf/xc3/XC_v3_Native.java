package com.sf.xc3;

/**
 * class loading jni library
 */
public class XC_v3_Native {
	static {
        // Runs once when the class initializes. The name maps to the platform file, for example
        // libXC_v3_jni.so, searched on java.library.path. If it is absent, UnsatisfiedLinkError
        // propagates, and later uses of the class get NoClassDefFoundError.
        System.loadLibrary("XC_v3_jni");
    }
    
    /**
     * The returned long is the handle that every ctx parameter takes, and removeCtx takes it back.
     * Java does not free it.
     */
    public native static long createCtx();
	public native static void removeCtx(long ctx);
	
    public native static int init(String machineName, String publicKeyFile, int ciphertype);
    public native static int keyInit(long ctx, byte[] publickey);
    public native static int keyInitMode(long ctx, byte[] publickey, int ciphertype);
    public native static int keyFinal(long ctx, byte[] sessionkey, byte[] publickey, int verifyFlag, byte[] code, int mode);

    /**
     * Output arrays are allocated by the caller. Native code cannot resize a Java array, so each
     * output must be large enough before the call.
     */
    public native static int encode(long ctx, byte[] plain, byte[] encoded, int mode);
    public native static int encodeID(long ctx, byte[] plain, byte[] encoded, int length, byte[] cnValue, int mode);
    public native static int getSessionid(long ctx, byte[] sid);
    public native static int setSessionid(long ctx, byte[] sid, int mode);
    public native static int encode3(long ctx, byte[] plain, byte[] encoded, int mode);
    public native static int encodeText(long ctx, byte[] plain, byte[] encoded, int length, int mode);
    public native static int encodeE2E(long ctx, byte[] plain, byte[] encoded, int length);

    public native static int decode(long ctx, byte[] encoded, byte[] verifyData, int length);
    public native static int decodeText(long ctx, byte[] encoded, byte[] verifyData, int length);

    public native static int envenc(byte[] envData, byte[] encData, int length, byte[] key, int mac);
    public native static int envencEX(byte[] envData, byte[] encData, int length, byte[] key, int padding, int mac);
    public native static int envdec(byte[] encData, byte[] envData, int length, byte[] pubKey, int padding, byte[] plainData, int length1, String envDataText);
    public native static int envdec2(long ctx, byte[] encData, byte[] envData, int length, byte[] pubKey, int padding, byte[] plainData, int length1, String envDataText);
    public native static int envdec3(long ctx, byte[] encData, byte[] envData, int length, byte[] pubKey, int padding, byte[] plainData, int length1, String envDataText);
    public native static int envdecE2E(long ctx, byte[] encData, byte[] envData, int length, String data1, String data2, String key);
    public native static int envdecShort(long ctx, byte[] encData, byte[] envData, int length);

    public native static int sign(byte[] orgData, byte[] signedData, int length);
    public native static int signText(byte[] orgData, byte[] signedData, int length);

    public native static int signGen(byte[] orgData, byte[] signedData, int orgDataLen, byte[] pubKey, int padding, byte[] plainData, int plainDataLen, String plainData1);
    public native static int signGenText(byte[] orgData, byte[] signedData, int orgDataLen, byte[] pubKey, int padding, byte[] plainData, int plainDataLen, String plainData1);

    public native static int verify(byte[] signedData, byte[] orgData, int mode);
    public native static int check(byte[] signedData, byte[] verifyData, int length);
    public native static int verifyVidText(byte[] signedData, byte[] vidValue, int mode);

    public native static int setIdv(byte[] idv, byte[] plainData, int length);
    public native static int idvVerify(byte[] signedData, int length, byte[] cnData, int mode);
    public native static int vidVerify(byte[] signedData, int length, byte[] vidValue, int mode, byte[] verifyData, int verifyDataLen);

    public native static int signIdv(byte[] signedData, byte[] idv, int mode, byte[] cn, int keyMode);
    
    public native static int signIdvEx(byte[] signedData, byte[] idv, int mode, byte[] cn, int keyMode);
    
    public native static int signIdvText(byte[] signedData, byte[] idv, int mode, byte[] cn, int keyMode);

    public native static int signIdvVerify(byte[] signedData, byte[] idv, int mode, byte[] cn, int keyMode);
    public native static int signIdvVerifyEx(byte[] signedData, byte[] idv, int length, byte[] cn, int keyMode);

    public native static int signGetCert(byte[] cert, byte[] signedData, int length);

    public native static int validateChain(byte[] cert, int length, int format);
    
    /**
     * XCUtil reads a negative return as an error code and a non-negative one as the length
     * written. The first argument is the output.
     */
    public native static int bintoText(byte[] text, byte[] binary, int binaryLen);
    public native static int texttoBin(byte[] binary, byte[] text, int textLen);
    public native static int bintoHex(byte[] hex, byte[] binary, int binaryLen);
    public native static int hextoBin(byte[] binary, byte[] hex, int hexLen);

    public native static void error(String test, int mode);
    public native static void binout(byte[] binary, int length);
    public native static void binoutTitle(String title, byte[] binary, int length);
    public native static void tracein(String trace);
    public native static void traceout();
    public native static void fbinOut(String fileName, byte[] binary, int length);
    /**
     * The message comes back as raw bytes. Callers choose the charset to decode it.
     */
    public native static byte[] errorMsg(int ret);

    public native static int getCertInfo(byte[] cert, byte[] value, int field, int certLen, int type);
    public native static int getCertInfo1(byte[] cert, byte[] value, int field, int certLen);
    public native static int addCn(byte[] ca);
    public native static int delCa(byte[] ca);
    public native static int delCn(byte[] ca);
    public native static int addCnConst(int ca);
    public native static int delCnConst(int ca);
    public native static int addOid(byte[] cn, byte[] oid);
    public native static int delOid(byte[] cn, byte[] oid);
    public native static int addOidConst(int ca, byte[] cn);
    public native static int delOidConst(int ca, byte[] cn);
    public native static int validateCert(byte[] cert, int len, int format);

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
    public native static void xcStatus(long ctx, String dir);
    public native static void xcVersion(String dir);

    // for socket
    public native static int srvSockInit(int port);
    public native static int cltSockInit();
    public native static int connect(String host, int port, int sock);
    public native static int accept(int sock, int newSock);
    public native static int recv(int sock, byte[] buf, int len);
    public native static int send(int sock, byte[] buf, int len);
    public native static int getSockErr();
    public native static void closeSock(int sock);
}
