package br.gov.tordetra.lince.reader.model

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal object ValidatorFactory {
    /**
     * Checks the clock before the version: once inactive, every version gets an OutdatedDecoder;
     * while active, only version 3 gets a QrDecoder.
     */
    @JvmStatic
    fun createDecoder(version: Int): ReaderDecoder? {
        return if (isActive()) {
            if (version == getSupportedVersion()) {
                QrDecoder()
            } else {
                // An unsupported version while active yields null, so callers must handle it.
                null
            }
        } else {
            OutdatedDecoder()
        }
    }

    @JvmStatic
    private fun isActive(): Boolean {
        // Data a partir da qual a leitura será descontinuada
        val activeUntil: Long = 1572663599000

        // The comparison is inclusive, so reading still works at the exact cutoff millisecond.
        return System.currentTimeMillis() <= activeUntil
    }

    @JvmStatic
    private fun getSupportedVersion(): Int {
        return 3
    }
}
