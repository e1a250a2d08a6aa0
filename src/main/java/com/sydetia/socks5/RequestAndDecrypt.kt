/*
 * Fetches the URL via Utils.requestUrlX and returns the AES-decrypted response.
 */
package com.sydetia.socks5

import com.sydetia.security.Crypto

suspend fun requestAndDecrypt(url: String): String {
    val response = Utils.requestUrlX(url)
    return Crypto.decryptAes(response)
}
