/*
 * Connects the Play client, queries product details, lists owned purchases and confirms them,
 * using the Play client and purchase store that context supplies. Every call that reaches Play
 * first awaits ensureReady, so a connection that failed earlier is tried again on the next call.
 * ownedPurchases is the shared core of the three listing calls and of ReconfirmationHelper: its
 * select lambda picks which paid purchases count, and record decides whether purchases without a
 * store row get written. Failures go through fail, which logs, reports to the purchase tracker and
 * wraps the error in a BillingResult.
 */
package pellevan.saykit.billing

import com.android.billingclient.api.BillingClient.BillingResponseCode.OK
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** What ensureReady waits for: a connected Play client. */
data object BillingReady

/**
 * Keeps no Play state of its own beyond the connection flag; services such as the Play client and
 * the purchase store are looked up through context on each call.
 */
class BillingController(val context: ServiceLocator) {
    /**
     * When true at start(), a connection attempt is launched on the library scope instead of
     * waiting for the first operation.
     */
    var ready = false
    /**
     * Called whenever Play reports purchase updates that no purchase flow is waiting for; start()
     * wires it to the Play client.
     */
    var onPurchasesUpdated: () -> Unit = {}
    /**
     * Guards connected, so concurrent callers of ensureReady run connect one at a time and each
     * later caller sees the earlier outcome.
     */
    private val connection = Mutex()
    /**
     * True only after a connect answered OK; a failed connect leaves it false, so the next
     * ensureReady tries again.
     */
    private var connected = false

    fun start() {
        // The lambda reads onPurchasesUpdated only when it fires, so assigning the callback after
        // start() still takes effect.
        context.billingClient().onUpdate = { onPurchasesUpdated() }
        if (ready) context.scope().launch { ensureReady(BillingReady) }
    }

    /**
     * Once a connect has succeeded, later calls return without touching Play; the state argument
     * only shows up in the log line.
     */
    suspend fun ensureReady(state: BillingReady) = connection.withLock {
        if (!connected) {
            val result = context.billingClient().connect()
            connected = result.responseCode == OK
            Log.log(context.logger, TAG, "ensureReady", "$state: code=${result.responseCode} ${result.debugMessage}")
        }
    }

    suspend fun fetchProducts(products: List<PurchaseParams>): BillingResult {
        ensureReady(BillingReady)
        val found = mutableListOf<StoreProduct>()
        // One product-details query per kind: for example, two consumables and one subscription
        // give an InApp query with two ids and a Subscription query with one.
        for ((kind, params) in products.groupBy { it.mode.kind() }) {
            val query = context.billingClient().queryProductDetails(params.map { it.productId }, kind)
            // A failed query for either kind discards products already found for the other kind
            // and returns the error.
            if (query.billingResult.responseCode != OK) {
                return fail(BillingErrors.from(query.billingResult, "fetchProducts"), "fetchProducts", "fetchProducts")
            }
            // Returned details are matched back to the requested params to get their mode; ids
            // Play does not know and details ProductMapper rejects are left out without an error.
            query.productDetailsList.orEmpty().mapNotNullTo(found) { details ->
                params.firstOrNull { it.productId == details.productId }?.let { ProductMapper.map(details, it.mode, kind) }
            }
        }
        return BillingResult(found)
    }

    suspend fun purchase(params: PurchaseParams, offerRequest: OfferRequest, accountInfo: AccountInfo): PurchaseResult =
        PurchaseFlow(this, params, offerRequest, accountInfo).run()

    /**
     * Owned paid purchases that have no store row, or whose row is not yet confirmed; nothing is
     * written to the store.
     */
    suspend fun getNonConfirmedProducts() = ownedPurchases(record = false) { _, stored -> stored?.confirmed != true }

    /**
     * Owned paid purchases whose store row is marked confirmed.
     */
    suspend fun getConfirmedProducts() = ownedPurchases(record = false) { _, stored -> stored?.confirmed == true }

    /**
     * Every owned paid purchase, with any that have no store row written to the store.
     */
    suspend fun restorePurchases() = ownedPurchases(record = true) { _, _ -> true }

