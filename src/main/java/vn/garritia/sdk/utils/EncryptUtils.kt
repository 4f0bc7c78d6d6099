/*
 * Encrypts strings with an embedded RSA public key, using OAEP padding with SHA-256 and MGF1, and
 * returns Base64 text with no line breaks. On every encryptRSA call, the PEM text loses its
 * header, footer and whitespace, is Base64-decoded into X.509 encoded key bytes, and is turned
 * into a PublicKey before a new Cipher is set up. Only whoever holds the matching private key can
 * decrypt the result.
 */
package vn.garritia.sdk.utils

import android.util.Base64
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

object EncryptUtils {
    /**
     * trimIndent removes only the shared indentation, so line breaks stay in the string until the
     * key is parsed.
     */
    private val publicKeyStr: String =
        """
    -----BEGIN PUBLIC KEY-----
    MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjcczx1SImlm0N34pr5Zz
    JyPwQloHAM5l4lUjO9Bkwq/L7FWSQ/lZh/Wo9+NA3LR2OYuvvlkJWm3KA0fQuGu+
    NhXxq0tKrIkNpZqEqPaAOnq/d+mHixHpsTbYwV0gspqlFPpb4UAFBieqZ1KT/zJe
    7+s2eThe/+0+pox6ud+zrxPJqMMAhEprK/ELjsGHQqCnG80WK2ejsv6g4AljDGo0
    W96siGQun0+sWHrYSKFvCT3FedBKiTK3PxnOvu2QcTvaQfJLBxZYwpELQqMzMgOj
    rJR7VbDuLu9191I/OAqFD4rwBRuYBYB1muSBpocG+t082W7tqAhX6DMsRgwDZXJF
    jwIDAQAB
    -----END PUBLIC KEY-----"""
            .trimIndent()

    fun getPublicKeyStr(): String {
        return publicKeyStr
    }

    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    private fun getPublicKeyFromString(publicKeyStr: String): PublicKey {
        // Removing all whitespace is needed because the multi-line PEM text still holds newlines
        // between its Base64 lines.
        val cleanedKey = publicKeyStr
            .replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replace("\\s".toRegex(), "")

        val keyBytes: ByteArray = Base64.decode(cleanedKey, Base64.DEFAULT)
        val keySpec = X509EncodedKeySpec(keyBytes)
        val keyFactory: KeyFactory = KeyFactory.getInstance("RSA")
        return keyFactory.generatePublic(keySpec)
    }

    /**
     * Encrypt data using RSA with OAEP-SHA256 padding
     *
     * @param data Data to encrypt
     * @return Encrypted data (Base64 encoded)
     * @throws Exception If encryption fails
     */
    fun encryptRSA(data: String): String {
        // The key is parsed again on each call and is not cached.
        val publicKey = getPublicKeyFromString(publicKeyStr)

        // Use RSA/ECB/OAEPWithSHA-256AndMGF1Padding
        val cipher: Cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
        // A new Cipher is created and initialized on every call, so no Cipher instance is shared
        // between callers.
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)

        // Kotlin's toByteArray encodes as UTF-8. OAEP with SHA-256 limits the input to the modulus
        // length minus 66 bytes, for example 190 bytes with a 256-byte modulus; longer input makes
        // doFinal throw.
        val encryptedBytes: ByteArray = cipher.doFinal(data.toByteArray())
        // Use NO_WRAP flag so the output has no line breaks
        return Base64.encodeToString(encryptedBytes, Base64.NO_WRAP)
    }
}
