/*
 * Pairs the followers screen with its presenter. The view draws the grid of followers and invite
 * links, the four sharing states, the invite and stop-sharing dialogs and a loading window. The
 * presenter loads from the database or the server, changes sharing, and decides whether an invite
 * is allowed.
 */
package com.belmerix.ui.module.follower.followerList

import android.content.BroadcastReceiver
import com.belmerix.widget.followers.FollowersCell

interface FollowersListContract {

    interface View {
        fun setGridLayout(followers: List<FollowersCell>, followerLinks: List<FollowersCell>)
        fun setStandbyStatus()
        fun setSharingStatus()
        fun setPauseStatus()
        fun setErrorStatus()
        fun showInviteFollower()
        fun showStopSharingConfirm()
        fun showCannotInvite()
        fun showNoNetwork()
        fun onListFollowersFail(errMsg: String)
        fun showLoadingWindow()
        fun removeLoadingWindow()
    }

    interface Presenter {
        val broadcastReceiver: BroadcastReceiver
        fun getFollowerFromDB()
        fun getFollowerFromAPI()
        fun onResume(view: View)
        fun onPause()
        fun stopSharing()
        fun onSharingStatusChange()
        fun checkCanInviteFollower()
    }
}
