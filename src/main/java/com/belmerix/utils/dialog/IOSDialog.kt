/*
 * The Builder collects texts, listeners and the positive button's style. show() then inflates the
 * dialog_ios layout, fills in the title and message, and wires both buttons to a new dialog using
 * the DialogInterface button constants. Each show() call makes a new dialog, so one Builder can
 * show several.
 */
package com.belmerix.utils.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Typeface
import android.view.LayoutInflater
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.annotation.StyleRes
import androidx.core.content.ContextCompat
import com.belmerix.R

/** An alert in the iOS manner: title, message and two buttons side by side. */
class IOSDialog(context: Context, @StyleRes theme: Int) : Dialog(context, theme) {

    class Builder(private val context: Context, @StyleRes private val theme: Int) {
        private var title: String? = null
        private var message: String? = null
        private var positiveText: String? = null
        private var positiveListener: ((DialogInterface, Int) -> Unit)? = null
        private var negativeText: String? = null
        private var negativeListener: ((DialogInterface, Int) -> Unit)? = null
        /**
         * This holds a colour resource id, which is resolved only in show().
         */
        @ColorRes
        private var positiveTextColor: Int? = null
        private var positiveTextBold = false

        /**
         * Without a theme, the CareBaseDialogStyle theme is used.
         */
        constructor(context: Context) : this(context, R.style.CareBaseDialogStyle)

        fun setTitle(title: String) = apply { this.title = title }

        /**
         * The resource is resolved to text right away with the builder's context.
         */
        fun setMessage(@StringRes message: Int) = setMessage(context.getString(message))

        fun setMessage(message: String) = apply { this.message = message }

        fun setPositiveButton(@StringRes text: Int, listener: ((DialogInterface, Int) -> Unit)?) =
            setPositiveButton(context.getString(text), listener)

        fun setPositiveButton(text: String, listener: ((DialogInterface, Int) -> Unit)?) = apply {
            positiveText = text
            positiveListener = listener
        }

        fun setNegativeButton(@StringRes text: Int, listener: ((DialogInterface, Int) -> Unit)?) =
            setNegativeButton(context.getString(text), listener)

        fun setNegativeButton(text: String, listener: ((DialogInterface, Int) -> Unit)?) = apply {
            negativeText = text
            negativeListener = listener
        }

        /** A null colour keeps the button's own colour. */
        fun setPositiveButtonTextStyle(@ColorRes color: Int?, bold: Boolean) = apply {
            positiveTextColor = color
            positiveTextBold = bold
        }

        fun show(): IOSDialog {
            val dialog = IOSDialog(context, theme)
            // Inflated with no parent, so the root's layout parameters from XML are not applied.
            val view = LayoutInflater.from(context).inflate(R.layout.dialog_ios, null)
            view.findViewById<TextView>(R.id.textIOSDialogTitle).showText(title)
            view.findViewById<TextView>(R.id.textIOSDialogMessage).showText(message)
            dialog.bindButton(view.findViewById(R.id.btnIOSDialogNegative), negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE)
            val positive = view.findViewById<TextView>(R.id.btnIOSDialogPositive)
            dialog.bindButton(positive, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE)
            // Colour and bold are applied after the button is bound, overriding its XML style.
            // Bold keeps the current typeface family.
            positiveTextColor?.let { positive.setTextColor(ContextCompat.getColor(context, it)) }
            if (positiveTextBold) positive.setTypeface(positive.typeface, Typeface.BOLD)
            dialog.setContentView(view)
            dialog.show()
            return dialog
        }
    }
}
