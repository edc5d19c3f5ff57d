/*
 * Shows a DialogFragment whose view comes from dialog_loading_view, with the constructor's message
 * in its text view.
 */
package com.belmerix.widget

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import com.belmerix.R

/** A spinner with a short message, shown while the app waits. */
class LoadingViewDialog(@StringRes private val message: Int = R.string.loading_view_default_message) : DialogFragment() {

    private var canceledOnTouchOutside = true

    /**
     * Must be called before the dialog is created, because onCreateDialog reads the flag only once
     * and later calls do not reach an existing dialog.
     */
    fun setCanceledOnTouchOutside(cancel: Boolean) {
        canceledOnTouchOutside = cancel
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        super.onCreateDialog(savedInstanceState).apply { setCanceledOnTouchOutside(canceledOnTouchOutside) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_loading_view, container, false).apply {
            findViewById<TextView>(R.id.textLoadingViewMessage).setText(message)
        }
}
