/*
 * Parses a signed QR payload into a template id, signature, image and base91-encoded text fields,
 * then checks the signature against candidate certificates and builds a ScanResult.
 * createVersionHandler must run first: it fills decodedData, which getTemplateId and decode
 * require. While parsing, it rebuilds the signed bytes as a hex header of timestamp and version,
 * followed by each length-prefixed section except the signature.
 */
package br.gov.tordetra.lince.reader.model

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import androidx.annotation.RestrictTo
import br.gov.tordetra.lince.reader.security.SignatureVerifier
import br.gov.tordetra.lince.reader.exception.QrDecodeException
import br.gov.tordetra.lince.reader.exception.QrLimitException
import br.gov.tordetra.lince.reader.exception.WrappedReaderException
import br.gov.tordetra.lince.reader.model2.Certificate
import br.gov.tordetra.lince.reader.model2.Template
import br.gov.tordetra.lince.reader.util.Base91Codec
import br.gov.tordetra.lince.reader.util.BufferDecoder
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.util.Arrays
import java.util.Date

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class QrDecoder : ReaderDecoder {
    /**
     * Null until createVersionHandler succeeds; a later call replaces the earlier parse.
     */
    private var decodedData: DecodedData? = null

    private companion object {
        init {
            System.loadLibrary("img_decoder")
        }
    }

    /**
     * Null when BufferDecoder yields no buffer; BitmapFactory may also return null for bytes it
     * cannot decode.
     */
    private fun decodeImage(imageData: ByteArray): Bitmap? {
        return BufferDecoder.decodeBuffer(imageData, imageData.size)?.let {
            BitmapFactory.decodeByteArray(
                it,
                0,
                it.size
            )
        }
    }

    /**
     * Keeps the low three bytes of a fixed big-endian int, dropping its leading zero byte, as a
     * three-character ISO-8859-1 string.
     */
    private fun getMagicPrefix(): String {
        val magicPrefixIntBuffer = ByteBuffer.allocate(Int.SIZE_BYTES).putInt(0x00425047).array()
        return String(byteArrayOf(magicPrefixIntBuffer[1], magicPrefixIntBuffer[2], magicPrefixIntBuffer[3]), Charsets.ISO_8859_1)
    }

    override fun createVersionHandler(version: Int, timestamp: Long, data: ByteArray): ReaderDecoder {
        val signingStream = ByteArrayOutputStream()
        val header = StringBuilder()

        // Append the creation date as a hexadecimal string, left-padded with zeros to 8 digits
        val timestampHex = java.lang.Long.toHexString(timestamp)
        // Long.SIZE_BYTES is 8, so timestamp 255 becomes "000000ff"; a hex value longer than 8
        // digits is written unpadded.
        for (i in 0 until Long.SIZE_BYTES - timestampHex.length)
            header.append('0')
        header.append(timestampHex)

        // Append the version as a hexadecimal string, left-padded with zeros to 2 digits
        val versionHex = Integer.toHexString(version)
        // Version 10 becomes "0a"; above 255 the hex is written unpadded.
        for (i in 0 until 2 - versionHex.length)
            header.append('0')
        header.append(versionHex)

        try {
            signingStream.write(header.toString().toByteArray(Charset.forName("ISO-8859-1")))
        } catch (exception: IOException) {
            Log.d("QRCode-DNI", "Não foi possível extrair os campos do template", exception)
            throw WrappedReaderException(exception)
        }

        var offset: Int
        val templateId: Int
        try {
            // Bytes 0 to offset contain an unsigned 16-bits template id
            offset = Short.SIZE_BYTES
            // Big-endian unsigned 16-bit read: the second byte is masked because bytes are signed,
            // and the final mask strips the first byte's sign bits. Bytes 0x01, 0xF4 give 500;
            // bytes 0x80, 0x00 give 32768.
            templateId = ((data[0].toInt() shl Byte.SIZE_BITS) or (data[1].toInt() and 0xFF)) and 0xFFFF
            signingStream.write(data, 0, offset)
        } catch (exception: Throwable) {
            Log.d("QRCode-DNI", "Não foi possível extrair a versão do template", exception)
            throw WrappedReaderException(exception)
        }

        // Bytes offset to offset + 256 contain the signature
        val signature = Arrays.copyOfRange(data, offset, offset + 256)
        offset += 256

        // The image follows, prefixed by its length in 2 bytes
        val image: ByteArray

        try {
            // Parse the image length
            val imageByteSize = ((data[offset].toInt() shl Byte.SIZE_BITS) or (data[offset + 1].toInt() and 0xFF)) and 0xFFFF
            offset += Short.SIZE_BYTES

            // Bytes offset to offset + imageByteSize
            image = Arrays.copyOfRange(data, offset, offset + imageByteSize)
            // Steps back two bytes so the length prefix is signed along with the image; after the
            // 2-byte id and 256-byte signature, this prefix sits at offsets 258–259.
            signingStream.write(data, offset - Short.SIZE_BYTES, imageByteSize + Short.SIZE_BYTES)
            offset += imageByteSize
        } catch (exception: Throwable) {
            Log.d("QRCode-DNI", "Não foi possível extrair os campos do template", exception)
            throw WrappedReaderException(exception)
        }

        val templateFields: String
        try {
            // Parse fields.length
            val fieldsLength = ((data[offset].toInt() shl Byte.SIZE_BITS) or (data[offset + 1].toInt() and 0xFF)) and 0xFFFF
            offset += Short.SIZE_BYTES

            // fieldsLength counts encoded base91 bytes, not decoded characters.
            val decodedFields = Base91Codec.decode(Arrays.copyOfRange(data, offset, offset + fieldsLength))

            // Bytes offset to offset + fieldsLength are encoded with base91 and composed of its length in 2 bytes and data
            templateFields = String(decodedFields, Charset.forName("ISO-8859-1"))
            // Bytes after this section are neither read nor signed.
            signingStream.write(data, offset - Short.SIZE_BYTES, fieldsLength + Short.SIZE_BYTES)
        } catch (exception: Throwable) {
            Log.d("QRCode-DNI", "Não foi possível extrair o tamanho dos campos", exception)
            throw WrappedReaderException(exception)
        }

        decodedData = DecodedData(
            templateId.toLong(),
            timestamp,
            signingStream.toByteArray(),
            signature,
            templateFields,
            image
        )

        return this
    }

    override fun getTemplateId(): Long {
        return decodedData?.templateId ?: throw IllegalStateException("Dados não processados")
    }

    override fun decode(template: Template, possibleCertificates: List<Certificate>): ScanResult {
        val data = decodedData ?: throw IllegalStateException("Dados não processados")

        var isVerified = false
        var isCertified = false
        var revokedAt: Date? = null
        for (cert in possibleCertificates) {
            // The timestamp is taken as seconds and scaled for Date, and both ends of the window
            // are inclusive. isCertified notes that some certificate covers the creation date,
            // while isVerified is overwritten for each covering certificate until one verifies and
            // the loop stops.
            if (Date(data.timestamp * 1000).let { !it.before(cert.valid!!.from) && !it.after(cert.valid!!.until) }) {
                isCertified = true
                // SignatureVerifier turns the key and signature errors it catches into false, so
                // the loop then tries the next certificate.
                isVerified = SignatureVerifier.verify(data.data!!, data.signature!!, cert.publicKey!!)
                if (isVerified) {
                    revokedAt = cert.revokedAt
                    break
                }
            }
        }

        if (isVerified) {
            val scannedResult = ScanResult().apply {
                setInfo(template)
                setDate(revokedAt)
            }

            try {
                // Fields are split on '^': "A^B^C" gives [A, B, C], and text without '^' gives one
                // element.
                scannedResult.setTexts(data.fields?.let { Arrays.asList(*it.split("\\^".toRegex()).toTypedArray()) })
            } catch (error: Throwable) {
                Log.d("QRCode-DNI", "Não foi possível extrair os campos do template", error)
                throw WrappedReaderException(error)
            }

            try {
                val imageBinary = data.image?.run {
                    // The fixed prefix comes first in the buffer passed to decodeImage.
                    val magicPrefix = getMagicPrefix().toByteArray(Charset.forName("ISO-8859-1"))

                    ByteArrayOutputStream().run {
                        write(magicPrefix)
                        write(data.image)
                        toByteArray()
                    }
                }

                val image = imageBinary?.let {
                    decodeImage(imageBinary)
                }

                // A null image from failed decoding is set as is, not treated as an error.
                scannedResult.setImage(image)
            } catch (error: Throwable) {
                Log.d("QRCode-DNI", "Não foi possível extrair os campos do template", error)
                throw WrappedReaderException(error)
            }

            return scannedResult

        } else if (isCertified) {
            // A certificate covered the creation date, but no covering certificate verified the
            // signature.
            Log.d("QRCode-DNI", "Não foi possível verificar a assinatura")
            throw QrLimitException()
        } else {
            // No certificate's window contained the creation date, which includes the case of an
            // empty possibleCertificates.
            Log.d("QRCode-DNI", "Não foi possível encontrar um certificado válido para a data de criação do QRCode")
            throw QrDecodeException()
        }
    }

    // Holds the decoded data in a single reference
    private data class DecodedData(
        val templateId: Long?,
        val timestamp: Long,
        val data: ByteArray?,
        val signature: ByteArray?,
        val fields: String?,
        val image: ByteArray?
    )
}
