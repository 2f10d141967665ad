package br.gov.tordetra.lince.reader.util;

import androidx.annotation.RestrictTo;

import java.io.ByteArrayOutputStream;

/**
 * Esta class é responsável por nos ajudar a trabalhar com o formato Base91.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class Base91Codec {
    /**
     * 91 ASCII symbols; a symbol's position is its digit value.
     */
    private final static byte[] alphabet =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!#$%&()*+,./:;<=>?@[]^_`{|}~\""
                    .getBytes();
    private final static int alphabetLength = alphabet.length;
    private final static byte[] reverseTable = new byte[256];

    static {
        for (int i = 0; i < 256; i++) {
            // -1 marks bytes outside the alphabet, such as spaces and line breaks, so decode skips
            // them.
            reverseTable[i] = -1;
        }

        for (int i = 0; i < alphabetLength; i++) {
            // Alphabet bytes are ASCII, so they are valid non-negative indexes.
            reverseTable[alphabet[i]] = (byte) i;
        }

    }

    /**
     * Decodifica os dados que estão em Base91 para bytes.
     *
     * @param bytes Dados em Base91 a serem decodificados.
     * @return 'bytes' decodificados.
     */
    public static byte[] decode(byte[] bytes) {
        // v holds the first symbol of a pending pair (-1 when none), b is the bit buffer and n its
        // bit count.
        int v = -1, b = 0, n = 0;
        // Only a capacity hint: Base91 grows data about 1.23 times, so 123 symbols presize 100
        // bytes.
        int size = Math.round(bytes.length / 1.2297f);
        ByteArrayOutputStream baos = new ByteArrayOutputStream(size);
        for (byte ch : bytes) {

            // Let ch be the next byte ignored if not in the alphabet.
            if (reverseTable[ch & 0xff] == -1)
                continue;

            if (v == -1)
                v = reverseTable[ch & 0xff];
            else {
                v += reverseTable[ch & 0xff] * alphabetLength;
                b |= v << n;
                // A pair is at most 90 + 90*91 = 8280. If its low 13 bits exceed 88, it carries 13
                // bits, otherwise 14.
                n += (v & 8191) > 88 ? 13 : 14;

                // If n > 7, n will be subtracted by 8 until it's <= 7.
                do {
                    baos.write((byte) b);
                    b >>= 8;
                    n -= 8;
                } while (n > 7);

                v = -1;
            }
        }

        // A lone final symbol still supplies bits for one more byte.
        if (v != -1)
            baos.write((byte) (b | v << n));

        return baos.toByteArray();
    }

}
