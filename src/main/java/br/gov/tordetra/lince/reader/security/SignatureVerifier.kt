package br.gov.tordetra.lince.reader.security

import android.util.Base64
import android.util.Log
import java.io.UnsupportedEncodingException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Security
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import org.bouncycastle.jce.provider.BouncyCastleProvider

/**
 * Verificador de assinatura semelhante a interface do Signature,
 * mas que carrega o provider do BouncyCastle
 *
 * Utilizada para tratar a diferença do uso de chaves públicas do tipo
 * RSA e chaves públicas do tipo ECDSA
 */
object SignatureVerifier {
    /**
     * Guards the provider setup so it runs only on the first verify call.
     */
    private var providerInstalled: Boolean = false

    // keyType: 1 = RSA, 2 = EC
    private fun parsePublicKey(key: ByteArray, keyType: Int = 1): PublicKey? {
        return when (keyType) {
            1 -> {
                // Importa a chave pública utilizando X.509
                val spec = X509EncodedKeySpec(key)
                val factory = KeyFactory.getInstance("RSA")
                return factory.generatePublic(spec)
            }

            2 -> {
                // Importa a chave pública utilizando X.509
                val spec = X509EncodedKeySpec(key)
                val factory = KeyFactory.getInstance("EC", BouncyCastleProvider.PROVIDER_NAME)
                factory.generatePublic(spec)
            }

            else -> null
        }
    }

    /**
     * Carrega o BouncyCastle para o suporte da criptografia ECDSA
     */
    private fun installBouncyCastle() {
        // Removes any provider already registered under the same name, so lookups by name find
        // this library's BouncyCastle instance.
        if (!providerInstalled) {
            // Carrega o bouncycastle
            Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME)
            // Utilizado o securityProvider para o EC
            Security.addProvider(BouncyCastleProvider())
            providerInstalled = true
        }
    }

    /**
     * Checa a assinatura utilizando ECDSA
     */
    private fun verifyEcdsa(body: ByteArray, signature: ByteArray, key: ByteArray): Boolean {
        // Carrega o algoritmo para o ECDSA
        val verifier = try {
            Signature.getInstance("SHA256withECDSA", BouncyCastleProvider.PROVIDER_NAME)
        } catch (e: NoSuchAlgorithmException) {
            Log.w("SignatureVerifier", "Falha ao carregar o verificador de assinatura", e)
            null
        }

        if (verifier == null) {
            return false
        }

        // Every load or verification failure returns false instead of throwing. Callers therefore
        // cannot tell a bad key from a bad signature.
        verifier.apply {
            try {
                // Importa a chave pública utilizando X.509
                val publicKey = parsePublicKey(key, 2) ?: throw InvalidKeyException("Chave pública não foi encontrada")
                initVerify(publicKey)
            } catch (ex: InvalidKeyException) {
                Log.w("SignatureVerifier", "Falha ao carregar a chave pública", ex)
                return false
            } catch (ex: NoSuchAlgorithmException) {
                Log.w("SignatureVerifier", "Falha ao carregar a chave pública", ex)
                return false
            } catch (ex: InvalidKeySpecException) {
                Log.w("SignatureVerifier", "Falha ao carregar a chave pública", ex)
                return false
            } catch (ex: UnsupportedEncodingException) {
                Log.w("SignatureVerifier", "Falha ao carregar a chave pública", ex)
                return false
            } catch (ex: IllegalArgumentException) {
                Log.w("SignatureVerifier", "Falha ao carregar a chave pública", ex)
                return false
            }

            try {
                update(body)

                // Verifica a assinatura do QRCode
                return verify(signature)

            } catch (ex: SignatureException) {
                Log.w("SignatureVerifier", "Falha ao checar a assinatura do QRCode", ex)
                return false
            }
        }
    }

    /**
     * Checa a assinatura utilizando RSA
     */
    private fun verifyRsa(body: ByteArray, signature: ByteArray, key: ByteArray): Boolean {
        // Carrega o algoritmo para o RSA
        val verifier: Signature
        try {
            verifier = Signature.getInstance("SHA256withRSA")
        } catch (ex: NoSuchAlgorithmException) {
            Log.w("SignatureVerifier", "Falha ao carregar o verificador de assinatura", ex)
            return false
        }

        try {
            // Importa a chave pública utilizando X.509
            val publicKey = parsePublicKey(key) ?: throw InvalidKeyException("Chave pública não foi encontrada")
            verifier.initVerify(publicKey)
        } catch (ex: InvalidKeyException) {
            Log.w("SignatureVerifier", "Falha ao carregar a chave pública", ex)
            return false
        } catch (ex: NoSuchAlgorithmException) {
            Log.w("SignatureVerifier", "Falha ao carregar a chave pública", ex)
            return false
        } catch (ex: InvalidKeySpecException) {
            Log.w("SignatureVerifier", "Falha ao carregar a chave pública", ex)
            return false
        } catch (ex: UnsupportedEncodingException) {
            Log.w("SignatureVerifier", "Falha ao carregar a chave pública", ex)
            return false
        } catch (ex: IllegalArgumentException) {
            Log.w("SignatureVerifier", "Falha ao carregar a chave pública", ex)
            return false
        }

        return try {
            verifier.update(body)

            // Verifica a assinatura do QRCode
            verifier.verify(signature)

        } catch (ex: SignatureException) {
            Log.w("SignatureVerifier", "Falha ao checar a assinatura do QRCode", ex)
            false
        }
    }

    /**
     * Checa a assinatura do QRCode
     */
    fun verify(data: ByteArray, signature: ByteArray, base64PublicKey: String): Boolean {
        // Must run before either path, because parsePublicKey and verifyEcdsa look up the provider
        // by name.
        installBouncyCastle()

        // The decode is outside any catch below, so a malformed Base64 string propagates as an
        // exception rather than returning false.
        val key = Base64.decode(base64PublicKey, Base64.DEFAULT)

        return when {
            // The algorithm is chosen by size. ECDSA is used only when both the key and the
            // signature are under 256 bytes. Anything else goes to RSA, whose 2048-bit signatures
            // are exactly 256 bytes.
            key.size < 256 && signature.size < 256 -> verifyEcdsa(data, signature, key)
            else -> verifyRsa(data, signature, key)
        }
    }
}
