package com.sydetia.security

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The protocol's AES encoding: AES/CBC/PKCS5Padding with the SHA-256 of the key text, a random
 * 16-byte IV in front of the cipher text, all in standard Base64 without line breaks.
 */
object Crypto {
    /** The one key setting shared by the app and the backend stand-in. */
    var key: String = System.getProperty("socks5.crypto.key") ?: "socks5-local-key"

    private fun cipher(mode: Int, secret: String, iv: ByteArray) = Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
        init(mode, SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secret.toByteArray()), "AES"), IvParameterSpec(iv))
    }

    fun encryptAes(text: String, secret: String = key): String {
        val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
        return Base64.encodeToString(iv + cipher(Cipher.ENCRYPT_MODE, secret, iv).doFinal(text.toByteArray()), Base64.NO_WRAP)
    }

    /** Maps the transport's "CRYPTO" back to '+' first; "" when the text does not decrypt. */
    fun decryptAes(text: String, secret: String = key): String = try {
        val data = Base64.decode(text.replace("CRYPTO", "+"), Base64.NO_WRAP)
        String(cipher(Cipher.DECRYPT_MODE, secret, data.copyOfRange(0, 16)).doFinal(data, 16, data.size - 16))
    } catch (_: Exception) {
        ""
    }
}
