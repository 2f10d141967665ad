/*
 * Turns raw QR code bytes into a message by reading a header with a timestamp and a version, then
 * handing the rest of the bytes to a version-specific decoder from ValidatorFactory. parse builds
 * a fresh QrCodeMessage and runs process. process picks a text header (ten hex characters) or a
 * binary header (five raw bytes) by trying the text form first. Either header path fills
 * timestamp, version and payload, fetches the decoder and calls createVersionHandler on it. decode
 * and getTemplateId work only after process succeeded and forward to that decoder.
 */
package br.gov.tordetra.lince.reader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import br.gov.tordetra.lince.reader.exception.InvalidQrCodeException;
import br.gov.tordetra.lince.reader.model.ReaderDecoder;
import br.gov.tordetra.lince.reader.model.ScanResult;
import br.gov.tordetra.lince.reader.model.ValidatorFactory;
import br.gov.tordetra.lince.reader.model2.Certificate;
import br.gov.tordetra.lince.reader.model2.Template;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * Este parser serve para realizar a análise do QrCode.
 */

public class QrCodeParser {

    /**
     * With null data process does nothing, so the returned message stays unprocessed and its
     * decode and getTemplateId throw IllegalStateException.
     */
    public static QrCodeMessage parse(byte[] data) throws InvalidQrCodeException {
        final QrCodeMessage message = new QrCodeMessage();
        message.process(data);
        return message;
    }

    public static class QrCodeMessage {

        /**
         * Formatos de cabeçalho retornados por detectFormat.
         */
        private static final int TEXT = 1;
        private static final int BINARY = 2;

        private int version;
        private long timestamp;
        private byte[] data;
        private byte[] payload;
        private ReaderDecoder decoder;
        private boolean processed = false;


        private QrCodeMessage() {

        }

        private void process(byte[] data) throws InvalidQrCodeException {

            // Null input or bytes equal to the last processed array leave the state untouched;
            // processed is cleared first so that a throw below leaves the message unusable.
            if (data != null && !Arrays.equals(data, this.data)) {
                processed = false;

                // Ten bytes cover the whole text header and the binary one, so shorter input is
                // rejected before any header is read.
                if (data.length < 10)
                    throw new InvalidQrCodeException("N\u00e3o foi poss\u00edvel processar o QRCode");

                this.data = data;

                switch (detectFormat()) {
                    case BINARY:
                        parseBinaryHeader();
                        break;
                    case TEXT:
                        parseTextHeader();
                        break;
                }
                // Reached only when the header step returned without throwing.
                processed = true;
            }
        }

        /**
         * Detecta o formato do QR (caso seja texto ou binário).
         */
        private int detectFormat() {
            try {
                // Bytes 0 to 7 must be hex digits for the timestamp and bytes 8 to 9 for the
                // version; for example "5F5E100002..." gives timestamp 0x5F5E1000 (1600000000) and
                // version 2.
                final String timestampHex = new String(Arrays.copyOfRange(data, 0, 8), "ISO-8859-1");
                final String versionHex = new String(Arrays.copyOfRange(data, 8, 10), "ISO-8859-1");
                Long.decode("0x" + timestampHex);
                Integer.decode("0x" + versionHex);

                return TEXT;

            } catch (UnsupportedEncodingException | NumberFormatException e) {
                // Any non-hex character in the first ten bytes makes decode throw, so the data is
                // read as binary instead.
                return BINARY;
            }
        }

        /**
         * Tratamento do formato binário.
         */
        private void parseBinaryHeader() throws InvalidQrCodeException {
            // gets the first 4 bytes and uses the ByteBuffer wrap to build an unsigned int
            timestamp = ByteBuffer.wrap(Arrays.copyOfRange(data, 0, 4)).getInt() & 0xffffffffL;
            // gets the fifth byte as the version, masked with 0xff
            version = Arrays.copyOfRange(data, 4, 5)[0] & 0xff;
            // gets the remaining data
            payload = Arrays.copyOfRange(data, 5, data.length);
            // creates the version handler and part reader
            decoder = ValidatorFactory.createDecoder(version);
            // A null decoder means the version cannot be handled; for example binary bytes 00 00
            // 01 00 02 give timestamp 256 and version 2, and the factory alone decides whether 2
            // is supported.
            if (decoder == null)
                throw new InvalidQrCodeException("N\u00e3o foi poss\u00edvel determinar a vers\u00e3o do QRCode");

            // The object this call returns is not kept; decode and getTemplateId use the factory's
            // decoder itself.
            decoder.createVersionHandler(version, timestamp, payload);
        }

        /**
         * Tratamento do formato de texto.
         */
        private void parseTextHeader() throws InvalidQrCodeException {
            String timestampHex = null;
            String versionHex = null;

            try {
                timestampHex = new String(Arrays.copyOfRange(data, 0, 8), "ISO-8859-1");
                versionHex = new String(Arrays.copyOfRange(data, 8, 10), "ISO-8859-1");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // tries to convert the number
            try {
                // At most eight and two hex digits give ranges 0 to 0xFFFFFFFF and 0 to 255, the
                // same ranges as the binary header.
                timestamp = Long.decode("0x" + timestampHex);
                version = Integer.decode("0x" + versionHex);
            } catch (NumberFormatException e) {

                throw new InvalidQrCodeException("N\u00e3o foi poss\u00edvel determinar a vers\u00e3o do QRCode", e);
            }
            // extracts the payload
            payload = Arrays.copyOfRange(data, 10, data.length);

            decoder = ValidatorFactory.createDecoder(version);
            if (decoder == null)
                throw new InvalidQrCodeException("N\u00e3o foi poss\u00edvel determinar a vers\u00e3o do QRCode");

            decoder.createVersionHandler(version, timestamp, payload);
        }

        /**
         * Retorna o resultado da leitura do QrCode.
         */
        @Nullable
        public ScanResult decode(@NonNull Template template, @NonNull List<Certificate> certificateDatas) {
            // Rejects calls made before a successful process, including messages built from null
            // data.
            if (!processed || decoder == null) {
                throw new IllegalStateException("QRCode n\u00e3o processado");
            }
            return decoder.decode(template, certificateDatas);
        }

        /**
         * Retorna o id do template do QrCode.
         */
        public Long getTemplateId() {
            if (!processed || decoder == null) {
                throw new IllegalStateException("QRCode n\u00e3o processado");
            }
            return decoder.getTemplateId();
        }
    }

}
