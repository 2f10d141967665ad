package br.gov.tordetra.lince.reader.util;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

/**
 * Esta classe é responsável por decodificar o buffer.
 */
@Keep
public class BufferDecoder {

    public static native int fetchDecodedBufferSize(byte[] encodedData, int encodedLen);

    @Nullable
    public static native byte[] decodeBuffer(byte[] encodedData, int encodedLen);

}
