/*
 * Covers server validation of purchases: what the library posts and where, replayed transactions,
 * an unreachable server with and without strict verification, request JSON round trips, external
 * payments, and the reconfirmation of a purchase left unacknowledged. Most purchases here go
 * through billingController, whose result is a PurchaseCompletion rather than a confirmation.
 */
package pellevan.saykit.billing

import com.android.billingclient.api.PlayStore
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import standin.payments.ExternalPaymentProvider

class ValidationTest : BillingTest() {
    /**
     * Purchases through the controller rather than billingManager, with an empty AccountInfo.
     */
    private fun controllerPurchase(params: PurchaseParams) = runBlocking {
        locator.billingController().purchase(params, OfferRequest(null, false), AccountInfo())
    }

    /**
     * The request path ends in the app id given to the locator, status is 2, and payload.data.data
     * holds Play's original purchase JSON as a string.
     */
    @Test
    fun paidPurchaseIsPostedWithStatusTwoAndSavesTheReceipt() {
        enabled()
        PlayStore.pay()
        val completion = controllerPurchase(sword).value as PurchaseCompletion
        assertTrue(completion.shouldSaveReceipt)
        val bought = owned().single()
        val uri = server.lastUri!!
        assertEquals("/iap/verify/test-app", uri.path)
        val query = uri.query.split("&").map { it.substringBefore("=") }
        // Robolectric has no ANDROID_ID, so edid is left out; idfa is sent without a value.
        assertEquals(listOf("idfa", "idfv", "saykit", "ts", "version", "client_time"), query)
        val body = JSONObject(server.lastBody!!)
        assertEquals(2, body.getInt("status"))
        assertEquals(bought.orderId, body.getString("transactionId"))
        val signed = JSONObject(body.getJSONObject("payload").getJSONObject("data").getString("data"))
        assertEquals(bought.purchaseToken, signed.getString("purchaseToken"))
    }

    @Test
    fun replayedTransactionGivesInvalidPurchase() = runBlocking {
        // An interrupted purchase left on Play, whose order id the server has seen already; the flow recovers it.
        val left = PlayStore.own("coins")
        // Validating the order id once directly makes ValidationServer remember it, so the next
        // request with that id gets isSuccess false.
        locator.validator.validateInternalPurchase(0.99f, "coins", left.orderId, "pkg", left.signature, left.originalJson)
        assertEquals(BillingResponseCode.InvalidPurchase, controllerPurchase(coins).error()?.code)
    }

    /**
     * Closing the server makes the request fail. By default the purchase still completes, without
     * saving the receipt, and the request details are logged. With strict verification on, the
     * same failure becomes ValidationError.
     */
    @Test
    fun serverDownCompletesWithoutSavingUnlessVerificationIsStrict() {
        enabled()
        server.close()
        PlayStore.pay()
        assertFalse((controllerPurchase(coins).value as PurchaseCompletion).shouldSaveReceipt)
        assertTrue(ShadowLog.getLogsForTag("Analytics").any { it.msg.contains("details=request={") })
        locator.appContextHolder().runtime.strict_verification_enabled = true
        assertEquals(BillingResponseCode.ValidationError, controllerPurchase(coins).error()?.code)
    }

    @Test
    fun requestJsonRoundTripsAndBrokenJsonGivesNull() {
        val data = BillingValidationRequest.Payload.Data("pkg", "sig", "sig", "{}")
        val request = BillingValidationRequest(false, 2, 1.5f, "coins", "GPA.1", BillingValidationRequest.Payload("android", data))
        // A serialized request parses back equal, and an unterminated "{" gives null from both
        // parsers.
        assertEquals(request, locator.validator.parseRequest(locator.validator.serializeRequest(request)!!))
        assertNull(locator.validator.parseRequest("{"))
        assertNull(locator.validator.parseResponse("{"))
    }

    @Test
    fun externalPurchaseCompletesWithoutPlayWhenPaid() {
        // With the provider available and paid, coins are bought without launching Play, so
        // lastOfferToken stays null and the transaction id comes from the provider's receipt.
        ExternalPaymentProvider.set(available = true, paid = true)
        enabled()
        val confirmation = purchase(coins).value as PurchaseConfirmation
        assertEquals(JSONObject(server.lastBody!!).getString("transactionId"), confirmation.transactionId)
        assertNull(PlayStore.lastOfferToken)
        ExternalPaymentProvider.set(available = true, paid = false)
        assertEquals(BillingResponseCode.Canceled, purchase(coins).error()?.code)
        // premium still goes through Play, as the offer token it leaves behind shows.
        PlayStore.pay()
        assertTrue(purchase(premium).value is PurchaseConfirmation)
        assertNotNull(PlayStore.lastOfferToken)
    }

    @Test
    fun reconfirmationFinishesAPaidPurchaseLeftUnacknowledged() = runBlocking {
        // The purchase exists on Play before billing is enabled. The callback is set first so its
        // call is not missed, and the await allows five seconds for reconfirmation to run.
        val left = PlayStore.own("sword")
        val called = CompletableDeferred<Unit>()
        billing.callback = { called.complete(Unit) }
        billing.setEnabled(true, true)
        withTimeout(5_000) { called.await() }
        assertTrue(owned().single().isAcknowledged)
        assertTrue(stored(left.purchaseToken)!!.acknowledged)
    }
}
