/*
 * Product types and the mapping from Play ProductDetails to StoreProduct. PurchaseMode decides the
 * Play kind, and ProductMapper turns details into a product priced in currency units, or into a
 * SubscriptionProduct that carries every offer.
 */
package pellevan.saykit.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails

enum class Store { Google }

/**
 * type is the Play Billing product type of the kind.
 */
enum class ProductKind(val type: String) {
    InApp(BillingClient.ProductType.INAPP),
    Subscription(BillingClient.ProductType.SUBS),
}

enum class PurchaseMode {
    Consumable,
    NonConsumable,
    Subscription;

    /**
     * Consumable and NonConsumable are both in-app products on Play.
     */
    fun kind() = if (this == Subscription) ProductKind.Subscription else ProductKind.InApp
}

data class PurchaseParams(val productId: String, val mode: PurchaseMode) {
    val id: String get() = productId
}

open class StoreProduct(
    val id: String,
    private val details: ProductDetails,
    val mode: PurchaseMode,
    val price: Float,
) {
    fun details() = details
}

class SubscriptionProduct(
    id: String,
    details: ProductDetails,
    mode: PurchaseMode,
    price: Float,
    val offers: List<Offer>,
) : StoreProduct(id, details, mode, price)

/**
 * isBasePlan is true for the offer that has no offer id.
 */
data class Offer(val token: String, val isBasePlan: Boolean)

typealias Product = StoreProduct

object ProductMapper {
    /**
     * Null when the details do not fit the kind: no one-time offer for in-app, no offers for a subscription.
     */
    fun map(details: ProductDetails, mode: PurchaseMode, kind: ProductKind): StoreProduct? = when (kind) {
        ProductKind.InApp -> details.oneTimePurchaseOfferDetails?.let {
            // Prices come in micros: 990000 micros becomes 0.99.
            StoreProduct(details.productId, details, mode, it.priceAmountMicros / MICROS)
        }
        ProductKind.Subscription -> details.subscriptionOfferDetails?.takeIf { it.isNotEmpty() }?.let { offers ->
            val basePlan = offers.firstOrNull { it.offerId == null } ?: offers.first()
            SubscriptionProduct(
                details.productId,
                details,
                mode,
                basePlan.pricingPhases.pricingPhaseList.last().priceAmountMicros / MICROS,
                offers.map { Offer(it.offerToken, it.offerId == null) },
            )
        }
    }

    private const val MICROS = 1_000_000f
}
