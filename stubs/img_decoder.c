/*
 * Plain stand-in for the maker's native img_decoder library (a BPG/HEVC picture decoder), which no
 * registry serves. It decodes no picture: it reads the picture's width and height from the BPG header
 * and returns a plain picture of that size, one solid blue ellipse on white, as an uncompressed 24-bit
 * BMP, which BitmapFactory reads. Anything that is not a BPG picture gives null.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

/* A ue7 number: big-endian groups of 7 bits, the high bit set on every byte but the last. */
static int read_ue7(const unsigned char *buf, int len, int *pos, unsigned int *value) {
    *value = 0;
    for (int i = 0; i < 5 && *pos < len; i++) {
        unsigned char b = buf[(*pos)++];
        *value = (*value << 7) | (b & 0x7f);
        if (!(b & 0x80)) return 1;
    }
    return 0;
}

static void put_le(unsigned char *p, unsigned int value, int bytes) {
    for (int i = 0; i < bytes; i++) p[i] = (unsigned char) (value >> (8 * i));
}

JNIEXPORT jbyteArray JNICALL
Java_br_gov_tordetra_lince_reader_util_BufferDecoder_decodeBuffer(JNIEnv *env, jclass cls, jbyteArray encoded, jint len) {
    static const unsigned char magic[] = {0x42, 0x50, 0x47, 0xfb};
    jbyte *data = (*env)->GetByteArrayElements(env, encoded, NULL);
    const unsigned char *buf = (const unsigned char *) data;
    /* after the magic: pixel format, alpha and bit depth; colour space and flags; then width and height */
    int pos = 6;
    unsigned int width = 0, height = 0;
    int ok = len > pos && memcmp(buf, magic, sizeof magic) == 0
            && read_ue7(buf, len, &pos, &width) && read_ue7(buf, len, &pos, &height) && width && height;
    (*env)->ReleaseByteArrayElements(env, encoded, data, JNI_ABORT);
    if (!ok) return NULL;

    unsigned int row = (width * 3 + 3) & ~3u, size = 54 + row * height;
    unsigned char *bmp = malloc(size);
    memset(bmp, 0, 54);
    memset(bmp + 54, 0xff, size - 54);
    for (unsigned int y = 0; y < height; y++) {
        for (unsigned int x = 0; x < width; x++) {
            double dx = (2.0 * x + 1 - width) / width, dy = (2.0 * y + 1 - height) / height;
            if (dx * dx + dy * dy > 1) continue;
            unsigned char *pixel = bmp + 54 + y * row + x * 3; /* blue, green, red */
            pixel[0] = 0x88;
            pixel[1] = 0x5a;
            pixel[2] = 0x2e;
        }
    }
    bmp[0] = 'B';
    bmp[1] = 'M';
    put_le(bmp + 2, size, 4);
    put_le(bmp + 10, 54, 4);
    put_le(bmp + 14, 40, 4);
    put_le(bmp + 18, width, 4);
    put_le(bmp + 22, height, 4);
    put_le(bmp + 26, 1, 2);
    put_le(bmp + 28, 24, 2);
    put_le(bmp + 34, size - 54, 4);

    jbyteArray result = (*env)->NewByteArray(env, (jsize) size);
    (*env)->SetByteArrayRegion(env, result, 0, (jsize) size, (const jbyte *) bmp);
    free(bmp);
    return result;
}
