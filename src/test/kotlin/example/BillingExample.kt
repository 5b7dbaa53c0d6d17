/*
 * Shows the library end to end against PlayStore: two products are registered, billing is enabled,
 * their details are printed and one consumable purchase is attempted, with nothing asserted.
 */
package example

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PlayStore
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pellevan.saykit.billing.AccountInfo
import pellevan.saykit.billing.OfferRequest
import pellevan.saykit.billing.PurchaseMode
import pellevan.saykit.billing.PurchaseParams
import pellevan.saykit.billing.ServiceLocator
import pellevan.saykit.billing.StoreProduct

/** How an app uses the library: run alone with `mvn -q test -Dtest=BillingExample`. */
@RunWith(RobolectricTestRunner::class)
class BillingExample {
    @Test
    fun run() = runBlocking {
        // Prices are in micros, so 990_000 is 0.99 and 4_990_000 is 4.99.
        PlayStore.addProduct("coins", BillingClient.ProductType.INAPP, "100 coins", 990_000)
        PlayStore.addProduct("premium", BillingClient.ProductType.SUBS, "Premium", 4_990_000)
        val billing = ServiceLocator(RuntimeEnvironment.getApplication(), "example-app").billingManager()
        // An Activity is created and taken through setup first, because the Play purchase flow is
        // launched on one.
        Robolectric.buildActivity(Activity::class.java).setup()
        billing.setEnabled(true, true)

        val coins = PurchaseParams("coins", PurchaseMode.Consumable)
        val products = billing.fetchProducts(listOf(coins, PurchaseParams("premium", PurchaseMode.Subscription)))
        // fetchProducts returns an untyped value, so the list and each item are cast.
        for (product in products.value as List<*>) {
            product as StoreProduct
            println("product: ${product.id} ${product.details().name} ${product.price}")
        }
        // PlayStore.pay() is never called here, so the flow answers USER_CANCELED and this prints
        // the canceled outcome.
        val purchase = billing.purchase(coins, OfferRequest(null, false), AccountInfo())
        println("purchase: ${purchase.value}")
    }
}
