// Stand-in for the Google Play store behind the Play Billing stand-in: its catalogue, the user's purchases and
// whether a launched purchase flow is paid. Unpaid (USER_CANCELED) unless a test's own call to pay() says so.
package com.android.billingclient.api

import java.util.UUID
import org.json.JSONObject

object PlayStore {
    val catalogue = mutableListOf<ProductDetails>()
    private val purchases = mutableListOf<Purchase>()
    internal val listeners = mutableListOf<PurchasesUpdatedListener>()
    internal var paidState: Int? = null
    var lastOfferToken: String? = null
        internal set

    /** A subscription gets an intro offer at half price, then its base plan. */
    fun addProduct(id: String, type: String, name: String, priceMicros: Long) {
        catalogue += if (type == BillingClient.ProductType.SUBS) {
            ProductDetails(id, type, name, null, listOf(offer("$id-intro", priceMicros / 2), offer(null, priceMicros)))
        } else {
            ProductDetails(id, type, name, ProductDetails.OneTimePurchaseOfferDetails(priceMicros), null)
        }
    }

    fun pay(state: Int = Purchase.PurchaseState.PURCHASED) {
        paidState = state
    }

    /** Records a purchase of the product, as a paid flow does, and returns it. */
    fun own(productId: String, state: Int = Purchase.PurchaseState.PURCHASED): Purchase {
        val json = JSONObject()
            .put("orderId", "GPA.${UUID.randomUUID()}")
            .put("productId", productId)
            .put("purchaseToken", UUID.randomUUID().toString())
            .put("purchaseState", state)
            .put("acknowledged", false)
        return Purchase(json.toString(), UUID.randomUUID().toString()).also { purchases += it }
    }

    /** Tells every client of a purchase update that comes outside a purchase flow. */
    fun update(purchase: Purchase) = listeners.forEach { it.onPurchasesUpdated(billingResult(BillingClient.BillingResponseCode.OK), listOf(purchase)) }

    fun reset() {
        catalogue.clear()
        purchases.clear()
        listeners.clear()
        paidState = null
        lastOfferToken = null
    }

    internal fun owned(type: String) =
        purchases.filter { purchase -> catalogue.any { it.productId in purchase.products && it.productType == type } }

    internal fun acknowledge(token: String): BillingResult {
        val index = purchases.indexOfFirst { it.purchaseToken == token }
        if (index < 0) return billingResult(BillingClient.BillingResponseCode.ITEM_NOT_OWNED)
        val purchase = purchases[index]
        purchases[index] = Purchase(JSONObject(purchase.originalJson).put("acknowledged", true).toString(), purchase.signature)
        return billingResult(BillingClient.BillingResponseCode.OK)
    }

    internal fun consume(token: String) = billingResult(
        if (purchases.removeIf { it.purchaseToken == token }) BillingClient.BillingResponseCode.OK
        else BillingClient.BillingResponseCode.ITEM_NOT_OWNED,
    )

    private fun offer(offerId: String?, priceMicros: Long) = ProductDetails.SubscriptionOfferDetails(
        offerId,
        UUID.randomUUID().toString(),
        ProductDetails.PricingPhases(listOf(ProductDetails.PricingPhase(priceMicros))),
    )
}
