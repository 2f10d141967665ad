/*
 * Parses raw QR code bytes on the service's worker thread and decodes them against a built-in
 * template list and certificate set. It then reports the outcome as a broadcast limited to the
 * app's own package. Callers start it through startDataReading, which packs the bytes under
 * EXTRA_LINCE_DATA; onHandleIntent unpacks them and hands them to handleDataReadAction. Each
 * handled request that carries data sends exactly one broadcast. Success carries visible field
 * values, their labels and an optional image; failure carries a reason text built up across the
 * parsing, template lookup and decoding steps.
 */
package br.gov.tordetra.lince.integration

import android.app.IntentService
import android.content.Context
import android.content.Intent
import androidx.annotation.Keep
import br.gov.tordetra.lince.integration.util.ReaderUtils
import br.gov.tordetra.lince.reader.QrCodeParser
import br.gov.tordetra.lince.reader.exception.QrLimitException
import br.gov.tordetra.lince.reader.exception.QrStateException
import br.gov.tordetra.lince.reader.exception.ReaderException
import br.gov.tordetra.lince.reader.model.ScanResult

/**
 * An [IntentService] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 *
 * @see IntentService
 */

class LinceReaderService : IntentService("LinceReaderService") {

    /**
     * A null intent, or one without the byte extra, is dropped silently, so no result broadcast is
     * sent for it.
     */
    override fun onHandleIntent(intent: Intent?) {

        if (intent != null) {
            val linceData = intent.getByteArrayExtra(EXTRA_LINCE_DATA)

            if (linceData != null) {
                handleDataReadAction(linceData)
            }
        }
    }

    private fun handleDataReadAction(linceData: ByteArray) {

        var reason: String? = null

        val qrCodeMessage = try {
            QrCodeParser.parse(linceData)
        } catch (ex: ReaderException) {
            // Only a state exception's message becomes the reason; other reader errors leave it
            // null, so the generic incompatible text is used further down.
            if (ex is QrStateException) {
                reason = ex.message
            }

            null
        }

        var templateId: Long? = null

        try {
            // Reading the template id can itself throw an IllegalStateException, which becomes a
            // read-failure reason and leaves templateId null.
            templateId = qrCodeMessage?.templateId
        } catch (ex: IllegalStateException) {
            reason = "Não foi possível ler o QR Code"
        }

        val templates = ReaderUtils.createDniTemplates()
        val certificates = ReaderUtils.createDniCertificates()

        var scanResult: ScanResult? = null

        if (templateId != null) {
            // An id that is not among the built-in templates counts as incompatible rather than as
            // a read failure.
            val template = templates.firstOrNull { it.id == templateId }
            if (template != null) {
                try {
                    scanResult = qrCodeMessage?.decode(template, certificates)
                } catch (ex: ReaderException) {
                    reason = if (ex is QrLimitException) {
                        "Autenticidade não reconhecida"
                    } else {
                        "QR Code incompatível"
                    }
                } catch (ex: IllegalStateException) {
                    reason = "Não foi possível ler o QR Code"
                }
            } else {
                reason = "QR Code incompatível"
            }
        } else {

            // Keeps a reason already set by the parse or template-id step and falls back only when
            // none was recorded.
            if (reason.isNullOrEmpty()) {
                reason = "QR Code incompatível"
            }
        }

        // Setting the package limits delivery of the broadcast, and the scanned data in it, to
        // this app's package.
        val intentResult = Intent(ACTION_BROADCAST_READ_FINISHED).setPackage(packageName)
        if (scanResult != null) {

            intentResult.putExtra(EXTRA_RESULT, true)

            val fields = scanResult.info.fields

            val resultLabels = fields?.mapNotNull { if (it.hidden == true) null else it.label }?.toTypedArray()

            // Values are matched to the form fields by position; hidden fields are skipped
            val texts = scanResult.texts
            // For fields A, hidden B, C and texts a, b, c this yields data a, c alongside labels
            // A, C, so both arrays keep the same length and order.
            val resultData = fields?.mapIndexedNotNull { index, field -> if (field.hidden == true) null else texts[index] }?.toTypedArray()

            intentResult.putExtra(EXTRA_RESULT_DATA, resultData)
            intentResult.putExtra(EXTRA_RESULT_LABELS, resultLabels)

            val image = scanResult.image
            if (image != null) {
                intentResult.putExtra(EXTRA_RESULT_IMAGE, image)
            }
        } else {
            intentResult.putExtra(EXTRA_RESULT, false)
            intentResult.putExtra(EXTRA_FAILURE_REASON, reason)
        }

        sendBroadcast(intentResult)
    }

    companion object {
        const val EXTRA_LINCE_DATA = "br.gov.tordetra.lince.integration.extra.LINCE_DATA"
        const val EXTRA_FAILURE_REASON = "br.gov.tordetra.lince.integration.extra.FAILURE_REASON"
        const val EXTRA_RESULT_DATA = "br.gov.tordetra.lince.integration.extra.EXTRA_RESULT_DATA"
        const val EXTRA_RESULT_LABELS = "br.gov.tordetra.lince.integration.extra.EXTRA_RESULT_LABELS"
        const val EXTRA_RESULT_IMAGE = "br.gov.tordetra.lince.integration.extra.EXTRA_RESULT_IMAGE"
        const val ACTION_BROADCAST_READ_FINISHED = "br.gov.tordetra.lince.integration.result.ACTION_BROADCAST_READ_FINISHED"
        const val EXTRA_RESULT = "br.gov.tordetra.lince.integration.extra.READ_RESULT"

        /**
         * Java callers can invoke this as a static method; the service handles queued requests one
         * at a time on its worker thread.
         */
        @JvmStatic
        @Keep
        fun startDataReading(context: Context, linceData: ByteArray) {
            val intent = Intent(context, LinceReaderService::class.java).apply {
                putExtra(EXTRA_LINCE_DATA, linceData)
            }
            context.startService(intent)
        }

        /**
         * The getter returns a fixed constant and is kept so it stays reachable by name after
         * shrinking.
         */
        @JvmStatic
        @get:Keep
        val expirationDate : Long get() = 1572663599000L
    }
}
