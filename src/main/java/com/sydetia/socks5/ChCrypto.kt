/*
 * Exposes aesEncrypt and aesDecrypt as static methods that pass their arguments unchanged to
 * Utils.encrypt and Utils.decrypt.
 */
package com.sydetia.socks5

import kotlin.jvm.JvmStatic

object ChCrypto {
    @JvmStatic
    fun aesEncrypt(v: String, secretKey: String): String {
        return Utils.encrypt(v, secretKey)
    }

    @JvmStatic
    fun aesDecrypt(v: String, secretKey: String): String {
        return Utils.decrypt(v, secretKey)
    }
}
