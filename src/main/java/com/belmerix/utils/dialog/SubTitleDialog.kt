/*
 * Builds and shows a themed dialog from the dialog_sub_title layout. The Builder only collects
 * texts, gravities, listeners and flags. show() creates the dialog, fills each view and shows it,
 * so nothing set on the Builder afterwards reaches that dialog. The two file-level helpers do the
 * per-view work: showText hides a TextView whose value is null, and bindButton wires a button so
 * that a click dismisses the dialog before its listener runs.
 */
package com.belmerix.utils.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.annotation.StyleRes
import androidx.core.content.ContextCompat
import com.belmerix.R

/** A dialog with a title, an optional sub title and picture, a message and up to two buttons. */
class SubTitleDialog(context: Context, @StyleRes theme: Int) : Dialog(context, theme) {

    /**
     * Used with no setters, the Builder shows an empty, cancelable dialog: every text view and
     * both buttons are gone, and the close button is hidden.
     */
    class Builder(private val context: Context, @StyleRes private val theme: Int) {
        private var title: String? = null
        private var subTitle: String? = null
        private var subTitleGravity = Gravity.CENTER
        private var message: String? = null
        private var messageGravity = Gravity.CENTER
        private var positiveText: String? = null
        private var positiveListener: ((DialogInterface, Int) -> Unit)? = null
        private var negativeText: String? = null
        private var negativeListener: ((DialogInterface, Int) -> Unit)? = null
        private var cancelable = true
        private var closeButtonEnable = false
        private var positiveBackgroundDefault = true
        private var gif: Int? = null

        fun setTitle(@StringRes title: Int) = setTitle(context.getString(title))

        fun setTitle(title: String) = apply { this.title = title }

        /**
         * Unlike title and message, the sub title has no String overload. The gravity is any
         * Gravity constant, such as Gravity.START.
         */
        fun setSubTitle(@StringRes subTitle: Int, gravity: Int) = apply {
            this.subTitle = context.getString(subTitle)
            subTitleGravity = gravity
        }

        fun setMessage(@StringRes message: Int, gravity: Int) = setMessage(context.getString(message), gravity)

        fun setMessage(message: String, gravity: Int) = apply {
            this.message = message
            messageGravity = gravity
        }

        /**
         * A null listener still gives a working button, because bindButton dismisses the dialog
         * before it tries the listener.
         */
        fun setPositiveButton(@StringRes text: Int, listener: ((DialogInterface, Int) -> Unit)?) = apply {
            positiveText = context.getString(text)
            positiveListener = listener
        }

        fun setNegativeButton(@StringRes text: Int, listener: ((DialogInterface, Int) -> Unit)?) = apply {
            negativeText = context.getString(text)
            negativeListener = listener
        }

        fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }

        fun setCloseButtonEnable(enable: Boolean) = apply { closeButtonEnable = enable }

        /** false draws the positive button like the negative one, for two equal choices. */
        fun setPositiveButtonBackgroundDefault(isDefault: Boolean) = apply { positiveBackgroundDefault = isDefault }

        fun setGif(@DrawableRes gif: Int) = apply { this.gif = gif }

        /**
         * Each call makes a new dialog, so calling show() twice opens two dialogs that share the
         * same listeners.
         */
        fun show(): SubTitleDialog {
            val dialog = SubTitleDialog(context, theme)
            val view = LayoutInflater.from(context).inflate(R.layout.dialog_sub_title, null)
            // The title takes showText's default centre gravity because the Builder holds no
            // gravity for it.
            view.findViewById<TextView>(R.id.textSubTitleDialogTitle).showText(title)
            view.findViewById<TextView>(R.id.textSubTitleDialogSubTitle).showText(subTitle, subTitleGravity)
            view.findViewById<TextView>(R.id.textSubTitleDialogMessage).showText(message, messageGravity)
            // Without a gif, the image view keeps whatever visibility the layout declares; only a
            // set resource makes it visible here.
            gif?.let {
                view.findViewById<ImageView>(R.id.imgSubTitleDialogGif).apply {
                    setImageResource(it)
                    visibility = View.VISIBLE
                }
            }
            view.findViewById<View>(R.id.btnSubTitleDialogClose).apply {
                visibility = if (closeButtonEnable) View.VISIBLE else View.GONE
                // The close button dismisses the dialog without calling either listener.
                setOnClickListener { dialog.dismiss() }
            }
            // Each button passes the DialogInterface constant for its role as the listener's
            // second argument.
            dialog.bindButton(view.findViewById(R.id.btnSubTitleDialogNegative), negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE)
            val positive = view.findViewById<TextView>(R.id.btnSubTitleDialogPositive)
            dialog.bindButton(positive, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE)
            // This runs after bindButton, so it changes only the positive button's look, not its
            // visibility or click handling.
            if (!positiveBackgroundDefault) {
                positive.setBackgroundResource(R.color.transparency_100)
                positive.setTextColor(ContextCompat.getColor(context, R.color.enterprise_blue))
            }
            dialog.setContentView(view)
            dialog.setCancelable(cancelable)
            dialog.show()
            return dialog
        }
    }
}

/**
 * Only null hides the view; an empty string leaves it visible, so a blank label gives an empty but
 * visible button.
 */
internal fun TextView.showText(value: CharSequence?, textGravity: Int = Gravity.CENTER) {
    visibility = if (value == null) View.GONE else View.VISIBLE
    text = value
    gravity = textGravity
}

/** Shows the button when it has a label; a click closes the dialog, then runs the listener. */
internal fun Dialog.bindButton(button: TextView, label: CharSequence?, listener: ((DialogInterface, Int) -> Unit)?, which: Int) {
    button.showText(label)
    button.setOnClickListener {
        // Dismissing first means the listener runs on an already closed dialog, which it receives
        // as the DialogInterface.
        dismiss()
        listener?.invoke(this, which)
    }
}
