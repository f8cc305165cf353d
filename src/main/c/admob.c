/*
 * libadmob: SdkInfo.stringFromJNI returns the SHA-256 of its nine string arguments as 64
 * lowercase hex chars. Each argument is hashed as its (modified) UTF-8 bytes followed by a zero
 * byte, which such bytes never hold, so the arguments stay apart; a null argument counts as "".
 */
#include <jni.h>
#include <string.h>

#define ROR(x, n) ((x) >> (n) | (x) << (32 - (n)))

typedef struct {
    unsigned int h[8];
    unsigned char buf[64];
    unsigned long long len;
} Sha256;

static const unsigned int K[64] = {
    0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
    0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
    0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
    0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
    0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
    0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
    0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
    0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2
};

static void sha256_block(Sha256 *c) {
    unsigned int w[64], a[8], t1, t2;
    int i;
    for (i = 0; i < 16; i++) {
        w[i] = (unsigned int) c->buf[4 * i] << 24 | c->buf[4 * i + 1] << 16 | c->buf[4 * i + 2] << 8 | c->buf[4 * i + 3];
    }
    for (; i < 64; i++) {
        w[i] = w[i - 16] + w[i - 7] + (ROR(w[i - 15], 7) ^ ROR(w[i - 15], 18) ^ (w[i - 15] >> 3))
                + (ROR(w[i - 2], 17) ^ ROR(w[i - 2], 19) ^ (w[i - 2] >> 10));
    }
    memcpy(a, c->h, sizeof(a));
    for (i = 0; i < 64; i++) {
        t1 = a[7] + (ROR(a[4], 6) ^ ROR(a[4], 11) ^ ROR(a[4], 25)) + ((a[4] & a[5]) ^ (~a[4] & a[6])) + K[i] + w[i];
        t2 = (ROR(a[0], 2) ^ ROR(a[0], 13) ^ ROR(a[0], 22)) + ((a[0] & a[1]) ^ (a[0] & a[2]) ^ (a[1] & a[2]));
        memmove(a + 1, a, 7 * sizeof(a[0]));
        a[4] += t1;
        a[0] = t1 + t2;
    }
    for (i = 0; i < 8; i++) {
        c->h[i] += a[i];
    }
}

static void sha256_update(Sha256 *c, const unsigned char *data, size_t n) {
    while (n--) {
        c->buf[c->len++ % 64] = *data++;
        if (c->len % 64 == 0) {
            sha256_block(c);
        }
    }
}

JNIEXPORT jstring JNICALL
Java_com_pelridex_sdk_ad_SdkInfo_stringFromJNI(JNIEnv *env, jclass clazz, jobject context,
        jstring ak, jstring pkg, jstring uuid, jstring imei, jstring mac, jstring androidId,
        jstring channel, jstring version, jstring extra) {
    jstring args[9] = {ak, pkg, uuid, imei, mac, androidId, channel, version, extra};
    Sha256 c = {{0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a, 0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19}, {0}, 0};
    unsigned char zero = 0, one = 0x80, bits[8];
    char hex[65];
    int i;

    for (i = 0; i < 9; i++) {
        if (args[i] != NULL) {
            const char *s = (*env)->GetStringUTFChars(env, args[i], NULL);
            if (s == NULL) {
                return NULL;
            }
            sha256_update(&c, (const unsigned char *) s, strlen(s));
            (*env)->ReleaseStringUTFChars(env, args[i], s);
        }
        sha256_update(&c, &zero, 1);
    }
    /* padding: 0x80, zeros up to 56 mod 64, then the message length in bits, big-endian */
    for (i = 0; i < 8; i++) {
        bits[i] = (unsigned char) ((c.len * 8) >> (56 - 8 * i));
    }
    sha256_update(&c, &one, 1);
    while (c.len % 64 != 56) {
        sha256_update(&c, &zero, 1);
    }
    sha256_update(&c, bits, 8);
    for (i = 0; i < 64; i++) {
        hex[i] = "0123456789abcdef"[(c.h[i / 8] >> (28 - 4 * (i % 8))) & 0xf];
    }
    hex[64] = '\0';
    return (*env)->NewStringUTF(env, hex);
}
