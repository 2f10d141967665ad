package br.gov.tordetra.lince.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import br.gov.tordetra.lince.reader.exception.InvalidQrCodeException;
import br.gov.tordetra.lince.reader.exception.QrStateException;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class QrCodeParserTest {

    @Test
    public void refusesDataUnderTenBytes() {
        assertThrows(InvalidQrCodeException.class, () -> QrCodeParser.parse(new byte[9]));
    }

    @Test
    public void textAndBinaryHeadersReachTheExpiryCheck() {
        byte[] text = "5c2aad8003payload".getBytes(StandardCharsets.ISO_8859_1);
        byte[] binary = {0x5c, 0x2a, (byte) 0xad, (byte) 0x80, 3, 0, 8, 1, 2, 3};
        for (byte[] data : new byte[][] {text, binary}) {
            QrStateException refused = assertThrows(QrStateException.class, () -> QrCodeParser.parse(data));
            assertEquals("Biblioteca de validaçao do QRCode precisa ser atualizada", refused.getMessage());
        }
    }
}
