/*
 * Stand-in for the native library XC_v3_jni, which this project cannot ship or obtain.
 * It is the project's own small replacement: only the natives that XC_v3 and XCUtil call are
 * here, and each does its work for real through OpenSSL's libcrypto (SEED and RC4 from the
 * legacy provider). The key exchange, the message format, the identity check and the trust
 * lists are this stand-in's own plain forms; the README describes them.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <openssl/bn.h>
#include <openssl/cms.h>
#include <openssl/crypto.h>
#include <openssl/err.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/pem.h>
#include <openssl/provider.h>
#include <openssl/rand.h>
#include <openssl/x509.h>
#include <openssl/x509v3.h>

#define FN(name) JNICALL Java_com_sf_xc3_XC_1v3_1Native_##name
#define STANDIN_VERSION "1.0"
/* The signed attribute that carries the IDV data: an OID of this stand-in's own. */
#define IDV_OID "2.25.106868755342619051989555206729065017921"
#define SID_MAX 128

#define XC_ERR_PARAM     -100
#define XC_ERR_FORMAT    -101
#define XC_ERR_CONF      -102
#define XC_ERR_INIT      -103
#define XC_ERR_NOSESSION -104
#define XC_ERR_SID       -105
#define XC_ERR_DECRYPT   -106
#define XC_ERR_SEQ       -107
#define XC_ERR_ALG       -108
#define XC_ERR_SIGN      -109
#define XC_ERR_TRUST     -110
#define XC_ERR_IDV       -111
#define XC_ERR_NOTFOUND  -112
#define XC_ERR_BUFFER    -113

static const char *err_text[] = {
  "bad argument", "input not in the expected form",
  "conf, cert or key can't be read, or wrong pass/pin", "role not initialised",
  "no session keys in this context", "session id unknown", "decryption or MAC check failed",
  "sequence check failed", "algorithm not supported", "signature invalid",
  "certificate not trusted", "identity does not match", "no such item", "output does not fit"
};

typedef struct {
  unsigned char enc[16], mac[16], pending[32];
  char sid[SID_MAX + 1];
  int sidlen, haskeys, haspending;
  uint32_t sendctr, recvctr;
} xc_ctx;

typedef struct {
  char sid[SID_MAX + 1];
  int sidlen;
  unsigned char enc[16], mac[16];
} xc_session;

/* One trust-list entry: a CN on the allow-list (oid NULL), or an allowed policy OID of a CA. */
typedef struct {
  char *ca, *oid;
} xc_trust;

static int roles;
static X509 *role_cert;
static EVP_PKEY *role_key;
static STACK_OF(X509) *cas;
static xc_trust trust[64];
static int ntrust;
static int cipher_alg = 0xd2, mac_alg = 0xf0, seq_check, msg_long, sman = 1, sign_brief;
static int pad_mode = 1;
static xc_session sessions[64];
static int nsessions, next_session;
static char *trace_stack[64];
static int trace_depth;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
  OSSL_PROVIDER_load(NULL, "legacy");
  OSSL_PROVIDER_load(NULL, "default");
  cas = sk_X509_new_null();
  return JNI_VERSION_1_6;
}

/* ---- Java and memory helpers ---- */

/* Copies the first len bytes of a Java array (null counts as empty); NULL when they aren't there. */
static unsigned char *jin(JNIEnv *env, jbyteArray a, jint len) {
  jsize n = a ? (*env)->GetArrayLength(env, a) : 0;
  unsigned char *p;
  if (len < 0 || len > n) {
    return NULL;
  }
  p = OPENSSL_malloc(len + 1);
  if (len > 0) {
    (*env)->GetByteArrayRegion(env, a, 0, len, (jbyte *) p);
  }
  p[len] = 0;
  return p;
}

static unsigned char *jall(JNIEnv *env, jbyteArray a) {
  return jin(env, a, a ? (*env)->GetArrayLength(env, a) : 0);
}

static char *jstr(JNIEnv *env, jstring s) {
  const char *c;
  char *p;
  if (!s) {
    return NULL;
  }
  c = (*env)->GetStringUTFChars(env, s, NULL);
  p = OPENSSL_strdup(c);
  (*env)->ReleaseStringUTFChars(env, s, c);
  return p;
}

/* Writes a result into the caller's array and frees it; a negative len is passed on. */
static jint put(JNIEnv *env, jbyteArray out, unsigned char *p, int len) {
  if (len >= 0 && (!out || (*env)->GetArrayLength(env, out) < len)) {
    len = XC_ERR_BUFFER;
  }
  if (len > 0) {
    (*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *) p);
  }
  OPENSSL_free(p);
  return len;
}

static int b64enc(const unsigned char *in, int n, unsigned char **out) {
  *out = OPENSSL_malloc(4 * ((n + 2) / 3) + 1);
  return EVP_EncodeBlock(*out, in, n);
}

static int b64dec(const unsigned char *in, int n, unsigned char **out) {
  int r;
  *out = OPENSSL_malloc(n / 4 * 3 + 1);
  r = EVP_DecodeBlock(*out, in, n);
  if (r < 0) {
    OPENSSL_free(*out);
    *out = NULL;
    return XC_ERR_FORMAT;
  }
  if (n > 0 && in[n - 1] == '=') {
    r--;
  }
  if (n > 1 && in[n - 2] == '=') {
    r--;
  }
  return r;
}

/* Writes a result as Base64 text into the caller's array. */
static jint put_text(JNIEnv *env, jbyteArray out, unsigned char *p, int len) {
  unsigned char *t = NULL;
  if (len >= 0) {
    len = b64enc(p, len, &t);
  }
  OPENSSL_free(p);
  return put(env, out, t, len);
}

static int bio_take(BIO *b, unsigned char **out) {
  char *d;
  long n = BIO_get_mem_data(b, &d);
  *out = OPENSSL_memdup(n > 0 ? d : "", n > 0 ? n : 1);
  return (int) n;
}

static int pass_cb(char *buf, int size, int rwflag, void *u) {
  int n = u ? (int) strlen(u) : 0;
  if (n > size) {
    n = size;
  }
  memcpy(buf, u ? u : "", n);
  return n;
}

/* ---- Certificates and keys: file contents, PEM or DER ---- */

static X509 *load_cert(const unsigned char *p, int n) {
  X509 *x;
  if (strstr((const char *) p, "-----BEGIN")) {
    BIO *b = BIO_new_mem_buf(p, n);
    x = PEM_read_bio_X509(b, NULL, NULL, NULL);
    BIO_free(b);
  } else {
    x = d2i_X509(NULL, &p, n);
  }
  ERR_clear_error();
  return x;
}

static EVP_PKEY *load_key(const unsigned char *p, int n, const char *pin) {
  EVP_PKEY *k;
  if (strstr((const char *) p, "-----BEGIN")) {
    BIO *b = BIO_new_mem_buf(p, n);
    k = PEM_read_bio_PrivateKey(b, NULL, pass_cb, (void *) pin);
    BIO_free(b);
  } else {
    k = d2i_AutoPrivateKey(NULL, &p, n);
  }
  ERR_clear_error();
  return k;
}

static int issuer_cn(X509 *x, char *buf, int size) {
  return X509_NAME_get_text_by_NID(X509_get_issuer_name(x), NID_commonName, buf, size);
}

/* The idx-th certificate policy OID (from 0) as dotted text; 0 when there is none. */
static int policy_oid(X509 *x, int idx, char *buf, int size) {
  CERTIFICATEPOLICIES *pol = X509_get_ext_d2i(x, NID_certificate_policies, NULL, NULL);
  int found = pol && idx >= 0 && idx < sk_POLICYINFO_num(pol);
  if (found) {
    OBJ_obj2txt(buf, size, sk_POLICYINFO_value(pol, idx)->policyid, 1);
  }
  CERTIFICATEPOLICIES_free(pol);
  return found;
}

/* ---- Trust lists ---- */

