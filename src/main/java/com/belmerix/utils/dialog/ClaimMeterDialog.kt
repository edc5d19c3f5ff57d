/*
 * Builder.show builds the whole layout in code: an optional title, one checkbox per map entry,
 * then the negative and positive buttons, each added only if set. Every button dismisses the
 * dialog before its callback runs. Each show() call makes and shows a new dialog.
 */
package com.belmerix.utils.dialog

import android.app.Dialog
import android.content.Context
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.annotation.StyleRes

/** Lists the meters (serial → undefined readings) and hands the checked serials to the positive button. */
class ClaimMeterDialog(context: Context, @StyleRes style: Int) : Dialog(context, style) {

    class Builder(private val context: Context, @StyleRes private val style: Int) {
        /**
         * A title of 0 means no title view is added.
         */
        private var title = 0
        /**
         * The map's iteration order sets the checkbox order.
         */
        private var list: Map<String, Int> = emptyMap()
        private var cancelable = true
        private var negative: Pair<Int, (Dialog, Int) -> kotlin.Unit>? = null
        private var positive: Pair<Int, (Dialog, Int, List<String>) -> kotlin.Unit>? = null

        fun setTitle(@StringRes title: Int) = apply { this.title = title }
        fun setList(list: Map<String, Int>) = apply { this.list = list }
        fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }
        fun setNegativeButton(@StringRes text: Int, callback: (Dialog, Int) -> kotlin.Unit) = apply { negative = text to callback }
        fun setPositiveButton(@StringRes text: Int, callback: (Dialog, Int, List<String>) -> kotlin.Unit) =
            apply { positive = text to callback }

        fun show(): ClaimMeterDialog {
            val dialog = ClaimMeterDialog(context, style)
            // This padding is in raw pixels, not dp.
            val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 48, 48, 48) }
            if (title != 0) root.addView(TextView(context).apply { setText(title); textSize = 18f })
            // Each box is labelled "serial (count)" and tagged with the serial. For example, entry
            // "A" to 3 shows "A (3)" and reports "A".
            val boxes = list.map { (meterSn, count) ->
                CheckBox(context).apply { text = "$meterSn ($count)"; tag = meterSn }.also { root.addView(it) }
            }
            negative?.let { (text, callback) ->
                root.addView(Button(context).apply {
                    setText(text)
                    // The negative callback gets 0 as its which argument.
                    setOnClickListener { dialog.dismiss(); callback(dialog, 0) }
                })
            }
            positive?.let { (text, callback) ->
                root.addView(Button(context).apply {
                    setText(text)
                    setOnClickListener {
                        dialog.dismiss()
                        // The positive callback gets 1 and the serials of the checked boxes in
                        // list order. With none checked it gets an empty list.
                        callback(dialog, 1, boxes.filter { it.isChecked }.map { it.tag as String })
                    }
                })
            }
            dialog.setContentView(root)
            dialog.setCancelable(cancelable)
            dialog.show()
            return dialog
        }
    }
}
