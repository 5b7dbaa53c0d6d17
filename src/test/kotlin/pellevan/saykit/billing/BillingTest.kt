/*
 * Base fixture for the billing tests. Each test starts from an emptied PlayStore with three
 * products and an external provider that is switched off. It also gets a fresh ServiceLocator
 * wired to a local validation server and an Activity that has gone through setup. The helpers
 * purchase and read back what Play and the database hold.
 */
package pellevan.saykit.billing

import android.app.Activity
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.PlayStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.payments.ExternalPaymentProvider
import standin.validation.ValidationServer

/** A locator on the stand-ins, with a resumed activity and a catalogue of coins, a sword and premium. */
@RunWith(RobolectricTestRunner::class)
abstract class BillingTest {
    val coins = PurchaseParams("coins", PurchaseMode.Consumable)
    val sword = PurchaseParams("sword", PurchaseMode.NonConsumable)
    val premium = PurchaseParams("premium", PurchaseMode.Subscription)
    val server = ValidationServer()
    lateinit var locator: ServiceLocator
    val billing get() = locator.billingManager()

    @Before
    fun setUp() {
        // PlayStore is a process-wide object, so its catalogue, purchases, listeners and pay state
        // are cleared first, or earlier tests leak into this one.
        PlayStore.reset()
        ExternalPaymentProvider.set(available = false, paid = false)
        PlayStore.addProduct("coins", ProductType.INAPP, "100 coins", 990_000)
        PlayStore.addProduct("sword", ProductType.INAPP, "Sword", 1_990_000)
        PlayStore.addProduct("premium", ProductType.SUBS, "Premium", 4_990_000)
        // server.client() routes every request to the local server, so validation never leaves the
        // test.
        locator = ServiceLocator(RuntimeEnvironment.getApplication(), "test-app", server.client())
        Robolectric.buildActivity(Activity::class.java).setup()
    }

    /**
     * JUnit builds a new instance per test, so each test stops its own ValidationServer here.
     */
    @After
    fun tearDown() = server.close()

    fun enabled() = billing.also { it.setEnabled(true, true) }

    fun purchase(params: PurchaseParams, offerToken: String? = null) = runBlocking {
        // Each purchase carries the same fixed AccountInfo and an OfferRequest whose flag is
        // false.
        billing.purchase(params, OfferRequest(offerToken, false), AccountInfo("tier1", "pack", "promo"))
    }

    fun owned(kind: ProductKind = ProductKind.InApp) = runBlocking { locator.billingClient().queryPurchases(kind).purchasesList }

    fun stored(token: String) = locator.storeProvider().findPurchaseByToken(token)
}
