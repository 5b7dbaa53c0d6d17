/*
 * Immutable value record of one purchase request: product, duration, store and mode are required,
 * while the four trailing strings may be null.
 */
package pellevan.saykit.feature.purchase.data.db.model

import kotlin.time.Duration
import pellevan.saykit.billing.PurchaseMode
import pellevan.saykit.billing.Store

data class DbPurchaseRequest(
    val productId: String,
    val duration: Duration,
    val store: Store,
    val mode: PurchaseMode,
    val transactionId: String?,
    val pricePoint: String?,
    val packId: String?,
    val promoId: String?,
)
