// Stand-in for Google Play Billing (com.android.billingclient.api): it connects, lists the four
// one-time products zeroads30/90/180/365 and answers unpaid: a purchase flow records its product
// and ends with USER_CANCELED and no purchases. Only a test's own call
// to deliverTestPurchase hands a purchase to the listener; queryPurchasesAsync finds those not
// consumed yet, as Play does. Callbacks come on the main looper.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.util.UUID

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_NOT_OWNED = 8
    }

    object ProductType { const val INAPP = "inapp" }

    var isReady = false
        private set
    private val main = Handler(Looper.getMainLooper())
    // Test purchases not consumed yet, by token.
    private val owned = mutableMapOf<String, Purchase>()

    private fun result(code: Int = BillingResponseCode.OK) =
        BillingResult(if (isReady) code else BillingResponseCode.SERVICE_DISCONNECTED)

    fun startConnection(listener: BillingClientStateListener) {
        // Setup always succeeds here, and onBillingServiceDisconnected is never called; Play can
        // report a failed setup and calls that method when the connection to the billing service
        // drops.
        main.post { isReady = true; listener.onBillingSetupFinished(result()) }
    }

    fun endConnection() { isReady = false }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        // The product type in params is ignored, so every unconsumed test purchase comes back,
        // where Play returns only purchases of the requested type.
        main.post { listener.onQueryPurchasesResponse(result(), owned.values.toList()) }
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val found = params.productList.filter { it.productType == ProductType.INAPP && it.productId in PRODUCTS }
        main.post { listener.onProductDetailsResponse(result(), QueryProductDetailsResult(found.map { ProductDetails(it.productId) })) }
    }

    /** The product of the last purchase flow, for tests to read. */
    var launchedProduct: String? = null

    /** The flow opens (OK) and the user cancels it. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val opened = result()
        if (opened.responseCode == BillingResponseCode.OK) {
            launchedProduct = params.productDetailsParamsList.first().productDetails.productId
            main.post { listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null) }
        }
        return opened
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        val code = if (isReady && owned.remove(params.purchaseToken) != null) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED
        main.post { listener.onConsumeResponse(result(code), params.purchaseToken) }
    }

    /**
     * For tests only (the app never calls it): reports OK with one purchase of productId in state
     * (a Purchase.PurchaseState value) to the listener at once, as Play does after a payment.
     */
    fun deliverTestPurchase(state: Int, productId: String) {
        val token = UUID.randomUUID().toString()
        val json = JSONObject().put("orderId", "GPA.TEST-" + token.take(8)).put("productId", productId)
            .put("purchaseState", state).put("purchaseToken", token)
        val purchase = Purchase(json.toString()).also { owned[token] = it }
        listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(purchase))
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        private var pending: PendingPurchasesParams? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases(params: PendingPurchasesParams) = apply { pending = params }
        fun build(): BillingClient {
            require(pending?.oneTimeProducts == true) { "Pending purchases for one-time products must be supported." }
            return BillingClient(checkNotNull(listener) { "Please provide a valid listener for purchases updates." })
        }
    }

    companion object {
        /**
         * This list is fixed, whereas Play answers from the products set up for the app in the
         * Play Console.
         */
        private val PRODUCTS = listOf("zeroads30", "zeroads90", "zeroads180", "zeroads365")
        fun newBuilder(context: Context) = Builder()
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener { fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) }
fun interface PurchasesResponseListener { fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>) }
fun interface ProductDetailsResponseListener { fun onProductDetailsResponse(billingResult: BillingResult, result: QueryProductDetailsResult) }
fun interface ConsumeResponseListener { fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String?) }

/**
 * Holds only the response code; Play's BillingResult also carries a debug message.
 */
class BillingResult internal constructor(val responseCode: Int)

/** The stand-in's purchase JSON holds the Purchase.PurchaseState value itself. */
class Purchase internal constructor(val originalJson: String) {
    /**
     * No signature is kept: Play's Purchase is built from the purchase JSON and a signature, and
     * it also reports whether it is acknowledged.
     */
    private val json = JSONObject(originalJson)
    val orderId: String = json.optString("orderId")
    val purchaseToken: String = json.optString("purchaseToken")
    val purchaseState = json.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE)
    val products = listOf(json.optString("productId"))

    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }
}

/**
 * Holds only the product id; Play's ProductDetails also gives the name, title, description and the
 * one-time purchase offer with its price.
 */
class ProductDetails internal constructor(val productId: String)

class QueryProductDetailsResult internal constructor(val productDetailsList: List<ProductDetails>)

class PendingPurchasesParams private constructor(val oneTimeProducts: Boolean) {
    class Builder internal constructor() {
        private var oneTimeProducts = false
        fun enableOneTimeProducts() = apply { oneTimeProducts = true }
        fun build() = PendingPurchasesParams(oneTimeProducts)
    }
    companion object { fun newBuilder() = Builder() }
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder internal constructor() {
        private var productType = ""
        fun setProductType(productType: String) = apply { this.productType = productType }
        fun build() = QueryPurchasesParams(productType)
    }
    companion object { fun newBuilder() = Builder() }
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Builder internal constructor() {
        private var productList = emptyList<Product>()
        fun setProductList(productList: List<Product>) = apply { this.productList = productList }
        fun build() = QueryProductDetailsParams(productList)
    }

    class Product private constructor(val productId: String, val productType: String) {
        class Builder internal constructor() {
            private var productId = ""
            private var productType = ""
            fun setProductId(productId: String) = apply { this.productId = productId }
            fun setProductType(productType: String) = apply { this.productType = productType }
            fun build() = Product(productId, productType)
        }
        companion object { fun newBuilder() = Builder() }
    }

    companion object { fun newBuilder() = Builder() }
}

class BillingFlowParams private constructor(val productDetailsParamsList: List<ProductDetailsParams>) {
    class Builder internal constructor() {
        private var list = emptyList<ProductDetailsParams>()
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { this.list = list }
        fun build() = BillingFlowParams(list)
    }

    class ProductDetailsParams private constructor(val productDetails: ProductDetails) {
        class Builder internal constructor() {
            private var productDetails: ProductDetails? = null
            fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }
            fun build() = ProductDetailsParams(checkNotNull(productDetails) { "ProductDetails is required" })
        }
        companion object { fun newBuilder() = Builder() }
    }

    companion object { fun newBuilder() = Builder() }
}

class ConsumeParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var purchaseToken = ""
        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
        /**
         * Builds even when no token was set, where Play's ConsumeParams builder throws.
         */
        fun build() = ConsumeParams(purchaseToken)
    }
    companion object { fun newBuilder() = Builder() }
}
