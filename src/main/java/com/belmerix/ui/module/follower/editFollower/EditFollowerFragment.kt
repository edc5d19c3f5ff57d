/*
 * Shows a follower's name taken from the fragment arguments. The two-argument constructor stores
 * the id and name there, so both survive when the system recreates the fragment through the empty
 * constructor.
 */
package com.belmerix.ui.module.follower.editFollower

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.belmerix.R

/**
 * Shows one follower, opened from its cell in the followers grid.
 */
class EditFollowerFragment() : Fragment(R.layout.fragment_edit_follower) {

    constructor(id: String, name: String) : this() {
        arguments = bundleOf(ARG_ID to id, ARG_NAME to name)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<AppCompatTextView>(R.id.textEditFollowerName).text =
            requireArguments().getString(ARG_NAME)
    }

    companion object {
        const val ARG_ID = "id"
        const val ARG_NAME = "name"
    }
}
