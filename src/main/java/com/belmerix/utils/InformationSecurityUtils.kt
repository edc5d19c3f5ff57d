package com.belmerix.utils

import android.app.Activity
import android.view.WindowManager

/** Keeps screens with personal data out of screenshots and the recent-apps preview. */
object InformationSecurityUtils {
    fun setWindowManagerFlagSecure(activity: Activity) =
        activity.window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
}
