package com.belmerix.gp920beta.dialog

import android.app.Activity
import android.app.Dialog
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.belmerix.R

/** Tells that the phone and the meter are bonded while the meter's data are read. */
class PairedSuccessfullyDialog(activity: Activity) : Dialog(activity) {
    init {
        setContentView(TextView(activity).apply {
            setText(R.string.paired_successfully)
            setPadding(48, 32, 48, 32)
            setBackgroundColor(ContextCompat.getColor(activity, R.color.enterprise_springgreen))
        })
    }
}
