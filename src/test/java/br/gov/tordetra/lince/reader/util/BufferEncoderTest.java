package br.gov.tordetra.lince.reader.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BufferEncoderTest {

    @Test
    public void decodeBufferIsTheKeyXorTheSeedBytes() {
        byte[] key = BufferEncoder.INSTANCE.a().getBytes();
        byte[] seed = {0x41, 0x42, 0x43, 0x44};
        byte[] expected = new byte[seed.length];
        for (int i = 0; i < seed.length; i++) {
            expected[i] = (byte) (key[i % key.length] ^ seed[i]);
        }
        assertEquals(new String(expected), BufferEncoder.INSTANCE.decodeBuffer(0x41424344));
    }
}
