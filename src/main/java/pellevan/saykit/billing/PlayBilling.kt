/*
 * Wraps Google Play's BillingClient in suspend functions. Play reports purchase results only
 * through the listener, so launchPurchaseFlow parks a CompletableDeferred in flow and
 * onPurchasesUpdated completes it; updates that arrive with nothing parked go to onUpdate instead.
 * Queries, acknowledgement and consumption use the billing library's coroutine extensions. The
 * purchase flow needs the resumed activity from AppContextHolder.
 */
package pellevan.saykit.billing

import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.consumePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * purchases is null when the flow was never launched and whenever Play sends none.
 */
data class FlowResult(val billingResult: BillingResult, val purchases: List<Purchase>?)

/**
 * Google Play Billing behind suspend calls. Updates that arrive while no flow waits go to onUpdate.
 */
class PlayBilling(context: Context, private val holder: AppContextHolder) : PurchasesUpdatedListener {
    var onUpdate: () -> Unit = {}
    /**
     * The single flow awaiting a result; with one field, only one purchase flow can be awaited at
     * a time.
     */
    private var flow: CompletableDeferred<FlowResult>? = null
    /**
     * enablePendingPurchases lets Play deliver purchases that are paid later, in PENDING state.
     */
    private val client = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build()

    /**
     * Suspends until setup finishes and resumes with its result; disconnect notices are ignored.
     */
    suspend fun connect(): BillingResult = suspendCancellableCoroutine { continuation ->
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) = continuation.resume(billingResult)
            override fun onBillingServiceDisconnected() {}
        })
    }

    /**
     * Every id is sent with the same kind's Play type, so callers query one kind at a time.
     */
    suspend fun queryProductDetails(ids: List<String>, kind: ProductKind) = client.queryProductDetails(
        QueryProductDetailsParams.newBuilder().setProductList(
            ids.map { QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(kind.type).build() },
        ).build(),
    )

    suspend fun launchPurchaseFlow(productDetails: ProductDetails, offerToken: String?, isShowAdaptiveBilling: Boolean): FlowResult {
        // Without a resumed activity no flow starts, and the caller gets a DEVELOPER_ERROR result
        // with this debug message.
        val activity = holder.activity ?: return FlowResult(
            BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.DEVELOPER_ERROR)
                .setDebugMessage("No resumed activity").build(),
            null,
        )
        val product = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails)
        // The offer token is set only when one is given.
        offerToken?.let { product.setOfferToken(it) }
        val params = BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(product.build()))
            .setIsOfferPersonalized(isShowAdaptiveBilling).build()
        // The deferred is parked before launching, so a listener call that arrives during
        // launchBillingFlow still finds it.
        val pending = CompletableDeferred<FlowResult>().also { flow = it }
        val launched = client.launchBillingFlow(activity, params)
        if (launched.responseCode != BillingClient.BillingResponseCode.OK) {
            // The deferred is dropped so that a later update goes to onUpdate and not to a flow
            // nobody awaits.
            flow = null
            return FlowResult(launched, null)
        }
        return pending.await()
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        val waiting = flow
        // flow is cleared before completing, so only the first update after a launch answers that
        // launch and a second update goes to onUpdate.
        flow = null
        if (waiting != null) waiting.complete(FlowResult(billingResult, purchases)) else onUpdate()
    }

    suspend fun queryPurchases(kind: ProductKind) =
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(kind.type).build())

    suspend fun acknowledge(token: String) =
        client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build())

    /**
     * Only the BillingResult of the consume is kept; the returned token is dropped.
     */
    suspend fun consume(token: String) =
        client.consumePurchase(ConsumeParams.newBuilder().setPurchaseToken(token).build()).billingResult
}
