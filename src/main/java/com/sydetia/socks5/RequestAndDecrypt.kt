package com.sydetia.socks5

import com.sydetia.security.Crypto

suspend fun requestAndDecrypt(url: String) {
    val response = Utils.requestUrlX(url)
    Crypto.decryptAes(response)
}
