/*
 * Connects the app to React Native and the over-the-air updater: a wrapping host serves a
 * downloaded bundle when one exists, a single ReactHost is kept for the process, activity creation
 * goes to a wrapped delegate, and application start launches an update run in the background.
 */
package integration

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import app.ota.OtaUpdate
import app.ota.OtaUpdateCoroutine
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ReactHostProvider(private val application: Application, private val host: ReactNativeHost) :
    ReactNativeHost(application) {
    override fun getPackages() = host.getPackages()
    override fun getJSMainModuleName() = host.getJSMainModuleName()
    override fun getUseDeveloperSupport() = host.getUseDeveloperSupport()
    /**
     * Prefers filesDir/ota/bundle whenever that file exists, otherwise asks the wrapped host.
     */
    override fun getJSBundleFile() = OtaUpdate.bundle(application)?.path ?: host.getJSBundleFile()

    companion object {
        private var reactHost: ReactHost? = null

        // After the first call this returns the cached host and ignores the reactNativeHost passed
        // in.
        fun create(context: Context, reactNativeHost: ReactNativeHost) =
            reactHost ?: ReactHost(reactNativeHost).also { reactHost = it }
    }
}

class ExpoReactActivityDelegate(activity: ReactActivity, isNewArchitectureEnabled: Boolean, private val delegate: ReactActivityDelegate) :
    ReactActivityDelegate(activity, delegate.mainComponentName) {
    override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)
}

object ExpoLifecycle {
    fun onCreate(application: Application) {
        // The scope is not kept, so this run can be neither awaited nor cancelled.
        CoroutineScope(Dispatchers.IO).launch { OtaUpdateCoroutine(application, null)() }
    }

    fun onConfigurationChanged(application: Application, newConfig: Configuration) =
        (application as ReactApplication).reactHost.onConfigurationChanged(newConfig)
}
