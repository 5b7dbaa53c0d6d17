// Stand-in for an external payment provider, a payment service that is not rebuilt here: it is not available and
// the user does not pay until a test's own call to set() says otherwise.
package standin.payments

import java.util.UUID
import org.json.JSONObject

object ExternalPaymentProvider {
    private var available = false
    private var paid = false

    fun set(available: Boolean, paid: Boolean) {
        this.available = available
        this.paid = paid
    }

    fun isAvailable() = available

    /** The receipt of a paid purchase, shaped as a validation request with payload type "external"; null when unpaid. */
    fun pay(productId: String, price: Float): String? {
        if (!paid) return null
        val data = JSONObject().put("signature", UUID.randomUUID().toString()).put("data", productId)
        return JSONObject()
            .put("sandbox", false)
            .put("status", 0)
            .put("price", price.toDouble())
            .put("productId", productId)
            .put("transactionId", UUID.randomUUID().toString())
            .put("payload", JSONObject().put("type", "external").put("data", data))
            .toString()
    }
}
