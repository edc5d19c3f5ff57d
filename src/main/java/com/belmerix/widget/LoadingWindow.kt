package com.belmerix.widget

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import com.belmerix.R

/** A full-screen window with a spinner that holds off touches until it is dismissed. */
class LoadingWindow : PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) {

    /** Does nothing without an anchor (the activity's window is gone). */
    override fun showAsDropDown(anchor: View?, xoff: Int, yoff: Int) {
        if (anchor == null) return
        if (contentView == null) {
            contentView = LayoutInflater.from(anchor.context).inflate(R.layout.window_loading, null)
        }
        super.showAsDropDown(anchor, xoff, yoff)
    }

    fun onDismissLoadingWindow() = dismiss()
}