static int trust_find(const char *ca, const char *oid) {
  int i;
  for (i = 0; i < ntrust; i++) {
    if (strcmp(trust[i].ca, ca) == 0
        && (oid ? trust[i].oid && strcmp(trust[i].oid, oid) == 0 : !trust[i].oid)) {
      return i;
    }
  }
  return -1;
}

/* ca NULL: the number of CNs on the allow-list; else the number of that CA's policy OIDs. */
static int trust_count(const char *ca) {
  int i, n = 0;
  for (i = 0; i < ntrust; i++) {
    n += ca ? trust[i].oid && strcmp(trust[i].ca, ca) == 0 : !trust[i].oid;
  }
  return n;
}

static int trust_add(const char *ca, const char *oid) {
  if (!ca || !*ca || (oid && !*oid)) {
    return XC_ERR_PARAM;
  }
  if (trust_find(ca, oid) < 0) {
    if (ntrust == 64) {
      return XC_ERR_BUFFER;
    }
    trust[ntrust].ca = OPENSSL_strdup(ca);
    trust[ntrust++].oid = oid ? OPENSSL_strdup(oid) : NULL;
  }
  return trust_count(oid ? ca : NULL);
}

static int trust_del(const char *ca, const char *oid) {
  int i = ca ? trust_find(ca, oid) : -1;
  if (!ca) {
    return XC_ERR_PARAM;
  }
  if (i < 0) {
    return XC_ERR_NOTFOUND;
  }
  OPENSSL_free(trust[i].ca);
  OPENSSL_free(trust[i].oid);
  memmove(&trust[i], &trust[i + 1], (ntrust - i - 1) * sizeof(xc_trust));
  ntrust--;
  return trust_count(oid ? ca : NULL);
}

/* Chain and dates against the trusted CAs, then the trust lists; mode 2 also needs the bits. */
static int check_trust(X509 *x, int mode, int bits) {
  X509_STORE *st = X509_STORE_new();
  X509_STORE_CTX *sc = X509_STORE_CTX_new();
  char cn[256] = "", oid[128];
  int i, ok;
  for (i = 0; i < sk_X509_num(cas); i++) {
    X509_STORE_add_cert(st, sk_X509_value(cas, i));
  }
  ok = X509_STORE_CTX_init(sc, st, x, NULL) && X509_verify_cert(sc) == 1;
  X509_STORE_CTX_free(sc);
  X509_STORE_free(st);
  ERR_clear_error();
  issuer_cn(x, cn, sizeof(cn));
  if (ok && trust_count(NULL) > 0 && trust_find(cn, NULL) < 0) {
    ok = 0;
  }
  if (ok && trust_count(cn) > 0) {
    ok = 0;
    for (i = 0; !ok && policy_oid(x, i, oid, sizeof(oid)); i++) {
      ok = trust_find(cn, oid) >= 0;
    }
  }
  if (ok && mode == 2 && (X509_get_key_usage(x) & bits) != (uint32_t) bits) {
    ok = 0;
  }
  return ok ? 0 : XC_ERR_TRUST;
}

/* ---- Sessions ---- */

static int find_session(const char *sid, int len) {
  int i;
  for (i = 0; i < nsessions; i++) {
    if (sessions[i].sidlen == len && memcmp(sessions[i].sid, sid, len) == 0) {
      return i;
    }
  }
  return -1;
}

static void store_session(xc_ctx *c) {
  int i;
  if (!sman) {
    return;
  }
  i = find_session(c->sid, c->sidlen);
  if (i < 0) {
    i = nsessions < 64 ? nsessions++ : next_session++ % 64;
  }
  memcpy(sessions[i].sid, c->sid, sizeof(c->sid));
  sessions[i].sidlen = c->sidlen;
  memcpy(sessions[i].enc, c->enc, 16);
  memcpy(sessions[i].mac, c->mac, 16);
}

/* Puts keys and sid into the context as a new session, its counters at 0. */
static void set_keys(xc_ctx *c, const unsigned char *enc, const unsigned char *mac,
    const void *sid, int sidlen) {
  memcpy(c->enc, enc, 16);
  memcpy(c->mac, mac, 16);
  memset(c->sid, 0, sizeof(c->sid));
  memcpy(c->sid, sid, sidlen);
  c->sidlen = sidlen;
  c->haskeys = 1;
  c->sendctr = c->recvctr = 0;
}

static int take_session(xc_ctx *c, const unsigned char *sid, int len) {
  int i = find_session((const char *) sid, len);
  if (!c) {
    return XC_ERR_PARAM;
  }
  if (i < 0) {
    return XC_ERR_SID;
  }
  set_keys(c, sessions[i].enc, sessions[i].mac, sid, len);
  return 0;
}

/* ---- Key exchange ---- */

static int rsa_oaep(EVP_PKEY *k, int enc, const unsigned char *in, size_t n,
    unsigned char *out, size_t *outlen) {
  EVP_PKEY_CTX *pc = EVP_PKEY_CTX_new(k, NULL);
  int ok = pc && (enc ? EVP_PKEY_encrypt_init(pc) : EVP_PKEY_decrypt_init(pc)) > 0
      && EVP_PKEY_CTX_set_rsa_padding(pc, RSA_PKCS1_OAEP_PADDING) > 0
      && (enc ? EVP_PKEY_encrypt(pc, out, outlen, in, n)
          : EVP_PKEY_decrypt(pc, out, outlen, in, n)) > 0;
  EVP_PKEY_CTX_free(pc);
  ERR_clear_error();
  return ok;
}

static int key_init(xc_ctx *c, int tmode, unsigned char **out) {
  size_t len = 512;
  if (!c) {
    return XC_ERR_PARAM;
  }
  if (!(roles & 1)) {
    return XC_ERR_INIT;
  }
  *out = OPENSSL_malloc(2 + len);
  (*out)[0] = 0x03;
  (*out)[1] = (unsigned char) tmode;
  RAND_bytes(c->pending, 32);
  if (!rsa_oaep(X509_get0_pubkey(role_cert), 1, c->pending, 32, *out + 2, &len)) {
    return XC_ERR_PARAM;
  }
  c->haspending = 1;
  return (int) len + 2;
}

static int key_final(xc_ctx *c, const unsigned char *in, int n, const unsigned char *code,
    int codelen, unsigned char **out) {
  unsigned char secret[512], mac[32], *r;
  char sid[SID_MAX + 1];
  size_t len = sizeof(secret);
  int i, sidlen;
  if (!c || codelen > SID_MAX) {
    return XC_ERR_PARAM;
  }
  if (c->haspending) {
    sidlen = n > 2 ? in[2] : 0;
    if (n < 3 || in[0] != 0x03 || sidlen > SID_MAX || n != 3 + sidlen + 32) {
      return XC_ERR_FORMAT;
    }
    HMAC(EVP_sha256(), c->pending + 16, 16, in + 3, sidlen, mac, NULL);
    if (CRYPTO_memcmp(mac, in + 3 + sidlen, 32) != 0) {
      return XC_ERR_DECRYPT;
    }
    set_keys(c, c->pending, c->pending + 16, in + 3, sidlen);
    c->haspending = 0;
    store_session(c);
    return 0;
  }
  if (!role_key) {
    return XC_ERR_INIT;
  }
  if (n < 3 || in[0] != 0x03) {
    return XC_ERR_FORMAT;
  }
  if (!rsa_oaep(role_key, 0, in + 2, n - 2, secret, &len) || len != 32) {
    return XC_ERR_DECRYPT;
  }
  if (codelen > 0) {
    memcpy(sid, code, codelen);
    sidlen = codelen;
  } else {
    RAND_bytes(mac, 16);
    for (i = 0; i < 16; i++) {
      sprintf(sid + 2 * i, "%02X", mac[i]);
    }
    sidlen = 32;
  }
  set_keys(c, secret, secret + 16, sid, sidlen);
  store_session(c);
  r = *out = OPENSSL_malloc(3 + sidlen + 32);
  r[0] = 0x03;
  r[1] = in[1];
  r[2] = (unsigned char) sidlen;
  memcpy(r + 3, sid, sidlen);
  HMAC(EVP_sha256(), c->mac, 16, r + 3, sidlen, r + 3 + sidlen, NULL);
  return 3 + sidlen + 32;
}

