package br.gov.tordetra.lince.reader.util;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class Base91CodecTest {

    @Test
    public void decodesKnownVector() {
        assertEquals("test", new String(Base91Codec.decode("fPNKd".getBytes()), StandardCharsets.ISO_8859_1));
    }
}
