/*
 * Logging and analytics helpers that all end in android.util.Log at debug level. Log.log formats a
 * block-prefixed message and hands it to a Logger, and Analytics, ErrorHandler and PurchaseTracker
 * turn their events into such lines.
 */
package pellevan.saykit.billing

import android.content.Context

/** Where the library's log lines go: android.util.Log. */
class Logger {
    fun write(tag: String, message: String, throwable: Throwable?) {
        android.util.Log.d(tag, message, throwable)
    }
}

object Log {
    fun log(logger: Logger, tag: String, block: String, message: String?, throwable: Throwable? = null) {
        // A null message prints as the text null; for example, block fetch with no message gives
        // "fetch: null".
        logger.write(tag, "$block: $message", throwable)
    }

    fun d(context: Context, tag: String, block: String, message: String) {
        // Bypasses Logger and puts the package name of the given context first.
        android.util.Log.d(tag, "${context.packageName} $block: $message")
    }
}

fun logMessage(logger: Logger, tag: String, block: String, message: String?) = Log.log(logger, tag, block, message)

/**
 * Treats null as false.
 */
fun Boolean?.orFalse() = this ?: false

class Analytics(private val logger: Logger) {
    fun track(event: String, details: String? = null, errorMessage: String? = null) =
        Log.log(logger, "Analytics", event, "details=$details error=$errorMessage")
}

class ErrorHandler(private val logger: Logger) {
    fun report(isSuccess: Boolean, message: String?, body: String?) =
        Log.log(logger, "ErrorHandler", "report", "success=$isSuccess message=$message body=$body")
}

class PurchaseTracker(private val analytics: Analytics) {
    /**
     * Each failure becomes an sk_purchase_failed event with the operation as details and the error
     * text as the message.
     */
    fun trackFailure(error: BillingError, operation: String) =
        analytics.track("sk_purchase_failed", details = operation, errorMessage = error.toString())

    fun trackCanceled(productId: String) = analytics.track("sk_purchase_canceled", details = productId)
}