/* ---- Session messages ---- */

static const EVP_CIPHER *msg_cipher(int code) {
  static EVP_CIPHER *aes, *seed, *rc4;
  if (!aes) {
    aes = EVP_CIPHER_fetch(NULL, "AES-128-CBC", NULL);
    seed = EVP_CIPHER_fetch(NULL, "SEED-CBC", NULL);
    rc4 = EVP_CIPHER_fetch(NULL, "RC4", NULL);
  }
  return code == 0xd2 ? aes : code == 0xd0 ? seed : code == 0xdf ? rc4 : NULL;
}

static int mac_len(int code) {
  return code == 0xf0 ? 20 : code == 0xf1 ? 16 : code == 0xff ? 0 : -1;
}

static int xc_crypt(const EVP_CIPHER *ci, int enc, int pad, const unsigned char *key,
    const unsigned char *iv, const unsigned char *in, int n, unsigned char *out) {
  EVP_CIPHER_CTX *e = EVP_CIPHER_CTX_new();
  int l1 = 0, l2 = 0;
  int ok = EVP_CipherInit_ex(e, ci, NULL, key, iv, enc) && EVP_CIPHER_CTX_set_padding(e, pad)
      && EVP_CipherUpdate(e, out, &l1, in, n) && EVP_CipherFinal_ex(e, out + l1, &l2);
  EVP_CIPHER_CTX_free(e);
  ERR_clear_error();
  return ok ? l1 + l2 : -1;
}

static void msg_mac(int code, const unsigned char *key, const unsigned char *in, int n,
    unsigned char *out) {
  unsigned char iv[16] = { 0 }, *buf;
  int padded = (n + 15) / 16 * 16;
  if (code == 0xf0) {
    HMAC(EVP_sha1(), key, 16, in, n, out, NULL);
  } else if (code == 0xf1) {
    buf = OPENSSL_zalloc(2 * padded + 16);
    memcpy(buf, in, n);
    xc_crypt(msg_cipher(0xd0), 1, 0, key, iv, buf, padded, buf + padded);
    memcpy(out, padded ? buf + 2 * padded - 16 : iv, 16);
    OPENSSL_free(buf);
  }
}

static int msg_encode(xc_ctx *c, const unsigned char *in, int n, unsigned char **out) {
  const EVP_CIPHER *ci = msg_cipher(cipher_alg);
  int ml = mac_len(mac_alg), ivl, len;
  unsigned char *m;
  if (!c) {
    return XC_ERR_PARAM;
  }
  if (!c->haskeys) {
    return XC_ERR_NOSESSION;
  }
  if (!ci || ml < 0) {
    return XC_ERR_ALG;
  }
  ivl = EVP_CIPHER_get_iv_length(ci);
  m = *out = OPENSSL_malloc(6 + ivl + n + 16 + ml);
  c->sendctr++;
  m[0] = (unsigned char) cipher_alg;
  m[1] = (unsigned char) mac_alg;
  m[2] = c->sendctr >> 24;
  m[3] = c->sendctr >> 16;
  m[4] = c->sendctr >> 8;
  m[5] = c->sendctr;
  RAND_bytes(m + 6, ivl);
  len = 6 + ivl + xc_crypt(ci, 1, 1, c->enc, ivl ? m + 6 : NULL, in, n, m + 6 + ivl);
  msg_mac(mac_alg, c->mac, m, len, m + len);
  return len + ml;
}

static int msg_decode(xc_ctx *c, const unsigned char *in, int n, unsigned char **out) {
  const EVP_CIPHER *ci;
  unsigned char mac[20];
  int ml, ivl, len;
  uint32_t ctr;
  if (!c) {
    return XC_ERR_PARAM;
  }
  if (!c->haskeys) {
    return XC_ERR_NOSESSION;
  }
  if (n < 6) {
    return XC_ERR_FORMAT;
  }
  ci = msg_cipher(in[0]);
  ml = mac_len(in[1]);
  if (ml < 0 || (!ci && in[0] != 0xd1)) {
    return XC_ERR_FORMAT;
  }
  if (!ci) {
    return XC_ERR_ALG;
  }
  ivl = EVP_CIPHER_get_iv_length(ci);
  if (n < 6 + ivl + ml) {
    return XC_ERR_FORMAT;
  }
  msg_mac(in[1], c->mac, in, n - ml, mac);
  if (CRYPTO_memcmp(mac, in + n - ml, ml) != 0) {
    return XC_ERR_DECRYPT;
  }
  *out = OPENSSL_malloc(n + 16);
  len = xc_crypt(ci, 0, 1, c->enc, ivl ? in + 6 : NULL, in + 6 + ivl, n - 6 - ivl - ml, *out);
  if (len < 0) {
    return XC_ERR_DECRYPT;
  }
  ctr = (uint32_t) in[2] << 24 | (uint32_t) in[3] << 16 | (uint32_t) in[4] << 8 | in[5];
  if (seq_check && ctr <= c->recvctr) {
    return XC_ERR_SEQ;
  }
  if (ctr > c->recvctr) {
    c->recvctr = ctr;
  }
  return len;
}

/* ---- Envelopes ---- */

static int env_encrypt(const unsigned char *in, int n, const unsigned char *cert, int certlen,
    int alg, unsigned char **out) {
  const EVP_CIPHER *ci = alg == 0xd2 || alg == 0xd0 ? msg_cipher(alg) : NULL;
  X509 *x = load_cert(cert, certlen);
  STACK_OF(X509) *sk = sk_X509_new_null();
  BIO *b = BIO_new_mem_buf(in, n);
  CMS_ContentInfo *cms = NULL;
  int r = !ci ? XC_ERR_ALG : !x ? XC_ERR_CONF : 0;
  if (r == 0) {
    sk_X509_push(sk, x);
    cms = CMS_encrypt(sk, b, ci, CMS_BINARY);
    r = cms ? i2d_CMS_ContentInfo(cms, out) : XC_ERR_PARAM;
  }
  CMS_ContentInfo_free(cms);
  BIO_free(b);
  sk_X509_free(sk);
  X509_free(x);
  ERR_clear_error();
  return r;
}

/* Opens an envelope with the given cert and key, or with the server role's when either is empty. */
static int env_decrypt(const unsigned char *in, int n, const unsigned char *cert, int certlen,
    const unsigned char *key, int keylen, const char *pin, unsigned char **out) {
  int own = certlen > 0 && keylen > 0;
  X509 *x = own ? load_cert(cert, certlen) : role_cert;
  EVP_PKEY *k = own ? load_key(key, keylen, pin) : role_key;
  const unsigned char *p = in;
  CMS_ContentInfo *cms = NULL;
  BIO *o = BIO_new(BIO_s_mem());
  int r = !own && !k ? XC_ERR_INIT : !x || !k ? XC_ERR_CONF : 0;
  if (r == 0) {
    cms = d2i_CMS_ContentInfo(NULL, &p, n);
    r = !cms ? XC_ERR_FORMAT
        : !CMS_decrypt(cms, k, x, NULL, o, CMS_BINARY | CMS_DEBUG_DECRYPT) ? XC_ERR_DECRYPT
        : bio_take(o, out);
  }
  if (own) {
    X509_free(x);
    EVP_PKEY_free(k);
  }
  CMS_ContentInfo_free(cms);
  BIO_free(o);
  ERR_clear_error();
  return r;
}

/* ---- Signatures ---- */

