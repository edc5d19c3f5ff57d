/*
 * Send stays disabled until the text matches Android's e-mail pattern, which is rechecked on every
 * edit. Pressing Send dismisses the dialog, then hands the untrimmed text to onEmail.
 */
package com.belmerix.utils.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.Patterns
import android.view.Window
import android.widget.Button
import android.widget.EditText
import androidx.core.widget.doAfterTextChanged
import com.belmerix.R

/** Asks for the e-mail address the service team may answer to; send is enabled for a valid one. */
class FeedbackEmailDialog(context: Context, private val onEmail: (String) -> Unit) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The title bar must be turned off before setContentView, which requestWindowFeature
        // requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_feedback_email)
        val editEmail = findViewById<EditText>(R.id.editFeedbackEmail)
        val btnSend = findViewById<Button>(R.id.btnFeedbackEmailSend)
        // The button starts disabled because the field starts empty.
        btnSend.isEnabled = false
        editEmail.doAfterTextChanged {
            btnSend.isEnabled = Patterns.EMAIL_ADDRESS.matcher(it.toString()).matches()
        }
        btnSend.setOnClickListener {
            dismiss()
            onEmail(editEmail.text.toString())
        }
    }
}
