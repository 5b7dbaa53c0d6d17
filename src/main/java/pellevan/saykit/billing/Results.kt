/*
 * The library's own error codes and result wrappers. BillingResult holds either a value or a
 * BillingError, and BillingErrors translates a Play BillingResult into a BillingError.
 */
package pellevan.saykit.billing

import com.android.billingclient.api.BillingClient

enum class BillingResponseCode {
    ServiceDisabled,
    Redirect,
    ProductNotSupported,
    Canceled,
    GooglePending,
    ValidationError,
    InvalidPurchase,
    Error,
}

data class BillingError(val code: BillingResponseCode, val message: String?) {
    constructor(message: String) : this(BillingResponseCode.Error, message)
}

/**
 * value is the call's result, or a BillingError when it failed.
 */
class BillingResult(val value: Any?) {
    /**
     * Null when value is anything but a BillingError, including null.
     */
    fun error(): BillingError? = value as? BillingError
}

typealias PurchaseResult = BillingResult

fun billingFailure(code: BillingResponseCode) = BillingResult(BillingError(code, null))

/**
 * In ownedPurchases exactly one of value and error is set.
 */
data class ProductsResult(val value: List<PurchaseConfirmation>?, val error: BillingError?)

object BillingErrors {
    fun from(result: com.android.billingclient.api.BillingResult, operation: String): BillingError {
        // Only USER_CANCELED becomes Canceled; every other Play code, OK included, becomes Error.
        val code = if (result.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            BillingResponseCode.Canceled
        } else {
            BillingResponseCode.Error
        }
        return BillingError(code, "$operation: Play code ${result.responseCode} ${result.debugMessage}")
    }
}
