/*
 * Contract for version-specific decoders: one is set up with the header's version, timestamp and
 * payload, then answers decode and getTemplateId.
 */
package br.gov.tordetra.lince.reader.model;

import androidx.annotation.NonNull;

import br.gov.tordetra.lince.reader.model2.Certificate;
import br.gov.tordetra.lince.reader.model2.Template;

import java.util.List;

/**
 * Parser responsável pela leitura do QrCode.
 */
public interface ReaderDecoder {

    ReaderDecoder createVersionHandler(int version, long timestamp, @NonNull byte[] payload);

    ScanResult decode(@NonNull Template template, @NonNull List<Certificate> certificates);

    Long getTemplateId();

}
