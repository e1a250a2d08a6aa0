/*
 * Publishes the given config, this device's IP addresses and the stored XTLS public key to the
 * server as one encrypted request.
 */
package com.sydetia.socks5

import android.content.Context
import com.sydetia.security.Crypto

suspend fun shareStart(configSuccessed: String, context: Context) {
    //获取IP地址
    val ipAddresses = Utils.getIpAddresses(true);
    //获取Xray RealityXTls 公钥PublicKey
    val publicKey = Utils.loadPrefs(context,"DATA-SHARE-XTLS-PUBLICKEY")
    val url = "magicnum=7&"+Utils.getParams(context)+"&note=PUBLISH&publish=${configSuccessed+"\u2022"+ipAddresses+"\u2022"+publicKey}"
    val urlEncrypted = Crypto.encryptAes(url).replace("+","CRYPTO")
    // The server's reply is discarded.
    Utils.requestUrlX(urlEncrypted);
}
