/*
 * Plain data passed between the purchase steps: the offer request, optional account attributes,
 * receipts, completed purchases and the confirmations listed from Play.
 */
package pellevan.saykit.billing

import org.json.JSONObject

data class OfferRequest(val offerToken: String?, val isShowAdaptiveBilling: Boolean)

class AccountInfo(
    private val pricePoint: String? = null,
    private val packId: String? = null,
    private val promoId: String? = null,
) {
    fun pricePoint() = pricePoint
    fun packId() = packId
    fun promoId() = promoId
}

data class ReceiptData(val productId: String, val orderId: String, val originalJson: String, val signature: String) {
    /**
     * Parses originalJson on every read; an absent or empty purchaseToken gives null, and
     * malformed JSON throws JSONException.
     */
    val token: String? get() = JSONObject(originalJson).optString("purchaseToken").ifEmpty { null }
}

data class PurchaseCompletion(val product: StoreProduct, val receipt: ReceiptData, val shouldSaveReceipt: Boolean)

data class PurchaseConfirmation(
    val id: String,
    val mode: PurchaseMode,
    val productId: String,
    val productName: String,
    val purchaseToken: String?,
    val transactionId: String,
    val signature: String,
)
