/*
 * Checks how paid purchases move from non-confirmed to confirmed, how confirming consumes a
 * consumable and rejects an unknown token, and how a restore returns and records purchases made
 * outside the library.
 */
package pellevan.saykit.billing

import com.android.billingclient.api.PlayStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class OwnedPurchasesTest : BillingTest() {
    private fun paid(params: PurchaseParams): PurchaseConfirmation {
        // pay() leaves PlayStore paying for every later flow until setUp resets it.
        PlayStore.pay()
        return purchase(params).value as PurchaseConfirmation
    }

    @Test
    fun paidPurchaseIsNonConfirmedUntilConfirmed() = runBlocking {
        enabled()
        val bought = paid(sword)
        assertEquals(listOf(bought), billing.getNonConfirmedProducts().value)
        assertEquals(emptyList<PurchaseConfirmation>(), billing.getConfirmedProducts().value)

        val confirmed = billing.confirmPurchase(bought.id, bought.mode, bought.transactionId, bought.purchaseToken!!)
        assertNull(confirmed.error())
        assertEquals(listOf(bought), billing.getConfirmedProducts().value)
        assertEquals(emptyList<PurchaseConfirmation>(), billing.getNonConfirmedProducts().value)
        // The sword is non-consumable, so it stays owned on Play after confirmation.
        assertEquals(1, owned().size)
    }

    @Test
    fun confirmingAConsumableConsumesItAndAnUnknownTokenFails() = runBlocking {
        enabled()
        val bought = paid(coins)
        assertNull(billing.confirmPurchase(bought.id, bought.mode, bought.transactionId, bought.purchaseToken!!).error())
        // Confirming the coins consumed them, so Play no longer lists any in-app purchase.
        assertEquals(emptyList<Any>(), owned())
        val unknown = billing.confirmPurchase("coins", PurchaseMode.Consumable, "order", "unknown-token")
        assertEquals(BillingResponseCode.Error, unknown.error()?.code)
    }

    @Test
    fun restoreReturnsEveryOwnedPurchaseAndRecordsOnesMadeElsewhere() = runBlocking {
        enabled()
        val bought = paid(sword)
        // own() adds a purchase straight to PlayStore, with no flow through the library.
        val elsewhere = PlayStore.own("premium")
        val restored = billing.restorePurchases().value!!
        assertEquals(listOf(bought.purchaseToken, elsewhere.purchaseToken), restored.map { it.purchaseToken })
        // premium is listed as a SUBS product, so the restored entry comes back with Subscription
        // mode.
        assertEquals(PurchaseMode.Subscription, restored[1].mode)
        assertNotNull(stored(elsewhere.purchaseToken))
        assertTrue(billing.getNonConfirmedProducts().value!!.any { it.purchaseToken == elsewhere.purchaseToken })
    }
}