/* SignedData over in, SHA-256, content attached; attr, when given, is the signed IDV data. */
static int cms_sign(const unsigned char *in, int n, X509 *x, EVP_PKEY *k,
    const unsigned char *attr, int attrlen, unsigned char **out) {
  int fl = CMS_BINARY | CMS_PARTIAL | (sign_brief ? CMS_NOCERTS : 0);
  BIO *b = BIO_new_mem_buf(in, n);
  CMS_ContentInfo *cms = CMS_sign(NULL, NULL, NULL, NULL, fl);
  CMS_SignerInfo *si = cms ? CMS_add1_signer(cms, x, k, EVP_sha256(), fl) : NULL;
  int r = si && (!attr
      || CMS_signed_add1_attr_by_txt(si, IDV_OID, V_ASN1_OCTET_STRING, attr, attrlen))
      && CMS_final(cms, b, NULL, fl) ? i2d_CMS_ContentInfo(cms, out) : XC_ERR_SIGN;
  CMS_ContentInfo_free(cms);
  BIO_free(b);
  ERR_clear_error();
  return r;
}

static int role_sign(const unsigned char *in, int n, const unsigned char *attr, int attrlen,
    unsigned char **out) {
  return role_key ? cms_sign(in, n, role_cert, role_key, attr, attrlen, out) : XC_ERR_INIT;
}

static int gen_sign(const unsigned char *in, int n, const unsigned char *cert, int certlen,
    const unsigned char *key, int keylen, const char *pin, unsigned char **out) {
  X509 *x = load_cert(cert, certlen);
  EVP_PKEY *k = load_key(key, keylen, pin);
  int r = x && k ? cms_sign(in, n, x, k, NULL, 0, out) : XC_ERR_CONF;
  X509_free(x);
  EVP_PKEY_free(k);
  return r;
}

/* Checks the signature and, with trust set, the signer's chain and the trust lists. The
 * content goes to out; the parsed message to cmsp when it is given. */
static int cms_verify(const unsigned char *in, int n, int trust, CMS_ContentInfo **cmsp,
    unsigned char **out) {
  const unsigned char *p = in;
  CMS_ContentInfo *cms = d2i_CMS_ContentInfo(NULL, &p, n);
  STACK_OF(X509) *extra = sk_X509_new_null();
  BIO *o = BIO_new(BIO_s_mem());
  int r = 0;
  if (role_cert) {
    sk_X509_push(extra, role_cert);
  }
  if (!cms) {
    r = XC_ERR_FORMAT;
  } else if (!CMS_verify(cms, extra, NULL, NULL, o, CMS_BINARY | CMS_NO_SIGNER_CERT_VERIFY)) {
    r = XC_ERR_SIGN;
  } else if (trust) {
    STACK_OF(X509) *signers = CMS_get0_signers(cms);
    r = check_trust(sk_X509_value(signers, 0), 0, 0);
    sk_X509_free(signers);
  }
  if (r == 0) {
    r = bio_take(o, out);
  }
  if (cmsp && r >= 0) {
    *cmsp = cms;
  } else {
    CMS_ContentInfo_free(cms);
  }
  sk_X509_free(extra);
  BIO_free(o);
  ERR_clear_error();
  return r;
}

static int sign_get_cert(const unsigned char *in, int n, unsigned char **out) {
  const unsigned char *p = in;
  CMS_ContentInfo *cms = d2i_CMS_ContentInfo(NULL, &p, n);
  X509 *x = NULL;
  int r = XC_ERR_FORMAT;
  if (cms && CMS_get0_SignerInfos(cms)) {
    CMS_set1_signers_certs(cms, NULL, 0);
    CMS_SignerInfo_get0_algs(sk_CMS_SignerInfo_value(CMS_get0_SignerInfos(cms), 0), NULL, &x,
        NULL, NULL);
    r = x ? i2d_X509(x, out) : XC_ERR_NOTFOUND;
  }
  CMS_ContentInfo_free(cms);
  ERR_clear_error();
  return r;
}

/* ---- Identity: R, VID = H(H(id || R)), IDV data = R || VID ---- */

static void make_vid(const EVP_MD *md, const unsigned char *id, int idlen,
    const unsigned char *r, unsigned char *vid) {
  unsigned char h[EVP_MAX_MD_SIZE];
  unsigned int hl;
  EVP_MD_CTX *m = EVP_MD_CTX_new();
  EVP_DigestInit_ex(m, md, NULL);
  EVP_DigestUpdate(m, id, idlen);
  EVP_DigestUpdate(m, r, 20);
  EVP_DigestFinal_ex(m, h, &hl);
  EVP_MD_CTX_free(m);
  EVP_Digest(h, hl, vid, NULL, md, NULL);
}

static int make_idv(const EVP_MD *md, const unsigned char *id, int idlen, unsigned char *out) {
  RAND_bytes(out, 20);
  make_vid(md, id, idlen, out, out + 20);
  return 20 + EVP_MD_get_size(md);
}

/* H goes by the VID's length: 20 SHA-1, 32 SHA-256. */
static int check_vid(const unsigned char *r, int rlen, const unsigned char *vid, int vidlen,
    const unsigned char *id, int idlen) {
  unsigned char v[EVP_MAX_MD_SIZE];
  const EVP_MD *md = vidlen == 20 ? EVP_sha1() : vidlen == 32 ? EVP_sha256() : NULL;
  if (!md || rlen != 20) {
    return XC_ERR_IDV;
  }
  make_vid(md, id, idlen, r, v);
  return CRYPTO_memcmp(v, vid, vidlen) == 0 ? 0 : XC_ERR_IDV;
}

static int sign_idv(const EVP_MD *md, const unsigned char *in, int n, const unsigned char *id,
    int idlen, unsigned char **out) {
  unsigned char idv[20 + EVP_MAX_MD_SIZE];
  return role_sign(in, n, idv, make_idv(md, id, idlen, idv), out);
}

static int sign_idv_verify(const unsigned char *in, int n, const unsigned char *id, int idlen,
    unsigned char **out) {
  CMS_ContentInfo *cms = NULL;
  ASN1_OBJECT *obj = OBJ_txt2obj(IDV_OID, 1);
  ASN1_OCTET_STRING *os;
  int r = cms_verify(in, n, 1, &cms, out);
  if (r >= 0 && idlen > 0) {
    os = CMS_signed_get0_data_by_OBJ(
        sk_CMS_SignerInfo_value(CMS_get0_SignerInfos(cms), 0), obj, -1, V_ASN1_OCTET_STRING);
    r = !os ? XC_ERR_NOTFOUND : os->length < 20 ? XC_ERR_IDV
        : check_vid(os->data, 20, os->data + 20, os->length - 20, id, idlen) ? XC_ERR_IDV : r;
  }
  ASN1_OBJECT_free(obj);
  CMS_ContentInfo_free(cms);
  ERR_clear_error();
  return r;
}

/* ---- Certificate info ---- */

static int name_field(X509_NAME *nm, int index, char *buf, int size) {
  X509_NAME_ENTRY *e;
  unsigned char *u;
  int n;
  if (index == 0) {
    BIO *b = BIO_new(BIO_s_mem());
    X509_NAME_print_ex(b, nm, 0, XN_FLAG_RFC2253);
    n = BIO_read(b, buf, size);
    BIO_free(b);
    return n < 0 ? 0 : n;
  }
  e = X509_NAME_get_entry(nm, index - 1);
  n = e ? ASN1_STRING_to_UTF8(&u, X509_NAME_ENTRY_get_data(e)) : -1;
  if (n < 0 || n > size) {
    return n < 0 ? XC_ERR_NOTFOUND : XC_ERR_BUFFER;
  }
  memcpy(buf, u, n);
  OPENSSL_free(u);
  return n;
}

