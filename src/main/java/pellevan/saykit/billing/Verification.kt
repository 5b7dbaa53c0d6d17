/*
 * Types for server-side purchase validation and the outcome BillingController derives from it.
 * PurchaseVerifier validates nothing itself: when verification is enabled it only records an
 * sk_purchase analytics event with the purchase and account details.
 */
package pellevan.saykit.billing

import com.android.billingclient.api.Purchase

sealed interface VerificationResult {
    object Error : VerificationResult
    data class Unverified(val body: String?) : VerificationResult
    /**
     * Carries both the parsed verdict and the raw response text.
     */
    data class Verified(val parsedResponse: BillingValidationResponse, val rawResponse: String) : VerificationResult
}

data class BillingValidationRequest(
    val sandbox: Boolean,
    val status: Int,
    val price: Float,
    val productId: String,
    val transactionId: String,
    val payload: Payload,
) {
    data class Payload(val type: String, val data: Data) {
        data class Data(val packageName: String?, val signature: String, val signature2: String?, val data: String)
    }
}

data class BillingValidationResponse(val isSuccess: Boolean)

/**
 * What the controller makes of a server validation: VerifiedResult when the server gave no verdict.
 */
sealed interface PurchaseValidation
object VerifiedResult : PurchaseValidation
object InvalidResult : PurchaseValidation
object ValidResult : PurchaseValidation

/**
 * enabled defaults to true and can be changed at run time; BillingController.verifyPurchase and
 * PurchaseVerifier both return early when it is false.
 */
class VerificationConfig(val analytics: Analytics, var enabled: Boolean = true)

object PurchaseVerifier {
    fun verify(
        config: VerificationConfig,
        product: StoreProduct,
        purchase: Purchase,
        pricePoint: String?,
        packId: String?,
        promoId: String?,
    ) {
        if (!config.enabled) return
        config.analytics.track(
            "sk_purchase",
            details = "product=${product.id} price=${product.price} order=${purchase.orderId} " +
                "pricePoint=$pricePoint packId=$packId promoId=$promoId",
        )
    }
}
