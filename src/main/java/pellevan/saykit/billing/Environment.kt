/*
 * Small value holders and the activity tracker used across the billing services. Current reruns
 * its lambda on every read, so values such as the current time stay fresh, while the other holders
 * wrap values fixed at construction. AppContextHolder registers itself for activity callbacks when
 * created and keeps the resumed activity that PlayBilling launches purchase flows on.
 */
package pellevan.saykit.billing

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import java.time.OffsetDateTime
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow

/** A value read anew on each access. */
class Current<T>(private val read: () -> T) {
    val value: T get() = read()
}

class Identifier(val id: String?)

class AppVersion(val name: String?)

class AppInfo(val version: AppVersion)

class CurrentDateTime {
    /**
     * Formats the present moment as ISO-8601 with its zone offset on every read; it is never null
     * despite the type.
     */
    val valueWithTimezone: String? get() = OffsetDateTime.now().toString()
}

class AppDispatchers(val io: CoroutineDispatcher = Dispatchers.IO, val default: CoroutineDispatcher = Dispatchers.Default)

class CoroutineHolder {
    val contextFlow = MutableStateFlow<CoroutineContext>(Dispatchers.Default)
}

class CrashReporter(val crashlytics: FirebaseCrashlytics)

class GsonProvider(val gson: Gson)

class AndroidContextProvider(val application: AppContextHolder)

class Runtime(var strict_verification_enabled: Boolean? = null)

/**
 * Holds the application and follows the resumed activity, which Play's purchase flow is launched on.
 */
class AppContextHolder(val context: Application) : Application.ActivityLifecycleCallbacks {
    val runtime = Runtime()
    /**
     * The most recently resumed activity; it stays set while that activity is paused or stopped,
     * and is null before any resume.
     */
    var activity: Activity? = null
        private set

    init {
        context.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityResumed(activity: Activity) {
        this.activity = activity
    }

    override fun onActivityDestroyed(activity: Activity) {
        // The identity check keeps the destruction of an older activity from clearing a newer one
        // that has since resumed.
        if (this.activity === activity) this.activity = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