static int cert_info(X509 *x, int type, int index, char *buf, int size) {
  struct tm tm;
  BIGNUM *bn;
  char *hex;
  uint32_t ku;
  switch (type) {
  case 1:
    return snprintf(buf, size, "%ld", X509_get_version(x) + 1);
  case 2:
    bn = ASN1_INTEGER_to_BN(X509_get0_serialNumber(x), NULL);
    hex = BN_bn2hex(bn);
    snprintf(buf, size, "%s", hex);
    OPENSSL_free(hex);
    BN_free(bn);
    return (int) strlen(buf);
  case 3:
    return snprintf(buf, size, "%s", OBJ_nid2ln(X509_get_signature_nid(x)));
  case 4:
  case 7:
    return name_field(type == 4 ? X509_get_issuer_name(x) : X509_get_subject_name(x), index,
        buf, size);
  case 5:
  case 6:
    ASN1_TIME_to_tm(type == 5 ? X509_get0_notBefore(x) : X509_get0_notAfter(x), &tm);
    return (int) strftime(buf, size, "%y%m%d%H%M%SZ", &tm);
  case 8:
    return snprintf(buf, size, "%s", OBJ_nid2ln(EVP_PKEY_get_base_id(X509_get0_pubkey(x))));
  case 9:
    ku = X509_get_key_usage(x);
    if (!(X509_get_extension_flags(x) & EXFLAG_KUSAGE)) {
      return XC_ERR_NOTFOUND;
    }
    return snprintf(buf, size, "%u", ku);
  case 10:
    return policy_oid(x, index, buf, size) ? (int) strlen(buf) : XC_ERR_NOTFOUND;
  }
  return XC_ERR_NOTFOUND;
}

/* ---- Debug output ---- */

static void dump(FILE *f, const unsigned char *p, int n) {
  int i, j;
  for (i = 0; i < n; i += 16) {
    fprintf(f, "%08X ", i);
    for (j = i; j < i + 16 && j < n; j++) {
      fprintf(f, " %02X", p[j]);
    }
    fputc('\n', f);
  }
  fflush(f);
}

static int mode_bits(void) {
  return seq_check | msg_long << 1 | sman << 2 | sign_brief << 3 | (pad_mode == 1) << 4;
}

/* ================= JNI entry points ================= */

#define CTX(h) ((xc_ctx *) (intptr_t) (h))

JNIEXPORT jlong FN(createCtx)(JNIEnv *env, jclass cl) {
  return (jlong) (intptr_t) OPENSSL_zalloc(sizeof(xc_ctx));
}

JNIEXPORT void FN(removeCtx)(JNIEnv *env, jclass cl, jlong h) {
  OPENSSL_clear_free(CTX(h), sizeof(xc_ctx));
}

JNIEXPORT jint FN(init)(JNIEnv *env, jclass cl, jstring jpass, jstring jconf, jint mode) {
  char *pass = jstr(env, jpass), *conf = jstr(env, jconf);
  BIO *b = conf ? BIO_new_file(conf, "r") : NULL;
  STACK_OF(X509) *certs = sk_X509_new_null();
  EVP_PKEY *k = NULL;
  X509 *x;
  int r = 0, i;
  while (b && (x = PEM_read_bio_X509(b, NULL, NULL, NULL)) != NULL) {
    sk_X509_push(certs, x);
  }
  if (mode == 2 && b && BIO_reset(b) == 0) {
    k = PEM_read_bio_PrivateKey(b, NULL, pass_cb, pass);
  }
  if (mode != 1 && mode != 2) {
    r = XC_ERR_PARAM;
  } else if (sk_X509_num(certs) == 0 || (mode == 2 && !k)) {
    r = XC_ERR_CONF;
  } else {
    X509_free(role_cert);
    role_cert = sk_X509_shift(certs);
    if (mode == 2) {
      EVP_PKEY_free(role_key);
      role_key = k;
      k = NULL;
    }
    roles |= mode;
    while ((x = sk_X509_shift(certs)) != NULL) {
      for (i = 0; i < sk_X509_num(cas) && X509_cmp(x, sk_X509_value(cas, i)) != 0; i++) {
      }
      if (i < sk_X509_num(cas)) {
        X509_free(x);
      } else {
        sk_X509_push(cas, x);
      }
    }
  }
  EVP_PKEY_free(k);
  sk_X509_pop_free(certs, X509_free);
  BIO_free(b);
  OPENSSL_free(pass);
  OPENSSL_free(conf);
  ERR_clear_error();
  return r;
}

JNIEXPORT jint FN(keyInitMode)(JNIEnv *env, jclass cl, jlong h, jbyteArray out, jint tmode) {
  unsigned char *o = NULL;
  jint r = key_init(CTX(h), tmode, &o);
  return put(env, out, o, r);
}

JNIEXPORT jint FN(keyInit)(JNIEnv *env, jclass cl, jlong h, jbyteArray out) {
  return Java_com_sf_xc3_XC_1v3_1Native_keyInitMode(env, cl, h, out, 10);
}

JNIEXPORT jint FN(keyFinal)(JNIEnv *env, jclass cl, jlong h, jbyteArray out, jbyteArray in,
    jint n, jbyteArray code, jint codelen) {
  unsigned char *p = jin(env, in, n), *c = jin(env, code, codelen), *o = NULL;
  jint r = p && c ? key_final(CTX(h), p, n, c, codelen, &o) : XC_ERR_PARAM;
  OPENSSL_free(p);
  OPENSSL_free(c);
  return put(env, out, o, r);
}

JNIEXPORT jint FN(getSessionid)(JNIEnv *env, jclass cl, jlong h, jbyteArray out) {
  xc_ctx *c = CTX(h);
  if (!c) {
    return XC_ERR_PARAM;
  }
  return c->haskeys ? put(env, out, OPENSSL_memdup(c->sid, c->sidlen + 1), c->sidlen)
      : XC_ERR_NOSESSION;
}

JNIEXPORT jint FN(setSessionid)(JNIEnv *env, jclass cl, jlong h, jbyteArray sid, jint n) {
  unsigned char *s = jin(env, sid, n);
  jint r = s ? take_session(CTX(h), s, n) : XC_ERR_PARAM;
  OPENSSL_free(s);
  return r;
}

static jint do_encode(JNIEnv *env, jlong h, jbyteArray out, jbyteArray in, jint n, int text) {
  unsigned char *p = jin(env, in, n), *o = NULL;
  jint r = p ? msg_encode(CTX(h), p, n, &o) : XC_ERR_PARAM;
  OPENSSL_free(p);
  return text ? put_text(env, out, o, r) : put(env, out, o, r);
}

JNIEXPORT jint FN(encode)(JNIEnv *env, jclass cl, jlong h, jbyteArray out, jbyteArray in,
    jint n) {
  return do_encode(env, h, out, in, n, 0);
}

JNIEXPORT jint FN(encodeE2E)(JNIEnv *env, jclass cl, jlong h, jbyteArray out, jbyteArray in,
    jint n) {
  return Java_com_sf_xc3_XC_1v3_1Native_encode(env, cl, h, out, in, n);
}

JNIEXPORT jint FN(encodeID)(JNIEnv *env, jclass cl, jlong h, jbyteArray out, jbyteArray in,
    jint n, jbyteArray sid, jint sidlen) {
  unsigned char *s = jin(env, sid, sidlen);
  xc_ctx *c = CTX(h);
  jint r = !s || !c ? XC_ERR_PARAM : 0;
  if (r == 0 && (!c->haskeys || c->sidlen != sidlen || memcmp(c->sid, s, sidlen) != 0)) {
    r = take_session(c, s, sidlen);
  }
  OPENSSL_free(s);
  return r < 0 ? r : Java_com_sf_xc3_XC_1v3_1Native_encode(env, cl, h, out, in, n);
}

JNIEXPORT jint FN(encode3)(JNIEnv *env, jclass cl, jlong h, jbyteArray out, jbyteArray in,
    jint n) {
  return do_encode(env, h, out, in, n, 1);
}

JNIEXPORT jint FN(encodeText)(JNIEnv *env, jclass cl, jlong h, jbyteArray out, jbyteArray in,
    jint n, jint tmltbl) {
  return Java_com_sf_xc3_XC_1v3_1Native_encode3(env, cl, h, out, in, n);
}

