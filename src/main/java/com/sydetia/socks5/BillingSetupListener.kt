/*
 * Two asynchronous requests are sent back to back on the view model's billingClient, and neither
 * waits for the other, so their callbacks may finish in either order. The first request checks
 * existing in-app purchases. The second fetches the product details for sku and hands them to
 * launchBillingFlow on activity. The listener does not create or close the client and only reads
 * it through viewModel. days and context are passed on to handlePurchased without being used here.
 */
package com.sydetia.socks5

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

/**
 * Once setup finishes, hands already-bought copies of sku to the view model's handlePurchased and
 * opens the purchase screen for sku.
 */
internal class BillingSetupListener(
    private val viewModel: ScreenDashboardViewModel,
    private val sku: String,
    private val context: Context,
    private val days: Int,
    private val activity: Activity
) : BillingClientStateListener {
    /**
     * Nothing happens unless setup reports OK. Any other response code returns silently, with no
     * retry and no message.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // The client is read again through viewModel here. If it has been cleared or is not
            // ready, neither query is sent.
            if (viewModel.billingClient == null || !viewModel.billingClient!!.isReady) {
                return
            }
            // Manage purchase status
            val queryPurchaseParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build()

            // A non-OK result in this callback is dropped, so a failed purchase query simply
            // grants nothing.
            viewModel.billingClient?.queryPurchasesAsync(queryPurchaseParams) { result, purchases ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    for (purchase in purchases) {
                        // A purchase can list several products, and it counts if any of them
                        // equals sku. Two matching purchases would call handlePurchased twice.
                        if (purchase.products.contains(sku)) {
                            // Purchases in any state other than PURCHASED, such as pending ones,
                            // are skipped.
                            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                                // The purchase has been completed
                                viewModel.handlePurchased(
                                    sku,
                                    viewModel,
                                    context,
                                    days,
                                    purchase
                                )
                            }
                        }
                    }
                }
            }

            // Query the product details and launch the purchase flow
            val queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                    .setProductList(
                        listOf(
                            QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(sku)
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build()
                        )
                    )
                    .build()

            viewModel.billingClient?.queryProductDetailsAsync(
                queryProductDetailsParams
            ) { result, productDetailsList ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK && productDetailsList.productDetailsList.isNotEmpty()) {
                    // Only the first entry is used. Because a single product id was requested,
                    // that entry is sku's details, and an empty list opens no purchase screen.
                    val productDetails = productDetailsList.productDetailsList[0]
                    val productDetailsParamsList = listOf(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .build()
                    )
                    val billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build()
                    // The BillingResult returned by launchBillingFlow is discarded.
                    viewModel.billingClient?.launchBillingFlow(activity, billingFlowParams)
                }
            }
        }
    }

    /**
     * A disconnect is ignored and no reconnect is attempted here.
     */
    override fun onBillingServiceDisconnected() {}
}
