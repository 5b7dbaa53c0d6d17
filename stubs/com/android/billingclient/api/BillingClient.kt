// Stand-in for Google Play Billing (billing and billing-ktx), which no registry here serves: only the members
// this library calls, in Play's shape. The store behind it is PlayStore.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    /**
     * Holds only five of Play's response codes; others such as SERVICE_UNAVAILABLE and ERROR are
     * absent.
     */
    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val DEVELOPER_ERROR = 5
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    class Builder {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        /**
         * Does nothing here, while in Play Billing build() throws unless pending purchases have
         * been enabled.
         */
        fun enablePendingPurchases() = this
        fun build() = BillingClient(checkNotNull(listener)).also { PlayStore.listeners += it.listener }
    }

    /**
     * Reports OK synchronously and never disconnects, whereas Play connects to its service
     * asynchronously.
     */
    fun startConnection(listener: BillingClientStateListener) = listener.onBillingSetupFinished(billingResult(BillingResponseCode.OK))

    /** Answers at once through the listener: USER_CANCELED, or the purchase when PlayStore is set to pay. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        // The Activity goes unused here, whereas Play opens its purchase screen on it.
        val product = params.productDetailsParamsList.single()
        PlayStore.lastOfferToken = product.offerToken
        val purchase = PlayStore.paidState?.let { PlayStore.own(product.productDetails.productId, it) }
        if (purchase == null) {
            listener.onPurchasesUpdated(billingResult(BillingResponseCode.USER_CANCELED, "Unpaid"), null)
        } else {
            listener.onPurchasesUpdated(billingResult(BillingResponseCode.OK), listOf(purchase))
        }
        return billingResult(BillingResponseCode.OK)
    }

    companion object { fun newBuilder(context: Context) = Builder() }
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

class BillingResult private constructor(val responseCode: Int, val debugMessage: String) {
    class Builder {
        private var responseCode = BillingClient.BillingResponseCode.OK
        private var debugMessage = ""
        fun setResponseCode(responseCode: Int) = apply { this.responseCode = responseCode }
        fun setDebugMessage(debugMessage: String) = apply { this.debugMessage = debugMessage }
        fun build() = BillingResult(responseCode, debugMessage)
    }
    companion object { fun newBuilder() = Builder() }
}

internal fun billingResult(code: Int, message: String = "") =
    BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build()

data class ProductDetailsResult(val billingResult: BillingResult, val productDetailsList: List<ProductDetails>?)

data class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)

data class ConsumeResult(val billingResult: BillingResult, val purchaseToken: String?)

suspend fun BillingClient.queryProductDetails(params: QueryProductDetailsParams) = ProductDetailsResult(
    billingResult(BillingClient.BillingResponseCode.OK),
    PlayStore.catalogue.filter { details ->
        params.productList.any { it.productId == details.productId && it.productType == details.productType }
    },
)

suspend fun BillingClient.queryPurchasesAsync(params: QueryPurchasesParams) =
    PurchasesResult(billingResult(BillingClient.BillingResponseCode.OK), PlayStore.owned(params.productType))

suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams) = PlayStore.acknowledge(params.purchaseToken)

suspend fun BillingClient.consumePurchase(params: ConsumeParams) =
    ConsumeResult(PlayStore.consume(params.purchaseToken), params.purchaseToken)
