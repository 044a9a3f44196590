package com.caldato.na68

import splash.SplashScreenHelper

import android.os.Build
import android.os.Bundle

import integration.ExpoReactActivityDelegate

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {

    /**
     * Returns the name of the main component registered from JavaScript.
     */
    override fun getMainComponentName(): String = "main"

    /**
     * Returns the instance of the [ReactActivityDelegate].
     */
    override fun createReactActivityDelegate(): ReactActivityDelegate {
        return ExpoReactActivityDelegate(this, true, object : DefaultReactActivityDelegate(
            this,
            mainComponentName,
            DefaultNewArchitectureEntryPoint.fabricEnabled
        ) {})
    }

    override fun invokeDefaultOnBackPressed() {
        // This branch covers API level 30 and below.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            // On Android 11 and below, send the app to background instead of popping stack
            // If the task could not be moved to the back, default back handling runs instead.
            if (!moveTaskToBack(false)) {
                super.invokeDefaultOnBackPressed()
            }
        } else {
            super.invokeDefaultOnBackPressed()
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        // Set the theme to AppTheme BEFORE onCreate.
        setTheme(R.style.AppTheme)

        // A null bundle means a fresh launch, so the splash is skipped when the activity is
        // recreated.
        if (savedInstanceState == null) {
            SplashScreenHelper.show(this)
        }
        // Passing null discards any saved instance state, so nothing is restored on recreation.
        super.onCreate(null)
    }
}
