/*
 * Drives a refresh as one chain: check the network, list followers and store them, list invite
 * links and store them, fetch the sharing status, then redraw the grid from the database and pick
 * the status. A failure at any step ends the chain in the error state. Sharing changes reuse the
 * same status listener, so they redraw the same way. The view is held only between onResume and
 * onPause; answers that arrive while it is null still update the flags but draw nothing.
 */
package com.belmerix.ui.module.follower.followerList

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.belmerix.database.dataSource.IFollowerDataSource
import com.belmerix.database.dataSource.IFollowerLinkDataSource
import com.belmerix.database.entity.follower.Follower
import com.belmerix.database.entity.follower.FollowerInviteLink
import com.belmerix.executor.AppExecutors
import com.belmerix.gp920beta.networks.NetworkController
import com.belmerix.gp920beta.networks.callbacks.follower.ListFollowerCallback
import com.belmerix.gp920beta.networks.callbacks.follower.ListSharingFollowerLinkCallback
import com.belmerix.gp920beta.networks.callbacks.follower.SharingStatusCallback
import com.belmerix.gp920beta.utilities.NetworkUtil
import com.belmerix.widget.followers.FollowersCell

/**
 * Loads followers and invite links (stored copy first, then the server's, which replaces it) and
 * keeps the sharing status: standby without followers, else sharing or paused as the server says,
 * error when the server can't be reached. Server answers arrive on OkHttp's thread and are handed
 * to the view on the main thread.
 */
class FollowersListPresenter(
    private val context: Context,
    private val networkController: NetworkController,
    private val appExecutors: AppExecutors,
    private val followerDataSource: IFollowerDataSource,
    private val followerLinkDataSource: IFollowerLinkDataSource,
    private var view: FollowersListContract.View?
) : FollowersListContract.Presenter {

    private var isSharing = false
    /**
     * Set from the last follower list fetched. Before any fetch it is false, so a status answer
     * alone shows standby.
     */
    private var hasFollowers = false

    /**
     * Any broadcast it receives redraws the grid from the stored data only, with no server call.
     */
    override val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            getFollowerFromDB()
        }
    }

    override fun getFollowerFromDB() {
        // Links are read inside the followers callback, so the grid gets both lists in one call.
        followerDataSource.getAllFollowers { followers ->
            followerLinkDataSource.getAllFollowerLinks { links ->
                view?.setGridLayout(
                    followers.map { FollowersCell.Followers(it.id, it.name) },
                    links.map { FollowersCell.Inviting(it.link, it.date) }
                )
            }
        }
    }

    /** The server's lists replace the stored ones; the grid is then read back from the database. */
    override fun getFollowerFromAPI() {
        // When offline, no request is made and no loading window is shown; the error status
        // appears directly.
        if (!NetworkUtil.getConnectivityEnable(context)) {
            view?.setErrorStatus()
            return
        }
        view?.showLoadingWindow()
        networkController.listFollower(object : ListFollowerCallback.Listener {
            override fun onSuccess(followerList: List<Follower>) {
                // Stored followers are replaced before the links are requested, so if the links
                // request fails, the new followers stay stored.
                followerDataSource.deleteAllAndInsert(followerList)
                hasFollowers = followerList.isNotEmpty()
                getFollowerLinkFromAPI()
            }

            // Every failure switches to the main thread before touching the view.
            override fun onFail(errorMessage: String) = onMain { showError() }
        })
    }

    private fun getFollowerLinkFromAPI() {
        networkController.listFollowerLink(object : ListSharingFollowerLinkCallback.Listener {
            override fun onSuccess(followerInviteLinkList: List<FollowerInviteLink>) {
                followerLinkDataSource.deleteAllAndInsert(followerInviteLinkList)
                networkController.getSharingStatus(sharingStatusListener)
            }

            override fun onFail(errorMessage: String) = onMain { showError() }
        })
    }

    private val sharingStatusListener = object : SharingStatusCallback.Listener {
        // Both the refresh chain and setSharing end here, so changing the sharing status also
        // reloads the grid from the database.
        override fun onSuccess(isSharing: Boolean) = onMain {
            // The answer is kept so that onSharingStatusChange knows whether a tap stops or starts
            // sharing.
            this@FollowersListPresenter.isSharing = isSharing
            view?.removeLoadingWindow()
            getFollowerFromDB()
            when {
                // Having no followers takes precedence over the server's flag: with none, standby
                // is shown even when sharing is on.
                !hasFollowers -> view?.setStandbyStatus()
                isSharing -> view?.setSharingStatus()
                else -> view?.setPauseStatus()
            }
        }

        override fun onFail(errorMessage: String) = onMain { showError() }
    }

    private fun showError() {
        view?.removeLoadingWindow()
        view?.setErrorStatus()
    }

    private fun onMain(block: () -> Unit) = appExecutors.mainThread().execute(block)

    override fun onResume(view: FollowersListContract.View) {
        this.view = view
    }

    override fun onPause() {
        view?.removeLoadingWindow()
        // The loading window is removed while the view is still held. Dropping the view then keeps
        // later answers from drawing on a paused screen.
        view = null
    }

    override fun onSharingStatusChange() {
        // Stopping asks for confirmation first, while starting goes straight to the server.
        if (isSharing) {
            view?.showStopSharingConfirm()
        } else {
            setSharing(true)
        }
    }

    override fun stopSharing() = setSharing(false)

    private fun setSharing(sharing: Boolean) {
        view?.showLoadingWindow()
        networkController.setSharingStatus(sharing, sharingStatusListener)
    }

    override fun checkCanInviteFollower() {
        followerDataSource.getAllFollowers { followers ->
            followerLinkDataSource.getAllFollowerLinks { links ->
                if (followers.size + links.size >= FollowersListFragment.FOLLOWER_MAX_NUMBER) {
                    view?.showCannotInvite()
                } else {
                    view?.showInviteFollower()
                }
            }
        }
    }
}