JNIEXPORT jint FN(decode)(JNIEnv *env, jclass cl, jlong h, jbyteArray out, jbyteArray in,
    jint n) {
  unsigned char *p = jin(env, in, n), *o = NULL;
  jint r = p ? msg_decode(CTX(h), p, n, &o) : XC_ERR_PARAM;
  OPENSSL_free(p);
  return put(env, out, o, r);
}

JNIEXPORT jint FN(decodeText)(JNIEnv *env, jclass cl, jlong h, jbyteArray out, jbyteArray in,
    jint n) {
  unsigned char *p = jin(env, in, n), *b = NULL, *o = NULL;
  jint r = p ? b64dec(p, n, &b) : XC_ERR_PARAM;
  if (r >= 0) {
    r = msg_decode(CTX(h), b, r, &o);
  }
  OPENSSL_free(p);
  OPENSSL_free(b);
  return put(env, out, o, r);
}

JNIEXPORT jint FN(envencEX)(JNIEnv *env, jclass cl, jbyteArray out, jbyteArray in, jint n,
    jbyteArray cert, jint certlen, jint encmode) {
  unsigned char *p = jin(env, in, n), *c = jin(env, cert, certlen), *o = NULL;
  jint r = p && c ? env_encrypt(p, n, c, certlen, encmode, &o) : XC_ERR_PARAM;
  OPENSSL_free(p);
  OPENSSL_free(c);
  return put(env, out, o, r);
}

JNIEXPORT jint FN(envenc)(JNIEnv *env, jclass cl, jbyteArray out, jbyteArray in, jint n,
    jbyteArray cert, jint certlen) {
  return Java_com_sf_xc3_XC_1v3_1Native_envencEX(env, cl, out, in, n, cert, certlen, 0xd2);
}

JNIEXPORT jint FN(envdec)(JNIEnv *env, jclass cl, jbyteArray out, jbyteArray in, jint n,
    jbyteArray cert, jint certlen, jbyteArray key, jint keylen, jstring jpin) {
  unsigned char *p = jin(env, in, n), *c = jin(env, cert, certlen), *k = jin(env, key, keylen);
  unsigned char *o = NULL;
  char *pin = jstr(env, jpin);
  jint r = p && c && k ? env_decrypt(p, n, c, certlen, k, keylen, pin, &o) : XC_ERR_PARAM;
  OPENSSL_free(p);
  OPENSSL_free(c);
  OPENSSL_free(k);
  OPENSSL_free(pin);
  return put(env, out, o, r);
}

JNIEXPORT jint FN(envdec2)(JNIEnv *env, jclass cl, jlong h, jbyteArray out, jbyteArray in,
    jint n, jbyteArray cert, jint certlen, jbyteArray key, jint keylen, jstring pin) {
  return !h ? XC_ERR_PARAM : Java_com_sf_xc3_XC_1v3_1Native_envdec(env, cl, out, in, n, cert,
      certlen, key, keylen, pin);
}

JNIEXPORT jint FN(envdec3)(JNIEnv *env, jclass cl, jlong h, jbyteArray out, jbyteArray in,
    jint n, jbyteArray cert, jint certlen, jbyteArray key, jint keylen, jstring pin) {
  return Java_com_sf_xc3_XC_1v3_1Native_envdec2(env, cl, h, out, in, n, cert, certlen, key,
      keylen, pin);
}

static unsigned char *read_file(const char *path, int *n) {
  BIO *b = path ? BIO_new_file(path, "rb") : NULL, *m = BIO_new(BIO_s_mem());
  unsigned char *p = NULL, buf[4096];
  int k;
  while (b && (k = BIO_read(b, buf, sizeof(buf))) > 0) {
    BIO_write(m, buf, k);
  }
  if (b) {
    BIO_write(m, "", 1);
    *n = bio_take(m, &p) - 1;
  }
  BIO_free(b);
  BIO_free(m);
  return p;
}

JNIEXPORT jint FN(envdecE2E)(JNIEnv *env, jclass cl, jlong h, jbyteArray out, jbyteArray in,
    jint n, jstring jcert, jstring jkey, jstring jpin) {
  char *cpath = jstr(env, jcert), *kpath = jstr(env, jkey), *pin = jstr(env, jpin);
  int certlen = 0, keylen = 0;
  unsigned char *p = jin(env, in, n), *c = read_file(cpath, &certlen);
  unsigned char *k = read_file(kpath, &keylen), *o = NULL;
  jint r = !h || !p ? XC_ERR_PARAM : !c || !k || !certlen || !keylen ? XC_ERR_CONF
      : env_decrypt(p, n, c, certlen, k, keylen, pin, &o);
  OPENSSL_free(p);
  OPENSSL_free(c);
  OPENSSL_free(k);
  OPENSSL_free(cpath);
  OPENSSL_free(kpath);
  OPENSSL_free(pin);
  return put(env, out, o, r);
}

static jint do_sign(JNIEnv *env, jbyteArray out, jbyteArray in, jint n, int text) {
  unsigned char *p = jin(env, in, n), *o = NULL;
  jint r = p ? role_sign(p, n, NULL, 0, &o) : XC_ERR_PARAM;
  OPENSSL_free(p);
  return text ? put_text(env, out, o, r) : put(env, out, o, r);
}

JNIEXPORT jint FN(sign)(JNIEnv *env, jclass cl, jbyteArray out, jbyteArray in, jint n) {
  return do_sign(env, out, in, n, 0);
}

JNIEXPORT jint FN(signText)(JNIEnv *env, jclass cl, jbyteArray out, jbyteArray in, jint n) {
  return do_sign(env, out, in, n, 1);
}

static jint do_sign_gen(JNIEnv *env, jbyteArray out, jbyteArray in, jint n, jbyteArray cert,
    jint certlen, jbyteArray key, jint keylen, jstring jpin, int text) {
  unsigned char *p = jin(env, in, n), *c = jin(env, cert, certlen), *k = jin(env, key, keylen);
  unsigned char *o = NULL;
  char *pin = jstr(env, jpin);
  jint r = p && c && k ? gen_sign(p, n, c, certlen, k, keylen, pin, &o) : XC_ERR_PARAM;
  OPENSSL_free(p);
  OPENSSL_free(c);
  OPENSSL_free(k);
  OPENSSL_free(pin);
  return text ? put_text(env, out, o, r) : put(env, out, o, r);
}

JNIEXPORT jint FN(signGen)(JNIEnv *env, jclass cl, jbyteArray out, jbyteArray in, jint n,
    jbyteArray cert, jint certlen, jbyteArray key, jint keylen, jstring pin) {
  return do_sign_gen(env, out, in, n, cert, certlen, key, keylen, pin, 0);
}

JNIEXPORT jint FN(signGenText)(JNIEnv *env, jclass cl, jbyteArray out, jbyteArray in, jint n,
    jbyteArray cert, jint certlen, jbyteArray key, jint keylen, jstring pin) {
  return do_sign_gen(env, out, in, n, cert, certlen, key, keylen, pin, 1);
}

static jint do_verify(JNIEnv *env, jbyteArray out, jbyteArray in, jint n, int trust) {
  unsigned char *p = jin(env, in, n), *o = NULL;
  jint r = p ? cms_verify(p, n, trust, NULL, &o) : XC_ERR_PARAM;
  OPENSSL_free(p);
  return put(env, out, o, r);
}

JNIEXPORT jint FN(verify)(JNIEnv *env, jclass cl, jbyteArray out, jbyteArray in, jint n) {
  return do_verify(env, out, in, n, 1);
}

JNIEXPORT jint FN(check)(JNIEnv *env, jclass cl, jbyteArray out, jbyteArray in, jint n) {
  return do_verify(env, out, in, n, 0);
}

JNIEXPORT jint FN(signGetCert)(JNIEnv *env, jclass cl, jbyteArray out, jbyteArray in, jint n) {
  unsigned char *p = jin(env, in, n), *o = NULL;
  jint r = p ? sign_get_cert(p, n, &o) : XC_ERR_PARAM;
  OPENSSL_free(p);
  return put(env, out, o, r);
}

