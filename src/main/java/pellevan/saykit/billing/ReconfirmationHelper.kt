package pellevan.saykit.billing

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Finishes paid purchases left unacknowledged (an interrupted flow, a pending purchase paid since) and emits them.
 */
class ReconfirmationHelper(private val context: ServiceLocator) {
    private val emitted = MutableSharedFlow<PurchaseConfirmation>()
    val confirmations: SharedFlow<PurchaseConfirmation> = emitted

    fun init() {
        context.scope().launch {
            val owned = context.billingController().ownedPurchases(record = true) { purchase, _ -> !purchase.isAcknowledged }
            for (confirmation in owned.value.orEmpty()) {
                context.storeProvider().acknowledgePurchase(confirmation.purchaseToken ?: continue)
                // The collector is launched before init() but may not be subscribed yet.
                emitted.subscriptionCount.first { it > 0 }
                emitted.emit(confirmation)
            }
        }
    }
}
