/*
 * Builds every billing service once and serves them through BillingServices, passing itself to the
 * classes that need other services. Properties initialize in declaration order, so services handed
 * this during construction receive a partly built locator. PurchaseStore's constructor already
 * calls appContext(), which works because that returns the constructor's application. The scope,
 * Play client, store, controller and helpers are private and reached through the getter functions.
 */
package pellevan.saykit.billing

import android.app.Application
import android.content.Context
import android.provider.Settings
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import java.util.UUID
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import okhttp3.OkHttpClient

/**
 * The library's start: creates every billing service once and hands the app its BillingManager.
 */
class ServiceLocator(
    private val application: Application,
    appId: String,
    okHttpClient: OkHttpClient = OkHttpClient(),
) : BillingServices {
    /**
     * Private preferences file that holds the generated vendor id.
     */
    private val preferences = application.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    override val logger = Logger()
    override val dispatchers = AppDispatchers()
    override val appId = Current { appId }
    /**
     * Read from preferences, or a new random UUID saved with apply, so once written it stays the
     * same across launches.
     */
    override val vendorIdentifier = Identifier(
        preferences.getString(VENDOR_ID, null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString(VENDOR_ID, it).apply() },
    )
    override val extendedDeviceId =
        Identifier(Settings.Secure.getString(application.contentResolver, Settings.Secure.ANDROID_ID))

    // The advertising id needs Play services, which this library does not bring.
    override val advertisingIdentifier = Identifier(null)
    override val saykitConfig = Current { CONFIG_VERSION }
    /**
     * Epoch milliseconds as a Duration, read anew on each access; also used as the duration of
     * restored purchases.
     */
    override val currentDuration = Current { System.currentTimeMillis().milliseconds }
    /**
     * versionName is read once, at construction.
     */
    override val appInfo =
        AppInfo(AppVersion(application.packageManager.getPackageInfo(application.packageName, 0).versionName))
    override val currentDateTime = CurrentDateTime()
    override val httpClient = HttpClient(okHttpClient)
    override val errorHandler = ErrorHandler(logger)
    override val analytics = Analytics(logger)
    override val crashReporter = CrashReporter(FirebaseCrashlytics.getInstance())
    override val gsonProvider = GsonProvider(Gson())
    /**
     * Created once here so the activity callbacks are registered only once per locator.
     */
    private val appContextHolder = AppContextHolder(application)
    override val androidContextProvider = AndroidContextProvider(appContextHolder)
    override val verificationConfig = VerificationConfig(analytics)

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others launched on this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val coroutineHolder = CoroutineHolder()
    private val purchaseTracker = PurchaseTracker(analytics)
    private val billingClient = PlayBilling(application, appContextHolder)
    private val storeProvider = PurchaseStore(this)
    private val billingController = BillingController(this)
    private val externalPurchases = ExternalPurchases(this)
    private val reconfirmationHelper = ReconfirmationHelper(this)
    internal val validator = PlatformBillingValidator(this)
    private val billingManager = BillingManager(validator)

    fun billingManager() = billingManager

    override fun logger() = logger
    override fun scope() = scope
    override fun coroutineHolder() = coroutineHolder
    override fun appContext(): Context = application
    override fun appContextHolder() = appContextHolder
    override fun purchaseTracker() = purchaseTracker
    override fun billingClient() = billingClient
    override fun storeProvider() = storeProvider
    override fun billingController() = billingController
    override fun externalPurchases() = externalPurchases
    override fun reconfirmationHelper() = reconfirmationHelper

    private companion object {
        const val PREFERENCES = "saykit_billing"
        const val VENDOR_ID = "vendor_id"
        const val CONFIG_VERSION = 1
    }
}
