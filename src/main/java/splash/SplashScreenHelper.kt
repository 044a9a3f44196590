/*
 * Shows the splash layout in a full-screen, title-less black dialog over the given activity.
 */
package splash

import android.app.Activity
import android.app.Dialog
import com.caldato.na68.R

object SplashScreenHelper {
    fun show(activity: Activity) =
        Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply { setContentView(R.layout.splash) }.show()
}