JNIEXPORT jint FN(setIdv)(JNIEnv *env, jclass cl, jbyteArray out, jbyteArray id, jint idlen) {
  unsigned char *i = jin(env, id, idlen), *o = OPENSSL_malloc(20 + EVP_MAX_MD_SIZE);
  jint r = i ? make_idv(EVP_sha1(), i, idlen, o) : XC_ERR_PARAM;
  OPENSSL_free(i);
  return put(env, out, o, r);
}

JNIEXPORT jint FN(idvVerify)(JNIEnv *env, jclass cl, jbyteArray in, jint n, jbyteArray id,
    jint idlen) {
  unsigned char *p = jin(env, in, n), *i = jin(env, id, idlen);
  jint r = !p || !i ? XC_ERR_PARAM : n < 20 ? XC_ERR_IDV
      : check_vid(p, 20, p + 20, n - 20, i, idlen);
  OPENSSL_free(p);
  OPENSSL_free(i);
  return r;
}

JNIEXPORT jint FN(vidVerify)(JNIEnv *env, jclass cl, jbyteArray rnd, jint rlen, jbyteArray vid,
    jint vidlen, jbyteArray id, jint idlen) {
  unsigned char *r = jin(env, rnd, rlen), *v = jin(env, vid, vidlen), *i = jin(env, id, idlen);
  jint ret = r && v && i ? check_vid(r, rlen, v, vidlen, i, idlen) : XC_ERR_PARAM;
  OPENSSL_free(r);
  OPENSSL_free(v);
  OPENSSL_free(i);
  return ret;
}

static jint do_sign_idv(JNIEnv *env, jbyteArray out, jbyteArray in, jint n, jbyteArray id,
    jint idlen, const EVP_MD *md, int text) {
  unsigned char *p = jin(env, in, n), *i = jin(env, id, idlen), *o = NULL;
  jint r = p && i ? sign_idv(md, p, n, i, idlen, &o) : XC_ERR_PARAM;
  OPENSSL_free(p);
  OPENSSL_free(i);
  return text ? put_text(env, out, o, r) : put(env, out, o, r);
}

JNIEXPORT jint FN(signIdv)(JNIEnv *env, jclass cl, jbyteArray out, jbyteArray in, jint n,
    jbyteArray id, jint idlen) {
  return do_sign_idv(env, out, in, n, id, idlen, EVP_sha1(), 0);
}

JNIEXPORT jint FN(signIdvEx)(JNIEnv *env, jclass cl, jbyteArray out, jbyteArray in, jint n,
    jbyteArray id, jint idlen) {
  return do_sign_idv(env, out, in, n, id, idlen, EVP_sha256(), 0);
}

JNIEXPORT jint FN(signIdvText)(JNIEnv *env, jclass cl, jbyteArray out, jbyteArray in, jint n,
    jbyteArray id, jint idlen) {
  return do_sign_idv(env, out, in, n, id, idlen, EVP_sha1(), 1);
}

JNIEXPORT jint FN(signIdvVerify)(JNIEnv *env, jclass cl, jbyteArray out, jbyteArray in, jint n,
    jbyteArray id, jint idlen) {
  unsigned char *p = jin(env, in, n), *i = jin(env, id, idlen), *o = NULL;
  jint r = p && i ? sign_idv_verify(p, n, i, idlen, &o) : XC_ERR_PARAM;
  OPENSSL_free(p);
  OPENSSL_free(i);
  return put(env, out, o, r);
}

JNIEXPORT jint FN(signIdvVerifyEx)(JNIEnv *env, jclass cl, jbyteArray out, jbyteArray in,
    jint n, jbyteArray id, jint idlen) {
  return Java_com_sf_xc3_XC_1v3_1Native_signIdvVerify(env, cl, out, in, n, id, idlen);
}

JNIEXPORT jint FN(verifyVidText)(JNIEnv *env, jclass cl, jbyteArray in, jbyteArray id,
    jint idlen) {
  unsigned char *p = jall(env, in), *i = jin(env, id, idlen), *b = NULL, *o = NULL;
  jint r = p && i ? b64dec(p, (*env)->GetArrayLength(env, in), &b) : XC_ERR_PARAM;
  if (r >= 0) {
    r = sign_idv_verify(b, r, i, idlen, &o);
  }
  OPENSSL_free(p);
  OPENSSL_free(i);
  OPENSSL_free(b);
  OPENSSL_free(o);
  return r < 0 ? r : 0;
}

JNIEXPORT jint FN(getCertInfo)(JNIEnv *env, jclass cl, jbyteArray out, jbyteArray cert,
    jint certlen, jint type, jint index) {
  unsigned char *c = jin(env, cert, certlen);
  X509 *x = c ? load_cert(c, certlen) : NULL;
  char buf[1024];
  jint r = !c ? XC_ERR_PARAM : !x ? XC_ERR_FORMAT : cert_info(x, type, index, buf, sizeof(buf));
  X509_free(x);
  OPENSSL_free(c);
  return put(env, out, r >= 0 ? OPENSSL_memdup(buf, r + 1) : NULL, r);
}

JNIEXPORT jint FN(validateChain)(JNIEnv *env, jclass cl, jbyteArray cert, jint mode, jint bits) {
  unsigned char *c = jall(env, cert);
  X509 *x = c ? load_cert(c, (*env)->GetArrayLength(env, cert)) : NULL;
  jint r = !c ? XC_ERR_PARAM : !x ? XC_ERR_FORMAT : check_trust(x, mode, bits);
  X509_free(x);
  OPENSSL_free(c);
  return r;
}

/* Applies a trust-list call to C strings made from the Java arrays. */
static jint list_call(JNIEnv *env, jbyteArray ca, const char *cca, jbyteArray oid, int add) {
  unsigned char *c = ca ? jall(env, ca) : NULL, *o = oid ? jall(env, oid) : NULL;
  const char *name = ca ? (const char *) c : cca;
  jint r = add ? trust_add(name, (const char *) o) : trust_del(name, (const char *) o);
  OPENSSL_free(c);
  OPENSSL_free(o);
  return r;
}

/* The stand-in's own table of CAs by number: entry 1 is the sample CA. */
static const char *const_ca(jint n) {
  return n == 1 ? "XC3 Sample CA" : NULL;
}

JNIEXPORT jint FN(addCn)(JNIEnv *env, jclass cl, jbyteArray cn) {
  return list_call(env, cn, NULL, NULL, 1);
}

JNIEXPORT jint FN(delCn)(JNIEnv *env, jclass cl, jbyteArray cn) {
  return list_call(env, cn, NULL, NULL, 0);
}

JNIEXPORT jint FN(addCnConst)(JNIEnv *env, jclass cl, jint n) {
  return list_call(env, NULL, const_ca(n), NULL, 1);
}

JNIEXPORT jint FN(delCnConst)(JNIEnv *env, jclass cl, jint n) {
  return list_call(env, NULL, const_ca(n), NULL, 0);
}

JNIEXPORT jint FN(addOid)(JNIEnv *env, jclass cl, jbyteArray cn, jbyteArray oid) {
  return list_call(env, cn, NULL, oid, 1);
}

JNIEXPORT jint FN(delOid)(JNIEnv *env, jclass cl, jbyteArray cn, jbyteArray oid) {
  return list_call(env, cn, NULL, oid, 0);
}

JNIEXPORT jint FN(addOidConst)(JNIEnv *env, jclass cl, jint n, jbyteArray oid) {
  return list_call(env, NULL, const_ca(n), oid, 1);
}

JNIEXPORT jint FN(delOidConst)(JNIEnv *env, jclass cl, jint n, jbyteArray oid) {
  return list_call(env, NULL, const_ca(n), oid, 0);
}

