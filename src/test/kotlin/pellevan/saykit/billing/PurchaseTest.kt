/*
 * Exercises the purchase manager against PlayStore: calls made before enabling, product fetching,
 * canceled, paid and pending purchases, the choice of subscription offer, and the callback for
 * purchases that arrive outside a flow.
 */
package pellevan.saykit.billing

import com.android.billingclient.api.PlayStore
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class PurchaseTest : BillingTest() {
    @Test
    fun everyCallAnswersServiceDisabledBeforeEnabling() = runBlocking {
        // All five entry points, not only purchase, answer ServiceDisabled until setEnabled is
        // called.
        val disabled = BillingResponseCode.ServiceDisabled
        assertEquals(disabled, billing.fetchProducts(listOf(coins)).error()?.code)
        assertEquals(disabled, purchase(coins).error()?.code)
        assertEquals(disabled, billing.getNonConfirmedProducts().error?.code)
        assertEquals(disabled, billing.restorePurchases().error?.code)
        assertEquals(disabled, billing.confirmPurchase("coins", PurchaseMode.Consumable, "order", "token").error()?.code)
    }

    @Test
    fun fetchesTheCatalogueProductsAndLeavesOutUnknownOnes() = runBlocking {
        // missing is not in the catalogue, so only two products come back.
        val result = enabled().fetchProducts(listOf(coins, premium, PurchaseParams("missing", PurchaseMode.Consumable)))
        val products = (result.value as List<*>).map { it as StoreProduct }
        assertEquals(listOf("coins" to "100 coins", "premium" to "Premium"), products.map { it.id to it.details().name })
        // 990_000 micros becomes 0.99.
        assertEquals(0.99f, products[0].price)
        // PlayStore lists the half-price intro offer before the base plan, so isBasePlan reads
        // false and then true.
        assertEquals(listOf(false, true), (products[1] as SubscriptionProduct).offers.map { it.isBasePlan })
    }

    @Test
    fun unpaidPurchaseIsCanceledTrackedOnceAndRecordedAsFailed() {
        enabled()
        // With no pay() call the flow answers USER_CANCELED, which the library reports as
        // Canceled.
        assertEquals(BillingResponseCode.Canceled, purchase(coins).error()?.code)
        assertEquals(1, ShadowLog.getLogsForTag("Analytics").count { it.msg.startsWith("sk_purchase_canceled") })
        // Even the canceled attempt leaves exactly one row, with status failed.
        locator.storeProvider().readableDatabase.rawQuery("SELECT product_id, status FROM purchases", null).use {
            assertTrue(it.moveToFirst())
            assertEquals("coins" to "failed", it.getString(0) to it.getString(1))
            assertEquals(1, it.count)
        }
    }

    @Test
    fun paidPurchaseGivesTheConfirmationOfThePlayPurchase() {
        enabled()
        PlayStore.pay()
        val confirmation = purchase(sword).value as PurchaseConfirmation
        val bought = owned().single()
        assertEquals(
            listOf("sword", bought.purchaseToken, bought.orderId, bought.signature),
            listOf(confirmation.productId, confirmation.purchaseToken, confirmation.transactionId, confirmation.signature),
        )
        // The purchase ends up acknowledged both on Play and in the local store.
        assertTrue(bought.isAcknowledged)
        assertTrue(stored(bought.purchaseToken)!!.acknowledged)
    }

    @Test
    fun pendingPurchaseGivesGooglePendingAndIsStored() {
        enabled()
        PlayStore.pay(Purchase.PurchaseState.PENDING)
        // A PENDING state gives GooglePending, yet the purchase is still stored, unacknowledged.
        assertEquals(BillingResponseCode.GooglePending, purchase(coins).error()?.code)
        assertEquals(false, stored(owned().single().purchaseToken)?.acknowledged)
    }

    @Test
    fun subscriptionWithoutOfferTokenTakesTheBasePlan() = runBlocking {
        val product = enabled().fetchProducts(listOf(premium)).value.let { (it as List<*>).single() as SubscriptionProduct }
        PlayStore.pay()
        assertTrue(purchase(premium).value is PurchaseConfirmation)
        // With no offer token given, the base plan's token is the one that reached
        // launchBillingFlow.
        assertEquals(product.offers.single { it.isBasePlan }.token, PlayStore.lastOfferToken)
        purchase(premium, offerToken = "chosen")
        // A given token is passed through unchanged, even one that matches no offer.
        assertEquals("chosen", PlayStore.lastOfferToken)
    }

    @Test
    fun callbackRunsOnAPlayUpdateOutsideAFlow() {
        var calls = 0
        enabled().callback = { calls++ }
        // PlayStore.update notifies every listener registered when a BillingClient was built, with
        // no flow running.
        PlayStore.update(PlayStore.own("coins", Purchase.PurchaseState.PENDING))
        assertEquals(1, calls)
    }
}
