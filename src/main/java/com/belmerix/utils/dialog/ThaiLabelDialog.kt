/*
 * Builds a themed dialog entirely in code: a vertical layout holds a title, a content text and,
 * only if setPositiveButton was called, one button. show() reads the Builder's fields once, so
 * later setter calls do not change that dialog.
 */
package com.belmerix.utils.dialog

import android.app.Dialog
import android.content.Context
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.annotation.StyleRes

class ThaiLabelDialog(context: Context, @StyleRes style: Int) : Dialog(context, style) {

    class Builder(private val context: Context, @StyleRes private val style: Int) {
        /**
         * Zero means unset, yet show() still passes it to setText, which needs a valid string
         * resource. Title and content must therefore be set before show().
         */
        private var title = 0
        private var content = 0
        private var cancelable = true
        private var positive: Pair<Int, (Dialog, Int) -> kotlin.Unit>? = null

        fun setTitle(@StringRes title: Int) = apply { this.title = title }
        fun setContent(@StringRes content: Int) = apply { this.content = content }
        fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }
        fun setPositiveButton(@StringRes text: Int, callback: (Dialog, Int) -> kotlin.Unit) = apply { positive = text to callback }

        fun show(): ThaiLabelDialog {
            val dialog = ThaiLabelDialog(context, style)
            val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 48, 48, 48) }
            root.addView(TextView(context).apply { setText(title); textSize = 18f })
            root.addView(TextView(context).apply { setText(content) })
            positive?.let { (text, callback) ->
                root.addView(Button(context).apply {
                    setText(text)
                    // The callback always receives 1 as its second argument, and only after the
                    // dialog has been dismissed.
                    setOnClickListener { dialog.dismiss(); callback(dialog, 1) }
                })
            }
            dialog.setContentView(root)
            dialog.setCancelable(cancelable)
            dialog.show()
            return dialog
        }
    }
}
