/*
 * A CONNECT record is assembled from the saved order id, Utils.getParams, the selected hostname
 * and endpoint, and proto. It is encrypted with Crypto.encryptAes and sent through
 * Utils.requestUrlX, and the reply text decides what happens next. An empty reply, or any reply
 * other than the ones checked below, changes nothing.
 */
package com.sydetia.socks5

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.sydetia.security.Crypto
import com.sydetia.socks5.ui.ext.LocalDialogData
import com.sydetia.socks5.ui.ext.LocalDialogType
import kotlinx.coroutines.delay

/**
 * Sending VPN connection log to the server
 */
internal suspend fun ScreenDashboardViewModel.sendConnectLog(
    context: Context,
    proto: String
) {
    val oid = Utils.loadPrefs(context, "DATA-ORDERID")
    var str =
        "magicnum=" + 6 + "&" + Utils.getParams(context) + "&note=CONNECT" + "&orderid=" + oid + "&vpnhostname=" + selectHostname + "&vpnipaddr=" + selectEndpoint + "&vpnproto=" + proto
    // Each '+' in the ciphertext becomes the literal "CRYPTO", so the sent string contains no '+'.
    str = Crypto.encryptAes(str).replace("+", "CRYPTO")
    val res = Utils.requestUrlX(str)
    if (res.isNotEmpty()) {
        // This is a contains check, not a prefix check, and it runs before the exact matches.
        // Every "MESSAGE-" occurrence is stripped from the dialog text.
        if (res.contains("MESSAGE-")) {
            localDialogData = LocalDialogData(
                title = "Message",
                message = res.replace("MESSAGE-", ""),
                negativeText = "Understood",
                type = LocalDialogType.CONFIRM,
                onNegativeClick = {}
            )
        } else if (res == "FALSE" || res == "INVALID" || res == "UPDATE") {
            // The VPN is stopped before any of these three replies is handled further.
            requestStopVpn(context)
            delay(1000) // Wait a moment after shutting down completely
            if (res == "UPDATE") {
                localDialogData = LocalDialogData(
                    title = "New version avaiable",
                    message = "Please update to the latest version to connect to the VPN. Try closing and reopening Google Play or using Google Play's update check feature to find the latest version and upgrade.",
                    negativeText = "Cancel",
                    type = LocalDialogType.CONFIRM,
                    onNegativeClick = {},
                    positiveText = "Check",
                    onPositiveClick = { _ ->
                        val browserIntent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=${context.packageName}")
                        )
                        context.startActivity(browserIntent)
                    }
                )
            } else if (Utils.handleAuthFailure(context, res)) {
                // The app closes only when handleAuthFailure returns true. Otherwise the VPN stays
                // stopped and no dialog is shown.
                finishAffinity(1000)
            }
        }
    }
}
