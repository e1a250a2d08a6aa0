/*
 * Reports a completed in-app purchase to the server and, only when the server replies "TRUE",
 * consumes the purchase through the view model's billing client. After a successful consume, it
 * stores the order id and the "DATA-ZEROADS" flag in preferences and shows a confirmation dialog.
 * The request is a query string carrying the order's JSON, SKU, token, id, days and state,
 * AES-encrypted with each "+" replaced by "CRYPTO". Pressing the dialog's button sets
 * finishAffinity on the view model one second later.
 */
package com.sydetia.socks5

import android.content.Context
import androidx.lifecycle.viewModelScope
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.sydetia.security.Crypto
import com.sydetia.socks5.ui.ext.LocalDialogData
import com.sydetia.socks5.ui.ext.LocalDialogType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun handlePurchased(context: Context, orderState: String, purchaseJson: String, orderSku: String, orderToken: String, orderId: String, days: Int, purchase: Purchase, viewmodel: ScreenDashboardViewModel) {
    viewmodel.viewModelScope.launch {
        val url = "magicnum=2&"+Utils.getParams(context)+"&note=IAP-$orderState&orderjson=$purchaseJson&ordersku=$orderSku&ordertoken=$orderToken&orderid=$orderId&orderdays=$days&orderstate=$orderState"
        // The reply is awaited before any billing call, so a purchase is never consumed unless the
        // server has accepted it.
        val requestUrlX = withContext(Dispatchers.Main) {
            Utils.requestUrlX(Crypto.encryptAes(url).replace("+","CRYPTO"))
        }
        // An empty reply ends the coroutine silently: no consume and no toast. Only a non-empty
        // reply other than "TRUE" shows the toast.
        if (requestUrlX.isNotEmpty()) {
            if (requestUrlX == "TRUE") {
                // With a null billingClient the safe call skips consumption, and nothing is saved
                // or shown.
                viewmodel.billingClient?.consumeAsync(
                    ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                ) { billingResult: BillingResult, purchaseToken: String? ->
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        viewmodel.orderId = "$orderId"
                        Utils.savePrefs(context,"DATA-ORDERID",viewmodel.orderId)
                        Utils.savePrefs(context,"DATA-ZEROADS","1");
                        viewmodel.localDialogData = LocalDialogData(title = "$orderId",
                            message = "Congratulations on your successful payment! Thank you for your support. The GPA... shown above is the transaction id, valid for $days days zero ads. Please reopen the app to experience this feature. Don't hesitate to contact us for assistance.",
                            negativeText = "Understood",
                            onNegativeClick = {
                                viewmodel.viewModelScope.launch {
                                    delay(1000)
                                    viewmodel.finishAffinity = true
                                }
                             },
                            type = LocalDialogType.CONFIRM)
                    }
                }
            }else{
                viewmodel.showDialogToast("Invalid data!");
            }
        }
    }
}
