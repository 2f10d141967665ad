package br.gov.tordetra.lince.reader.model;

import static br.gov.tordetra.lince.reader.security.SignatureVerifierTest.keyPair;
import static br.gov.tordetra.lince.reader.security.SignatureVerifierTest.publicKey;
import static br.gov.tordetra.lince.reader.security.SignatureVerifierTest.sign;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import br.gov.tordetra.lince.reader.exception.QrDecodeException;
import br.gov.tordetra.lince.reader.exception.QrLimitException;
import br.gov.tordetra.lince.reader.exception.WrappedReaderException;
import br.gov.tordetra.lince.reader.model2.Certificate;
import br.gov.tordetra.lince.reader.model2.Template;
import br.gov.tordetra.lince.reader.model2.Valid;
import com.google.gson.Gson;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QrDecoderTest {
    private static final long TIMESTAMP = 1546300800L; // 2019-01-01, seconds
    private static final byte[] TEMPLATE_ID = {0, 8};
    // BPG header after the "BPG" prefix: magic's last byte, pixel format, colour space, width 200 and height 3 as ue7
    private static final byte[] IMAGE = {(byte) 0xfb, 0, 0, (byte) 0x81, 0x48, 3, 1, 2, 3};
    // basE91 of "MARIA DA SILVA^123456789^01/02/1990"
    private static final String FIELDS = "8D(d^tTXrL]aVwfeK`fxAkZdx2G?C+AR(qWxRh%zFKY";

    private static byte[] withLength(byte[] part) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(part.length >> 8);
        out.write(part.length);
        out.writeBytes(part);
        return out.toByteArray();
    }

    // 2-byte template id, SHA256withRSA signature of the header text and the signed parts, image, fields
    private static byte[] payload(KeyPair keys) throws Exception {
        byte[] image = withLength(IMAGE);
        byte[] fields = withLength(FIELDS.getBytes(StandardCharsets.ISO_8859_1));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes(String.format("%08x%02x", TIMESTAMP, 3).getBytes(StandardCharsets.ISO_8859_1));
        body.writeBytes(TEMPLATE_ID);
        body.writeBytes(image);
        body.writeBytes(fields);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(TEMPLATE_ID);
        out.writeBytes(sign("SHA256withRSA", keys, body.toByteArray()));
        out.writeBytes(image);
        out.writeBytes(fields);
        return out.toByteArray();
    }

    private static List<Certificate> certificates(KeyPair keys, long fromSeconds, long untilSeconds) {
        Certificate certificate = new Certificate();
        certificate.publicKey = publicKey(keys);
        certificate.valid = new Valid(new Date(fromSeconds * 1000), new Date(untilSeconds * 1000));
        return Collections.singletonList(certificate);
    }

    private static ScanResult decode(byte[] payload, List<Certificate> certificates) {
        return new QrDecoder().createVersionHandler(3, TIMESTAMP, payload).decode(new Template(), certificates);
    }

    @Test
    public void decodesSignedPayload() throws Exception {
        KeyPair keys = keyPair("RSA", 2048);
        QrDecoder decoder = new QrDecoder();
        ScanResult result = decoder.createVersionHandler(3, TIMESTAMP, payload(keys))
                .decode(new Template(), certificates(keys, TIMESTAMP - 86400, TIMESTAMP + 86400));
        assertEquals(Arrays.asList("MARIA DA SILVA", "123456789", "01/02/1990"), result.getTexts());
        assertEquals(200, result.getImage().getWidth());
        assertEquals(3, result.getImage().getHeight());
        assertEquals(8L, (long) decoder.getTemplateId());
    }

    @Test
    public void refusesTamperedUncertifiedAndShortPayloads() throws Exception {
        KeyPair keys = keyPair("RSA", 2048);
        byte[] payload = payload(keys);
        byte[] tampered = payload.clone();
        tampered[tampered.length - 1] = 'A';
        List<Certificate> valid = certificates(keys, TIMESTAMP - 86400, TIMESTAMP + 86400);
        assertThrows(QrLimitException.class, () -> decode(tampered, valid));
        assertThrows(QrDecodeException.class, () -> decode(payload, certificates(keys, TIMESTAMP + 1, TIMESTAMP + 86400)));
        assertThrows(WrappedReaderException.class, () -> decode(Arrays.copyOf(payload, 100), valid));
    }

    @Test
    public void templateReadFromJsonIsDescribedByItsName() {
        Template template = new Gson().fromJson("{\"id\": 8, \"name\": \"DNI\"}", Template.class);
        assertEquals("https://valbetra.gov.br/", template.externalLink);
        assertEquals("Conheça o DNI", template.externalLinkDescription);
    }
}
