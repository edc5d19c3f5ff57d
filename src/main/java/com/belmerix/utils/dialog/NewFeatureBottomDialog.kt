/*
 * Shows one version's notes in a dialog built in code. newInstance packs a NewFeatureVersionData
 * into the fragment's arguments, and onCreateView reads it back to fill a title, a body and a
 * button. The button closes the dialog and passes the data's target to the hosting activity, if
 * that activity implements NewFeatureBottomDialogCallback.
 */
package com.belmerix.utils.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.belmerix.R
import com.belmerix.utils.model.NewFeatureVersionData

/** Tells what the new version brings; closing it hands the feature's target to the host. */
class NewFeatureBottomDialog : DialogFragment() {

    companion object {
        val TAG = "NewFeatureBottomDialog"
        private const val DATA = "data"

        /**
         * The data goes into the arguments rather than a field because the framework restores a
         * fragment's arguments when it recreates the fragment.
         */
        fun newInstance(data: NewFeatureVersionData) = NewFeatureBottomDialog().apply {
            arguments = Bundle().apply { putSerializable(DATA, data) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Both requireArguments and the cast throw if DATA is missing, so the dialog must be
        // created through newInstance.
        val data = requireArguments().getSerializable(DATA) as NewFeatureVersionData
        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 48, 48, 48)
            addView(TextView(context).apply { text = data.version; textSize = 18f })
            addView(TextView(context).apply { text = data.content })
            addView(Button(context).apply {
                setText(R.string.i_got_it)
                setOnClickListener {
                    dismiss()
                    (activity as? NewFeatureBottomDialogCallback)?.onNewFeatureBottomDialogDismiss(data.target)
                }
            })
        }
    }
}
