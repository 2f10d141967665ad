/*
 * Turns a seed into a string: b(seed) gives hex mask bytes, and each is XORed with a() bytes, the
 * key repeating cyclically.
 */
package br.gov.tordetra.lince.reader.util

import androidx.annotation.Keep
import java.math.BigInteger

@Keep
object BufferEncoder {

    init {
        System.loadLibrary("qr")
    }

    external fun a(): String
    external fun b(seed: Int): String

    fun decodeBuffer(seed: Int): String {
        val key = a().toByteArray()
        val mask = BigInteger(b(seed), 16).toByteArray()
        val result = ByteArray(mask.size)
        // XOR the mask bytes with the key, repeating the key as needed
        for (i in result.indices) {
            // An empty a() result makes i % key.size throw ArithmeticException.
            result[i] = ((if (key.size > i) key[i] else key[i % key.size]).toInt() xor mask[i].toInt()).toByte()
        }
        return String(result)
    }
}
