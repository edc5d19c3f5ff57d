package com.belmerix.utils

import android.app.Activity
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog

/** Shows a dialog as wide as the screen. */
object AlertDialogUtils {
    fun showWithScreenWidth(activity: Activity, dialog: AlertDialog) {
        dialog.show()
        dialog.window?.setLayout(activity.resources.displayMetrics.widthPixels, WindowManager.LayoutParams.WRAP_CONTENT)
    }

    fun showWithScreenWidth(activity: Activity, builder: AlertDialog.Builder) = showWithScreenWidth(activity, builder.create())
}

fun AlertDialog.Builder.showWithScreenWidth(activity: Activity) = AlertDialogUtils.showWithScreenWidth(activity, this)
