/*
 * Runs one Google Play purchase for a single product and turns the outcome into a PurchaseResult.
 * It waits for the controller to be ready, queries and maps the product details, stores the
 * product and a purchase record, launches the billing UI, and then finds, records, acknowledges
 * and verifies the resulting purchase. The BillingController supplies the shared context (billing
 * client, store provider, settings) and reports failures through fail. Cancellations are only
 * logged and returned as plain error results, while every other failure goes through
 * controller.fail.
 */
package pellevan.saykit.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import pellevan.saykit.feature.purchase.data.db.model.DbPurchaseRequest

/**
 * Holds the inputs of one purchase attempt, and all state reached from run comes from these values
 * and the controller's context.
 */
internal class PurchaseFlow(
    private val controller: BillingController,
    private val params: PurchaseParams,
    private val offerRequest: OfferRequest,
    private val accountInfo: AccountInfo,
) {
    /**
     * Builds the result step by step: query, look up the offer, record, launch, recover, then
     * verify; each failure exits early with its own error.
     */
    suspend fun run(): PurchaseResult {
        Log.d(
            controller.context.appContext(),
            "GoogleBilling",
            "purchase",
            "request: id=${params.productId} subscriptionOfferToken=${offerRequest.offerToken}",
        )

        // Waits for the billing client to be ready before any query or flow call uses it.
        controller.ensureReady(BillingReady)
        val queryResult =
            controller.context.billingClient().queryProductDetails(
                listOf(params.productId),
                params.mode.kind(),
            )
        val billingResult = queryResult.billingResult
        val productDetailsList = queryResult.productDetailsList

        val result =
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                val error = BillingErrors.from(billingResult, "purchase, query product ${params.productId}")
                // A canceled query is logged and returned directly, so it skips the failure
                // handling in controller.fail.
                if (error.code == BillingResponseCode.Canceled) {
                    Log.d(
                        controller.context.appContext(),
                        "GoogleBilling",
                        "purchase",
                        "error=$error operation=purchase",
                    )
                    return PurchaseResult(error)
                }
                controller.fail(error, "purchase", "purchase")
            } else {
                // The details must match both the id and the Play product type. A null list or no
                // match fails the purchase.
                val details =
                    productDetailsList
                        ?.firstOrNull { it.productId == params.productId && it.productType == productTypeOf(params.mode.kind()) }
                        ?: return controller.fail(
                            BillingError("Failed to get product"),
                            "purchase",
                            "purchase",
                        )

                val product =
                    ProductMapper.map(details, params.mode, params.mode.kind())
                        ?: return controller
                            .fail(BillingError("Failed to map product"), "purchase", "purchase")

                // The mapped product is passed to the store provider before any purchase record
                // refers to its id.
                controller.context.storeProvider().mapProduct(product)
                // Only subscriptions need an offer token; in-app products launch the flow with
                // null.
                val offerToken =
                    if (params.mode.kind() == ProductKind.Subscription) {
                        subscriptionOfferToken(product)
                            ?: return controller
                                .fail(BillingError("Failed to find an offer with token=${offerRequest.offerToken}"), "purchase", "purchase")
                    } else {
                        null
                    }
                // Read once so savePurchase, recordFailure and restorePurchase all record the same
                // duration for this attempt.
                val trackedDuration = controller.context.currentDuration.value

                // The purchase record is saved before the billing UI opens, so it exists whatever
                // the flow returns.
                controller.context.storeProvider().savePurchase(
                    DbPurchaseRequest(
                        product.id,
                        trackedDuration,
                        Store.Google,
                        params.mode,
                        null,
                        accountInfo.pricePoint(),
                        accountInfo.packId(),
                        accountInfo.promoId(),
                    ),
                )

                val purchaseResult =
                    controller.context.billingClient()
                        .launchPurchaseFlow(
                            productDetails = details,
                            offerToken = offerToken,
                            isShowAdaptiveBilling = offerRequest.isShowAdaptiveBilling,
                        )
                val flowResult = purchaseResult.billingResult
                // Only a purchase that lists the requested product counts; other products in the
                // result are ignored.
                var purchase = purchaseResult.purchases?.firstOrNull { it.products.contains(params.productId) }
                // Recovery is tried only when the flow reports USER_CANCELED and returned no
                // matching purchase. Play may still hold a purchase for this product in that case.
                if (purchase == null && flowResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                    // Take the first unacknowledged purchase of this product that is not stored yet.
                    purchase =
                        controller.context.billingClient()
                            .queryPurchases(params.mode.kind())
                            .purchasesList
                            .firstOrNull {
                                // The lookup by token skips purchases the store provider already
                                // has, so a purchase that is already stored is not recovered
                                // again.
                                !it.isAcknowledged &&
                                    it.products.contains(product.id) &&
                                    controller.context.storeProvider().findPurchaseByToken(it.purchaseToken) == null
                            }

                    if (purchase != null) {
                        Log.d(
                            controller.context.appContext(),
                            "GoogleBilling",
                            "purchase",
                            "Interrupted purchase has been recovered",
                        )
                    }
                }

                if (purchase == null) {
                    // An already-owned item is not recorded as a failure; any other outcome
                    // without a purchase is.
                    if (flowResult.responseCode != BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                        controller.context.storeProvider().recordFailure(params.productId, trackedDuration)
                    }

                    // OK with no matching purchase cannot be explained by the response code, so it
                    // is treated as a failure.
                    if (flowResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        return controller.fail(
                            BillingError("Failed to get purchase"),
                            "purchase",
                            "purchase",
                        )
                    }

                    val error =
                        BillingErrors.from(flowResult, "purchase, flow result ${params.productId}")
                    // By this point a cancel has already been recorded through recordFailure, but
                    // it still avoids controller.fail.
                    if (error.code == BillingResponseCode.Canceled) {
                        Log.d(
                            controller.context.appContext(),
                            "GoogleBilling",
                            "purchase",
                            "error=$error operation=purchase",
                        )
                        return PurchaseResult(error)
                    }
                    return controller.fail(error, "purchase", "purchase")
                }

                // Runs for every purchase that was found, including pending ones, before its state
                // is checked.
                controller.context.storeProvider().restorePurchase(
                    productId = params.productId,
                    duration = trackedDuration,
                    transactionId = purchase.purchaseToken,
                )

                // Only PURCHASED goes on to acknowledgement; PENDING and other states end here
                // with an error.
                if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
                    return controller.fail(
                        purchaseErrorForState(purchase.purchaseState),
                        "purchase",
                        "purchase",
                    )
                }

                PurchaseVerifier.verify(
                    controller.context.verificationConfig,
                    product,
                    purchase,
                    accountInfo.pricePoint(),
                    accountInfo.packId(),
                    accountInfo.promoId(),
                )
                // Acknowledgement happens before controller.verifyPurchase, so an invalid or
                // strict-mode result is returned after the purchase has already been acknowledged.
                controller.context.storeProvider().acknowledgePurchase(purchase.purchaseToken)

                // VerifiedResult gives a completion that does not save the receipt, or a
                // ValidationError when strict verification is on. InvalidResult gives
                // InvalidPurchase. Null and ValidResult share one completion branch.
                when (val verification = controller.verifyPurchase(purchase, product)) {
                    is VerifiedResult -> {
                        // orFalse treats a missing strict flag as off.
                        if (controller.context.appContextHolder().runtime.strict_verification_enabled.orFalse()) {
                            PurchaseResult(BillingError(BillingResponseCode.ValidationError, null))
                        } else {
                            PurchaseResult(
                                PurchaseCompletion(
                                    product = product,
                                    receipt = ReceiptData(
                                        productId = product.id,
                                        orderId = purchase.orderId,
                                        originalJson = purchase.originalJson,
                                        signature = purchase.signature,
                                    ),
                                    shouldSaveReceipt = false,
                                ),
                            )
                        }
                    }

                    is InvalidResult -> PurchaseResult(BillingError(BillingResponseCode.InvalidPurchase, null))
                    // Both cases build the same completion, and shouldSaveReceipt tells them
                    // apart: true for ValidResult and false for null.
                    null,
                    is ValidResult,
                    -> PurchaseResult(
                        PurchaseCompletion(
                            product = product,
                            receipt = ReceiptData(
                                productId = product.id,
                                orderId = purchase.orderId,
                                originalJson = purchase.originalJson,
                                signature = purchase.signature,
                            ),
                            shouldSaveReceipt = verification != null,
                        ),
                    )
                }
            }
        // Reached only through one of the three verification branches above; every failure has
        // already returned.
        return result
    }

    /**
     * The Play Billing product type that the lookup above compares productType against.
     */
    private fun productTypeOf(kind: ProductKind): String =
        when (kind) {
            // For example, ProductKind.Subscription maps to SUBS, and any other kind maps to
            // INAPP.
            ProductKind.Subscription -> BillingClient.ProductType.SUBS
            else -> BillingClient.ProductType.INAPP
        }

    /**
     * Picks the offer token to launch with. A non-empty requested token wins. Otherwise the base
     * plan offer is used, then the first offer. It returns null when the product is not a
     * SubscriptionProduct or has no offers, and run then fails.
     */
    private fun subscriptionOfferToken(product: StoreProduct): String? {
        val subscription = product as? SubscriptionProduct
        // A requested token is returned as it is, without checking that the product actually has
        // such an offer.
        return offerRequest.offerToken.takeUnless { it.isNullOrEmpty() }
            ?: subscription?.let { candidate ->
                (candidate.offers.firstOrNull { it.isBasePlan } ?: candidate.offers.firstOrNull())?.token
            }
    }

    /**
     * Turns a purchase state other than PURCHASED into the error that run returns through
     * controller.fail.
     */
    private fun purchaseErrorForState(state: Int): BillingError =
        when (state) {
            Purchase.PurchaseState.UNSPECIFIED_STATE -> BillingError("Purchase state is unspecified")
            // Pending gets its own response code, unlike the message-only errors for the other
            // states.
            Purchase.PurchaseState.PENDING -> BillingError(BillingResponseCode.GooglePending, null)
            else -> BillingError("Purchase state is unknown")
        }
}
