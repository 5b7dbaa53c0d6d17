/*
 * BillingManager routes product queries, purchases and confirmations to a billing controller and
 * an external purchase path, both taken from the delegated BillingServices. setEnabled(true, …)
 * must run first; until then every operation returns a ServiceDisabled error. Each controller call
 * runs on the context currently held in coroutineHolder().contextFlow, and its error, if any, is
 * then logged. Purchases try the external path first when it is available and fall back to the
 * store controller for a few error codes.
 */
package pellevan.saykit.billing

import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Through `by dependencies`, calls such as billingController(), logger() and scope() are forwarded
 * to the dependencies object.
 */
class BillingManager(
    dependencies: BillingDependencies,
): BillingApi, BillingServices by dependencies {

    var enabled: Boolean = false
    var ready: Boolean = false

    /**
     * The lambdas installed in setEnabled read this property each time they fire, so assigning a
     * new callback later still takes effect.
     */
    var callback: () -> Unit = {}
    /**
     * Serializes the get, restore and confirm calls; fetchProducts and purchase do not take this
     * lock.
     */
    val mutex = Mutex()

    /**
     * Passing false only clears the flag and stops nothing. Each call with true repeats init and
     * start and launches another confirmations collector.
     */
    fun setEnabled(isEnabled: Boolean, ready: Boolean) {
        enabled = isEnabled
        if (enabled) {
            externalPurchases().init()
            // ready is handed to the controller before start(), so start() sees the caller's
            // value.
            billingController().ready = ready
            billingController().onPurchasesUpdated = { callback() }
            billingController().start()
            // The collector lives as long as scope(); every confirmation emitted triggers
            // callback().
            reconfirmationHelper().confirmations.onEach { callback() }.launchIn(scope())
            reconfirmationHelper().init()
        }
    }

    suspend fun getNonConfirmedProducts(): ProductsResult {
        if (!enabled) return ProductsResult(null, BillingError(BillingResponseCode.ServiceDisabled, null))
        // withLock releases the mutex even if the controller call throws.
        return mutex.withLock {
            // contextFlow.value is read at call time, so a context replaced in the flow applies to
            // the next call.
            val products = withContext(coroutineHolder().contextFlow.value) {
                billingController().getNonConfirmedProducts()
            }
            withContext(coroutineHolder().contextFlow.value) {
                logMessage(logger(), "BillingManager", "getNonConfirmedProducts", products.error?.toString())
            }
            products
        }
    }

    suspend fun fetchProducts(products: List<PurchaseParams>): BillingResult {
        if (!enabled) return billingFailure(BillingResponseCode.ServiceDisabled)
        val result = withContext(coroutineHolder().contextFlow.value) {
            billingController().fetchProducts(products)
        }
        withContext(coroutineHolder().contextFlow.value) {
            logMessage(logger(), "BillingManager", "fetchProducts", result.error()?.toString())
        }
        return result
    }

    suspend fun getConfirmedProducts(): ProductsResult {
        if (!enabled) return ProductsResult(null, BillingError(BillingResponseCode.ServiceDisabled, null))
        return mutex.withLock {
            val products = withContext(coroutineHolder().contextFlow.value) {
                billingController().getConfirmedProducts()
            }
            withContext(coroutineHolder().contextFlow.value) {
                logMessage(logger(), "BillingManager", "getConfirmedProducts", products.error?.toString())
            }
            products
        }
    }

    suspend fun restorePurchases(): ProductsResult {
        if (!enabled) return ProductsResult(null, BillingError(BillingResponseCode.ServiceDisabled, null))
        return mutex.withLock {
            val products = withContext(coroutineHolder().contextFlow.value) {
                billingController().restorePurchases()
            }
            withContext(coroutineHolder().contextFlow.value) {
                logMessage(logger(), "BillingManager", "restorePurchases", products.error?.toString())
            }
            products
        }
    }

    suspend fun confirmPurchase(purchaseId: String, storeType: PurchaseMode, orderId: String, token: String): BillingResult {
        if (!enabled) return billingFailure(BillingResponseCode.ServiceDisabled)
        return mutex.withLock {
            val completion = withContext(coroutineHolder().contextFlow.value) {
                billingController().confirmPurchase(purchaseId, orderId, storeType, token)
            }
            withContext(coroutineHolder().contextFlow.value) {
                logMessage(logger(), "BillingManager", "confirmPurchase", completion.error()?.toString())
            }
            completion
        }
    }

    /**
     * id comes from the completed product, productId and name from its details, and token, orderId
     * and signature from the receipt; only mode comes from params.
     */
    fun toPurchaseResult(params: PurchaseParams, completion: PurchaseCompletion): PurchaseConfirmation {
        return PurchaseConfirmation(
            id = completion.product.id,
            mode = params.mode,
            productId = completion.product.details().productId,
            productName = completion.product.details().name,
            purchaseToken = completion.receipt.token,
            transactionId = completion.receipt.orderId,
            signature = completion.receipt.signature
        )
    }

    /**
     * Takes no mutex; the enabled check happens inside makePurchase.
     */
    suspend fun purchase(params: PurchaseParams, request: OfferRequest, accountInfo: AccountInfo): BillingResult {
        val result = withContext(coroutineHolder().contextFlow.value) {
            makePurchase(params, request, accountInfo)
        }
        withContext(coroutineHolder().contextFlow.value) {
            logMessage(logger(), "BillingManager", "purchase", result.error()?.toString())
        }
        return result
    }

    suspend fun makePurchase(
        params: PurchaseParams,
        request: OfferRequest,
        accountInfo: AccountInfo
    ): BillingResult {
        if (!enabled) return billingFailure(BillingResponseCode.ServiceDisabled)
        var purchaseResult: BillingResult? = null
        if (externalPurchases().isAvailable()) {
            val fetchResult = billingController().fetchProducts(listOf(params))
            val fetched = fetchResult.value
            // A fetch error is returned at once, so it does not reach the store fallback below.
            if (fetched is BillingError) return BillingResult(fetched)
            // Picks the first fetched product whose id equals params.id; a value of another type
            // would fail these casts.
            val foundProduct = (fetched as Iterable<*>).firstOrNull { (it as Product).id == params.id } as Product?
            if (foundProduct == null) {
                val error = BillingError("Failed to find product")
                logMessage(logger(), "BillingManager", "makePurchase", "Failed to find product ${params.id}")
                purchaseTracker().trackFailure(error, "purchase")
                return BillingResult(error)
            }
            purchaseResult = externalPurchases().purchase(foundProduct, params, request, accountInfo)
        }
        // Fall back to the store purchase when there is no external result or it cannot handle the product
        if (purchaseResult == null ||
            purchaseResult.error()?.code == BillingResponseCode.Redirect ||
            purchaseResult.error()?.code == BillingResponseCode.ProductNotSupported ||
            purchaseResult.error()?.code == BillingResponseCode.ServiceDisabled) {
            // For example, an external Redirect error leads to a store purchase, while an external
            // Canceled error is kept and returned.
            purchaseResult = billingController().purchase(params, request, accountInfo)
        }
        // Cancellation is tracked whichever path produced the result.
        if (purchaseResult.error()?.code == BillingResponseCode.Canceled) {
            purchaseTracker().trackCanceled(params.id)
        }
        val value = purchaseResult.value
        // Any non-error value is treated as a PurchaseCompletion and converted through
        // toPurchaseResult.
        if (value !is BillingError) {
            return BillingResult(toPurchaseResult(params, value as PurchaseCompletion))
        }
        return BillingResult(value)
    }
}