    /**
     * Consumables are consumed on Play; other purchases stay acknowledged. Either way the record is marked confirmed.
     */
    suspend fun confirmPurchase(purchaseId: String, orderId: String, mode: PurchaseMode, token: String): BillingResult {
        ensureReady(BillingReady)
        val store = context.storeProvider()
        // The token must already have a store row; otherwise nothing is sent to Play and the call
        // fails.
        store.findPurchaseByToken(token)
            ?: return fail(BillingError("Unknown purchase $purchaseId order=$orderId"), "confirmPurchase", "confirmPurchase")
        if (mode == PurchaseMode.Consumable) {
            val consumed = context.billingClient().consume(token)
            // A failed consume returns before the row is marked, so the purchase is still listed
            // by getNonConfirmedProducts.
            if (consumed.responseCode != OK) {
                return fail(BillingErrors.from(consumed, "consume $purchaseId"), "confirmPurchase", "confirmPurchase")
            }
        } else {
            // acknowledgePurchase skips Play when the row is already acknowledged; it returns no
            // outcome, so confirmation goes on either way.
            store.acknowledgePurchase(token)
        }
        store.confirmPurchase(token)
        return BillingResult(true)
    }

    /**
     * The paid purchases Play says the user owns that select takes; with record, those without a row are stored.
     */
    internal suspend fun ownedPurchases(record: Boolean, select: (Purchase, StoredPurchase?) -> Boolean): ProductsResult {
        ensureReady(BillingReady)
        val store = context.storeProvider()
        val confirmations = mutableListOf<PurchaseConfirmation>()
        // Kinds are queried in enum order, InApp then Subscription; a failure in either returns
        // the error and drops the confirmations gathered so far.
        for (kind in ProductKind.entries) {
            val owned = context.billingClient().queryPurchases(kind)
            if (owned.billingResult.responseCode != OK) return failedProducts(owned.billingResult)
            // Only PURCHASED purchases reach select, so pending purchases are never listed or
            // recorded.
            val purchases = owned.purchasesList.map { it to store.findPurchaseByToken(it.purchaseToken) }
                .filter { (purchase, stored) -> purchase.purchaseState == Purchase.PurchaseState.PURCHASED && select(purchase, stored) }
            // Skipping here avoids a details query with an empty product list.
            if (purchases.isEmpty()) continue
            val query = context.billingClient().queryProductDetails(purchases.flatMap { it.first.products }.distinct(), kind)
            if (query.billingResult.responseCode != OK) return failedProducts(query.billingResult)
            for ((purchase, stored) in purchases) {
                // A purchase can hold several products; the first details entry matching any of
                // them is used, and a purchase with no matching details is skipped.
                val details = query.productDetailsList?.firstOrNull { it.productId in purchase.products } ?: continue
                // With no row, or a row without a mode, the mode is Subscription for the
                // subscription kind and NonConsumable otherwise, so an unrecorded consumable is
                // listed as NonConsumable.
                val mode = stored?.mode
                    ?: if (kind == ProductKind.Subscription) PurchaseMode.Subscription else PurchaseMode.NonConsumable
                val product = ProductMapper.map(details, mode, kind) ?: continue
                // mapProduct runs first because restorePurchase reads the mapped mode when it
                // inserts a new row; the current time is passed as the duration.
                if (record && stored == null) {
                    store.mapProduct(product)
                    store.restorePurchase(product.id, context.currentDuration.value, purchase.purchaseToken)
                }
                confirmations += PurchaseConfirmation(
                    id = product.id,
                    mode = mode,
                    productId = details.productId,
                    productName = details.name,
                    purchaseToken = purchase.purchaseToken,
                    transactionId = purchase.orderId,
                    signature = purchase.signature,
                )
            }
        }
        return ProductsResult(confirmations, null)
    }

    /**
     * Routes the Play error through fail so it is logged and tracked, then unwraps the
     * BillingError for ProductsResult.
     */
    private fun failedProducts(result: com.android.billingclient.api.BillingResult) =
        ProductsResult(null, fail(BillingErrors.from(result, "owned purchases"), "products", "products").error())

    /**
     * Logs under block, reports the failure with operation to the purchase tracker, and returns
     * the error as the result value.
     */
    fun fail(error: BillingError, operation: String, block: String): PurchaseResult {
        Log.log(context.logger, TAG, block, "error=$error operation=$operation")
        context.purchaseTracker().trackFailure(error, operation)
        return PurchaseResult(error)
    }

    /**
     * Null when verification is off; VerifiedResult when the server gave no verdict.
     */
    suspend fun verifyPurchase(purchase: Purchase, product: StoreProduct): PurchaseValidation? {
        if (!context.verificationConfig.enabled) return null
        val result = context.validator.validateInternalPurchase(
            product.price,
            product.id,
            purchase.orderId,
            context.appContext().packageName,
            purchase.signature,
            purchase.originalJson,
        )
        // Error and Unverified both count as no verdict; a Verified response whose isSuccess is
        // false is the only case that gives InvalidResult.
        return when {
            result !is VerificationResult.Verified -> VerifiedResult
            result.parsedResponse.isSuccess -> ValidResult
            else -> InvalidResult
        }
    }

    private companion object {
        const val TAG = "GoogleBilling"
    }
}
