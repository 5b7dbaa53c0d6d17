// Stand-in for Google Play Billing's Purchase and ProductDetails (see BillingClient.kt).
package com.android.billingclient.api

import org.json.JSONObject

/** A purchase as Play reports it: every field is read from originalJson. */
class Purchase(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)
    val orderId: String get() = json.getString("orderId")
    val purchaseToken: String get() = json.getString("purchaseToken")
    val products: List<String> get() = listOf(json.getString("productId"))
    val purchaseState: Int get() = json.getInt("purchaseState")
    val isAcknowledged: Boolean get() = json.optBoolean("acknowledged")

    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }
}

class ProductDetails(
    val productId: String,
    val productType: String,
    val name: String,
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?,
    val subscriptionOfferDetails: List<SubscriptionOfferDetails>?,
) {
    class OneTimePurchaseOfferDetails(val priceAmountMicros: Long)

    /** offerId is null for the base plan. */
    class SubscriptionOfferDetails(val offerId: String?, val offerToken: String, val pricingPhases: PricingPhases)

    class PricingPhases(val pricingPhaseList: List<PricingPhase>)

    class PricingPhase(val priceAmountMicros: Long)
}
