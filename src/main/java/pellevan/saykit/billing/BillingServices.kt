/*
 * Declares the services the billing classes share, both as properties and as getter functions.
 * ServiceLocator implements it and passes itself to the classes it builds, which look up their
 * collaborators through it.
 */
package pellevan.saykit.billing

import android.content.Context
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope

/** The calls an app makes on billing; BillingManager is its one implementation. */
interface BillingApi

/** Every service the billing classes reach; ServiceLocator creates them. */
interface BillingServices {
    val logger: Logger
    val dispatchers: AppDispatchers
    val appId: Current<String>
    val vendorIdentifier: Identifier
    val extendedDeviceId: Identifier
    val advertisingIdentifier: Identifier
    val saykitConfig: Current<Int>
    /**
     * Read anew on each access; ServiceLocator returns the current wall-clock time as epoch
     * milliseconds.
     */
    val currentDuration: Current<Duration>
    val appInfo: AppInfo
    val currentDateTime: CurrentDateTime
    val httpClient: HttpClient
    val errorHandler: ErrorHandler
    val analytics: Analytics
    val crashReporter: CrashReporter
    val gsonProvider: GsonProvider
    val androidContextProvider: AndroidContextProvider
    val verificationConfig: VerificationConfig

    fun logger(): Logger
    fun scope(): CoroutineScope
    fun coroutineHolder(): CoroutineHolder
    fun appContext(): Context
    fun appContextHolder(): AppContextHolder
    fun purchaseTracker(): PurchaseTracker
    fun billingClient(): PlayBilling
    fun storeProvider(): PurchaseStore
    fun billingController(): BillingController
    fun externalPurchases(): ExternalPurchases
    fun reconfirmationHelper(): ReconfirmationHelper
}

/**
 * Adds no members; it is BillingServices under another name.
 */
interface BillingDependencies : BillingServices
