/*
 * Colours the status bar from a colour resource and does nothing for a null activity. Also sets a
 * button's text size in sp, so the text scales with the system font setting.
 */
package com.belmerix.utils

import android.app.Activity
import android.util.TypedValue
import android.widget.Button
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.belmerix.utils.emun.FontSizeType

object ScreenUtils {

    fun changeStatusBarColor(activity: Activity?, @ColorRes color: Int) {
        activity ?: return
        activity.window.statusBarColor = ContextCompat.getColor(activity, color)
    }

    fun setCustomerBtnTextFontSize(button: Button, fontSize: FontSizeType) {
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize.buttonTextSp)
    }
}
