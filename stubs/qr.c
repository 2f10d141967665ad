/*
 * Plain stand-in for the maker's native qr library, which no registry serves and which holds the
 * maker's secrets: a() returns a fixed key text and b(seed) the seed as hexadecimal digits, so that
 * BufferEncoder.decodeBuffer(seed) is the key XOR the seed's bytes.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jstring JNICALL Java_br_gov_tordetra_lince_reader_util_BufferEncoder_a(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "lince-stand-in-key");
}

JNIEXPORT jstring JNICALL Java_br_gov_tordetra_lince_reader_util_BufferEncoder_b(JNIEnv *env, jobject self, jint seed) {
    char hex[9];
    snprintf(hex, sizeof hex, "%x", (unsigned int) seed);
    return (*env)->NewStringUTF(env, hex);
}
