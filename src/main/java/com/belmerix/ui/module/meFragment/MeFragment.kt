package com.belmerix.ui.module.meFragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.belmerix.R
import com.belmerix.gp920beta.utilities.Profile
import com.belmerix.ui.module.follower.FollowersActivity
import com.belmerix.ui.module.ju_bao.JuBaoActivity

/** The Me tab: the signed-in account, its notice after a clinic-relationship message, followers, feedback and service. */
class MeFragment : Fragment() {

    private var notification = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_me, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.textMeName).text = Profile.getInstance(context).name
        view.findViewById<View>(R.id.btnMeFollowers).setOnClickListener { FollowersActivity.intentForResult(requireActivity()) }
        view.findViewById<View>(R.id.btnMeFeedback).setOnClickListener { JuBaoActivity.intentFromMeFragment(requireActivity()) }
        view.findViewById<View>(R.id.btnMeService).setOnClickListener { JuBaoActivity.intent(requireActivity()) }
        setNotification(notification)
    }

    /** May come before the view exists (the tab is added asynchronously); it is applied once the view is made. */
    fun setNotification(show: Boolean) {
        notification = show
        view?.findViewById<View>(R.id.textMeNotice)?.visibility = if (show) View.VISIBLE else View.GONE
    }
}
