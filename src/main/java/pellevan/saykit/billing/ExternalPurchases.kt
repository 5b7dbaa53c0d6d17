/*
 * Sells in-app products through the external payment provider. It pays, parses the receipt, has it
 * validated, and returns a PurchaseCompletion whose receipt is marked to be saved; each failing
 * step returns a BillingResult carrying a BillingError instead.
 */
package pellevan.saykit.billing

import standin.payments.ExternalPaymentProvider

/**
 * Purchases paid through the external payment provider; they are checked on the validation server.
 */
class ExternalPurchases(private val context: ServiceLocator) {
    /**
     * Cached by init(); isAvailable reports false until init() has run.
     */
    private var available = false

    fun init() {
        available = ExternalPaymentProvider.isAvailable()
    }

    fun isAvailable() = available

    suspend fun purchase(product: Product, params: PurchaseParams, request: OfferRequest, accountInfo: AccountInfo): BillingResult {
        // Subscriptions are refused with ProductNotSupported before any payment.
        if (params.mode.kind() == ProductKind.Subscription) return billingFailure(BillingResponseCode.ProductNotSupported)
        Log.log(context.logger, TAG, "purchase", "id=${product.id} offer=${request.offerToken} pricePoint=${accountInfo.pricePoint()}")
        val receipt = ExternalPaymentProvider.pay(product.id, product.price)
            ?: return billingFailure(BillingResponseCode.Canceled)
        // Parsing comes before validation, so an unparsable receipt fails with a generic Error and
        // is never sent for validation.
        val parsed = context.validator.parseRequest(receipt) ?: return BillingResult(BillingError("Failed to parse receipt"))
        context.validator.validateExternalPurchase(receipt) ?: return billingFailure(BillingResponseCode.ValidationError)
        return BillingResult(
            PurchaseCompletion(
                product = product,
                receipt = ReceiptData(product.id, parsed.transactionId, receipt, parsed.payload.data.signature),
                shouldSaveReceipt = true,
            ),
        )
    }

    private companion object {
        const val TAG = "ExternalPurchases"
    }
}