JNIEXPORT jint FN(delCa)(JNIEnv *env, jclass cl, jbyteArray cn) {
  unsigned char *c = jall(env, cn);
  char name[256];
  int i, r = c ? XC_ERR_NOTFOUND : XC_ERR_PARAM;
  for (i = 0; c && r < 0 && i < sk_X509_num(cas); i++) {
    if (X509_NAME_get_text_by_NID(X509_get_subject_name(sk_X509_value(cas, i)), NID_commonName,
        name, sizeof(name)) >= 0 && strcmp(name, (const char *) c) == 0) {
      X509_free(sk_X509_delete(cas, i));
      r = sk_X509_num(cas);
    }
  }
  OPENSSL_free(c);
  return r;
}

/* ---- Codecs ---- */

JNIEXPORT jint FN(bintoText)(JNIEnv *env, jclass cl, jbyteArray out, jbyteArray in, jint n) {
  unsigned char *p = jin(env, in, n), *o = NULL;
  jint r = p ? b64enc(p, n, &o) : XC_ERR_PARAM;
  OPENSSL_free(p);
  return put(env, out, o, r);
}

JNIEXPORT jint FN(texttoBin)(JNIEnv *env, jclass cl, jbyteArray out, jbyteArray in, jint n) {
  unsigned char *p = jin(env, in, n), *o = NULL;
  jint r = p ? b64dec(p, n, &o) : XC_ERR_PARAM;
  OPENSSL_free(p);
  return put(env, out, o, r);
}

JNIEXPORT jint FN(bintoHex)(JNIEnv *env, jclass cl, jbyteArray out, jbyteArray in, jint n) {
  unsigned char *p = jin(env, in, n), *o = OPENSSL_malloc(2 * (n > 0 ? n : 0) + 1);
  int i;
  for (i = 0; p && i < n; i++) {
    sprintf((char *) o + 2 * i, "%02X", p[i]);
  }
  OPENSSL_free(p);
  return put(env, out, o, p ? 2 * n : XC_ERR_PARAM);
}

JNIEXPORT jint FN(hextoBin)(JNIEnv *env, jclass cl, jbyteArray out, jbyteArray in, jint n) {
  unsigned char *p = jin(env, in, n), *o = OPENSSL_malloc(n / 2 + 1);
  int i, hi, lo;
  jint r = p ? n / 2 : XC_ERR_PARAM;
  for (i = 0; r >= 0 && i < n / 2; i++) {
    hi = OPENSSL_hexchar2int(p[2 * i]);
    lo = OPENSSL_hexchar2int(p[2 * i + 1]);
    if (hi < 0 || lo < 0) {
      r = XC_ERR_FORMAT;
    }
    o[i] = (unsigned char) (hi << 4 | lo);
  }
  OPENSSL_free(p);
  return put(env, out, o, r);
}

/* ---- Errors and debug output ---- */

JNIEXPORT void FN(error)(JNIEnv *env, jclass cl, jstring msg, jint len) {
  char *m = jstr(env, msg);
  fprintf(stderr, "%s\n", m ? m : "");
  fflush(stderr);
  OPENSSL_free(m);
}

JNIEXPORT jbyteArray FN(errorMsg)(JNIEnv *env, jclass cl, jint code) {
  const char *t = code <= XC_ERR_PARAM && code >= XC_ERR_BUFFER ? err_text[XC_ERR_PARAM - code]
      : "unknown error code";
  char buf[128];
  int n = msg_long ? snprintf(buf, sizeof(buf), "[%d] %s", code, t)
      : snprintf(buf, sizeof(buf), "%s", t);
  jbyteArray a = (*env)->NewByteArray(env, n);
  (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) buf);
  return a;
}

JNIEXPORT void FN(binout)(JNIEnv *env, jclass cl, jbyteArray buf, jint n) {
  unsigned char *p = jin(env, buf, n);
  if (p) {
    dump(stdout, p, n);
  }
  OPENSSL_free(p);
}

JNIEXPORT void FN(binoutTitle)(JNIEnv *env, jclass cl, jstring title, jbyteArray buf, jint n) {
  char *t = jstr(env, title);
  printf("%s\n", t ? t : "");
  OPENSSL_free(t);
  Java_com_sf_xc3_XC_1v3_1Native_binout(env, cl, buf, n);
}

JNIEXPORT void FN(fbinOut)(JNIEnv *env, jclass cl, jstring path, jbyteArray buf, jint n) {
  char *f = jstr(env, path);
  unsigned char *p = jin(env, buf, n);
  FILE *fp = f && p ? fopen(f, "a") : NULL;
  if (fp) {
    dump(fp, p, n);
    fclose(fp);
  }
  OPENSSL_free(f);
  OPENSSL_free(p);
}

JNIEXPORT void FN(tracein)(JNIEnv *env, jclass cl, jstring name) {
  char *s = jstr(env, name);
  printf("%*s> %s\n", 2 * trace_depth, "", s ? s : "");
  fflush(stdout);
  if (trace_depth < 64) {
    trace_stack[trace_depth++] = s;
  } else {
    OPENSSL_free(s);
  }
}

JNIEXPORT void FN(traceout)(JNIEnv *env, jclass cl) {
  char *s;
  if (trace_depth == 0) {
    return;
  }
  s = trace_stack[--trace_depth];
  printf("%*s< %s\n", 2 * trace_depth, "", s ? s : "");
  fflush(stdout);
  OPENSSL_free(s);
}

JNIEXPORT void FN(xcStatus)(JNIEnv *env, jclass cl, jlong h, jstring msg) {
  char *m = jstr(env, msg);
  xc_ctx *c = CTX(h);
  printf("%s\n", m ? m : "");
  if (c) {
    printf("sid: %s\nkeys: %s\nsent: %u received: %u\n", c->sid, c->haskeys ? "yes" : "no",
        c->sendctr, c->recvctr);
  } else {
    printf("context closed\n");
  }
  printf("cipher: 0x%02x mac: 0x%02x mode: %d\n", cipher_alg, mac_alg, mode_bits());
  fflush(stdout);
  OPENSSL_free(m);
}

JNIEXPORT void FN(xcVersion)(JNIEnv *env, jclass cl, jstring msg) {
  char *m = jstr(env, msg);
  printf("%s\nXC_v3_jni stand-in %s\n%s\n", m ? m : "", STANDIN_VERSION,
      OpenSSL_version(OPENSSL_VERSION));
  fflush(stdout);
  OPENSSL_free(m);
}

/* ---- Settings ---- */

JNIEXPORT void FN(setCipherAlg)(JNIEnv *env, jclass cl, jint code) {
  cipher_alg = code;
}

JNIEXPORT void FN(setMacAlg)(JNIEnv *env, jclass cl, jint code) {
  mac_alg = code;
}

JNIEXPORT void FN(seqCheckOn)(JNIEnv *env, jclass cl) {
  seq_check = 1;
}

JNIEXPORT void FN(seqCheckOff)(JNIEnv *env, jclass cl) {
  seq_check = 0;
}

JNIEXPORT void FN(msgLong)(JNIEnv *env, jclass cl) {
  msg_long = 1;
}

JNIEXPORT void FN(msgShort)(JNIEnv *env, jclass cl) {
  msg_long = 0;
}

JNIEXPORT void FN(smanOn)(JNIEnv *env, jclass cl) {
  sman = 1;
}

JNIEXPORT void FN(smanOff)(JNIEnv *env, jclass cl) {
  sman = 0;
}

JNIEXPORT void FN(signBriefOn)(JNIEnv *env, jclass cl) {
  sign_brief = 1;
}

JNIEXPORT void FN(signBriefOff)(JNIEnv *env, jclass cl) {
  sign_brief = 0;
}

/* Only recorded: the SCP2 padding is no served package's. */
JNIEXPORT void FN(jv2PadMode)(JNIEnv *env, jclass cl, jint mode) {
  pad_mode = mode;
}

JNIEXPORT jint FN(getMode)(JNIEnv *env, jclass cl) {
  return mode_bits();
}
