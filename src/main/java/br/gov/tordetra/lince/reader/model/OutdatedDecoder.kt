/*
 * Rejects every call: each method throws with a message saying the QR code validation library
 * needs updating, so no version handler, template id or scan result is ever produced.
 */
package br.gov.tordetra.lince.reader.model

import androidx.annotation.RestrictTo
import br.gov.tordetra.lince.reader.exception.QrStateException
import br.gov.tordetra.lince.reader.model2.Certificate
import br.gov.tordetra.lince.reader.model2.Template

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class OutdatedDecoder : ReaderDecoder {

    override fun createVersionHandler(version: Int, timestamp: Long, data: ByteArray): ReaderDecoder {
        throw QrStateException("Biblioteca de validaçao do QRCode precisa ser atualizada")
    }

    /**
     * Unlike the other two methods, this one throws IllegalStateException rather than
     * QrStateException.
     */
    override fun getTemplateId(): Long {
        throw IllegalStateException("Biblioteca de validaçao do QRCode precisa ser atualizada")
    }

    override fun decode(template: Template, possibleCertificates: List<Certificate>): ScanResult {
        throw QrStateException("Biblioteca de validaçao do QRCode precisa ser atualizada")
    }

    companion object
}
