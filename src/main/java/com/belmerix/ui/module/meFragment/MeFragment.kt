package com.belmerix.ui.module.meFragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.belmerix.R
import com.belmerix.gp920beta.utilities.Profile

/** The Me tab: the signed-in account and, after a clinic-relationship message, its notice. */
class MeFragment : Fragment() {

    private var notification = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.activity_plain_screen, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.textPlainTitle).text = Profile.getInstance(context).name
        setNotification(notification)
    }

    /** May come before the view exists (the tab is added asynchronously); it is applied once the view is made. */
    fun setNotification(show: Boolean) {
        notification = show
        view?.findViewById<TextView>(R.id.textPlainBody)?.text = if (show) getString(R.string.me_notice) else ""
    }
}
