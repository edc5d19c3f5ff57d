/*
 * Shows a fixed grid of up to ten follower slots with a sharing-status panel, acting as the View
 * half of a presenter contract. onViewCreated builds the grid cells once and then creates the
 * presenter; onResume attaches this view to the presenter and loads followers from the database
 * and then the API. The presenter calls back into setGridLayout and the status setters. The
 * broadcast receiver is registered in onStart and unregistered in onStop, and the same methods
 * switch the shared Avatars type between Follower and Default. Detail screens are added over this
 * fragment and hide it, so onHiddenChanged reloads data when it is shown again.
 */
package com.belmerix.ui.module.follower.followerList

import android.content.Context
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.get
import androidx.fragment.app.Fragment
import com.belmerix.GP920Application
import com.belmerix.R
import com.belmerix.databinding.FragmentFollowersListBinding
import com.belmerix.executor.AppExecutors
import com.belmerix.extensions.getCompatColor
import com.belmerix.gp920beta.utilities.Avatars
import com.belmerix.ui.module.base.BaseFragment
import com.belmerix.ui.module.follower.editFollower.EditFollowerFragment
import com.belmerix.ui.module.follower.inviteFollower.InviteFollowerFragment
import com.belmerix.ui.module.follower.shareFollowerLink.ShareFollowerQRCodeDialogFragment
import com.belmerix.utils.AvatarType
import com.belmerix.utils.ScreenUtils
import com.belmerix.utils.dialog.IOSDialog
import com.belmerix.utils.mixpanel.MixPanelHelper
import com.belmerix.widget.LoadingWindow
import com.belmerix.widget.followers.FollowersCell
import com.belmerix.widget.followers.FollowersViewCell

/**
 * Click handling for the header and share buttons goes through onClick, while grid cells call
 * showFollowerInfo through their own listeners.
 */
class FollowersListFragment : BaseFragment(), FollowersListContract.View, View.OnClickListener {

    /**
     * Assigned in onCreateView, so every other member reads it only after the view exists.
     */
    private lateinit var binding: FragmentFollowersListBinding

    /**
     * Assigned in initParam from onViewCreated, which runs before onStart and onResume, so the
     * lifecycle callbacks that use it find it set.
     */
    private lateinit var presenter: FollowersListContract.Presenter

    /**
     * Created on the first showLoadingWindow call and reused afterwards.
     */
    private var loadingWindow: LoadingWindow? = null

    /**
     * The avatar type set on this instance is switched by this fragment between Follower and
     * Default.
     */
    private val avatars =
        Avatars.getInstance(GP920Application.getInstance())

    companion object {
        val TAG: String = FollowersListFragment::class.java.simpleName
        // Sets how many cells generateGridLayoutCell creates and caps both fill loops in
        // setGridLayout.
        const val FOLLOWER_MAX_NUMBER = 10
        const val COLUMN_NUMBER = 4
        // Must stay in ascending order, because getGridRowColumn stops at the first entry larger
        // than the index. Skipping slot 8 leaves the first and last columns of the third row
        // empty, so the last two cells sit in its middle.
        val skipIndexInGridLayout = listOf(8)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Passing false leaves attaching the root to the fragment container.
        binding = FragmentFollowersListBinding.inflate(inflater, container, false)

        return binding.root
    }


    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // The cells must exist before the presenter can push data into them through setGridLayout.
        initView()
        initParam()
    }

    /**
     * Hiding with a fragment transaction does not pause this fragment, so onResume does not run
     * when a detail screen is popped. Reloading from the database here brings in edits made on
     * that screen.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            presenter.getFollowerFromDB()
        }
        // Runs on every hide or show change, but the intent flag limits it to one API fetch.
        checkNewFollower()
    }

    override fun onStart() {
        super.onStart()
        // onStop sets the Default type; the cells of a list shown again read the Follower folder.
        avatars.setAvatarType(AvatarType.Follower)
        activity?.run {
            val filter = IntentFilter()
            // The receiver is the presenter's, so it handles these download events.
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching it.
            filter.addAction("com.belmerix.gp920.follower_avatar_download_complete")
            registerReceiver(
                presenter.broadcastReceiver,
                filter,
                Context.RECEIVER_NOT_EXPORTED
            )
        }
    }

    override fun onStop() {
        super.onStop()
        // Undoes the Follower avatar type set in generateGridLayoutCell and onStart.
        avatars.setAvatarType(AvatarType.Default)
        activity?.run {
            unregisterReceiver(presenter.broadcastReceiver)
        }
    }

    override fun onResume() {
        super.onResume()
        // The presenter gets this view before either load, so the callbacks from both loads have a
        // target.
        presenter.onResume(this)
        // Cached database data is shown first, and the API result then replaces it.
        presenter.getFollowerFromDB()
        presenter.getFollowerFromAPI()
    }

    override fun onPause() {
        super.onPause()
        presenter.onPause()
    }

    override fun initParam() {
        // Passing this makes the fragment the view that receives all of the presenter's callbacks.
        presenter = FollowersListPresenter(
            GP920Application.getInstance(),
            networkController,
            AppExecutors.getInstance(),
            databaseManager.provideFollowerDataSource(),
            databaseManager.provideFollowerLinkDataSource(),
            this
        )
    }

    override fun initView() {
        binding.imgFollowersBack.setOnClickListener(this)
        binding.imgFollowersRight.setOnClickListener(this)
        binding.buttonFollowersShare.setOnClickListener(this)
        binding.btnFollowersListInit.setOnClickListener(this)
        generateGridLayoutCell()
    }

    /**
     * Child order equals the loop index i, not the grid position, so setGridLayout can reach cell
     * i with gridLayoutFollowers[i] even though a slot is skipped. Does nothing if the fragment
     * has no context.
     */
    private fun generateGridLayoutCell() {
        context?.run {
            avatars.setAvatarType(AvatarType.Follower)
            binding.gridLayoutFollowers.columnCount = COLUMN_NUMBER
            // Ten cells plus the skipped slot take three rows of four
            binding.gridLayoutFollowers.rowCount = 3
            for (i in 0 until FOLLOWER_MAX_NUMBER) {
                val (row, column) = i.getGridRowColumn()
                val item = FollowersViewCell(this).apply {
                    setAvatars(avatars)
                    // Every cell routes taps to showFollowerInfo, which decides from the cell's
                    // current content what to open.
                    setListener { follower -> this@FollowersListFragment.showFollowerInfo(follower) }
                }
                val layoutParams = GridLayout.LayoutParams().apply {
                    height = ViewGroup.LayoutParams.WRAP_CONTENT
                    width = ViewGroup.LayoutParams.WRAP_CONTENT
                    rowSpec = GridLayout.spec(row, 1, 1f)
                    columnSpec = GridLayout.spec(column, 1, GridLayout.CENTER, 1f)
                }
                binding.gridLayoutFollowers.addView(item, layoutParams)
            }
        }
    }

    /**
     * Fills cells in order, followers first and then invite links, sharing one counter, and sets
     * every cell left over to Standby. For example, 3 followers and 2 links fill cells 0–2 and
     * 3–4, and cells 5–9 become Standby. Entries past ten are logged and dropped.
     */
    override fun setGridLayout(followers: List<FollowersCell>, followerLinks: List<FollowersCell>) {
        setDisplayListStatus(followers, followerLinks)
        var gridCounter = 0
        for (follower in followers) {
            if (gridCounter >= FOLLOWER_MAX_NUMBER) {
                Log.e("", "Get out of maximum followers number 10")
                break
            }
            (binding.gridLayoutFollowers[gridCounter] as FollowersViewCell).setViewCell(follower)
            gridCounter++
        }
        for (followerLink in followerLinks) {
            if (gridCounter >= FOLLOWER_MAX_NUMBER) {
                Log.e("", "Get out of maximum followers number 10")
                break
            }
            (binding.gridLayoutFollowers[gridCounter] as FollowersViewCell).setViewCell(followerLink)
            gridCounter++
        }
        for (i in gridCounter until FOLLOWER_MAX_NUMBER) {
            (binding.gridLayoutFollowers[i] as FollowersViewCell).setViewCell(FollowersCell.Standby)
        }
    }

    /**
     * With no followers and no links the init group shows. With only links the inviting group
     * shows. Once any follower exists, both are hidden.
     */
    private fun setDisplayListStatus(
        followers: List<FollowersCell>,
        followerLinks: List<FollowersCell>
    ) {
        binding.groupFollowersListInit.visibility =
            if (followers.isEmpty() && followerLinks.isEmpty()) View.VISIBLE else View.GONE
        binding.groupFollowersListInviting.visibility =
            if (followers.isEmpty() && followerLinks.isNotEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Counts how many skipped slots lie at or below the index and shifts the index by that count.
     * For example, 9 ≥ 8 gives offset 1, so position 10 maps to row 2 and column 2. 7 gives
     * position 7, which is row 1 and column 3.
     */
    private fun Int.getGridRowColumn(): Pair<Int, Int> {
        var offset = 0
        for (number in skipIndexInGridLayout) {
            if (this >= number) {
                offset++
            } else {
                break
            }
        }
        val row = (this + offset) / COLUMN_NUMBER
        val column = (this + offset) % COLUMN_NUMBER
        return row to column
    }

    fun getFollowerFromAPI() {
        presenter.getFollowerFromAPI()
    }

    /**
     * Setting the extra back to false means later hide or show changes do not fetch again.
     * requireActivity throws if the fragment is detached.
     */
    internal fun checkNewFollower() {
        if (requireActivity().intent.getBooleanExtra("newFollower", false)) {
            presenter.getFollowerFromAPI()
            requireActivity().intent.putExtra("newFollower", false)
        }
    }

    /**
     * Cancelling the animation as well as hiding it stops it from playing while out of sight.
     */
    override fun setStandbyStatus() {
        binding.cardFollowersStatus.visibility = View.INVISIBLE
        binding.imgFollowersStatusSharing.visibility = View.INVISIBLE
        binding.textFollowerStatusContainer.visibility = View.GONE
        binding.animationFollowers.visibility = View.GONE
        binding.animationFollowers.cancelAnimation()
        binding.buttonFollowersShare.visibility = View.GONE
    }

    /**
     * Clears the background tints that setPauseStatus and setErrorStatus apply, then shows the
     * share button as white with dark text. Does nothing without a context.
     */
    override fun setSharingStatus() {
        context?.run {
            binding.cardFollowersStatus.visibility = View.INVISIBLE
            binding.imgFollowersStatusSharing.visibility = View.VISIBLE
            binding.textFollowerStatusContainer.visibility = View.VISIBLE
            binding.textFollowerStatusContainer.backgroundTintList = null
            binding.textFollowerStatus.text = this.getString(R.string.sharing)
            binding.textFollowerStatus.setBackgroundResource(R.drawable.bg_followers_status_sharing)
            binding.textFollowerStatus.backgroundTintList = null
            binding.animationFollowers.visibility = View.VISIBLE
            binding.animationFollowers.playAnimation()
            binding.buttonFollowersShare.visibility = View.VISIBLE
            binding.buttonFollowersShare.text = this.getString(R.string.pause_sharing)
            binding.buttonFollowersShare.setTextColor(this.getCompatColor(R.color.enterprise_darkgray))
            binding.buttonFollowersShare.backgroundTintList =
                ColorStateList.valueOf(this.getCompatColor(R.color.enterprise_white))
        }
    }

    /**
     * Swaps in the pause icon and the "start sharing" button, and stops the sharing animation.
     */
    override fun setPauseStatus() {
        context?.run {
            binding.cardFollowersStatus.visibility = View.VISIBLE
            binding.imgFollowersStatusSharing.visibility = View.INVISIBLE
            binding.imgFollowersStatus.setImageResource(R.drawable.ic_followers_status_pause)
            binding.textFollowerStatusContainer.visibility = View.VISIBLE
            binding.textFollowerStatusContainer.backgroundTintList =
                ColorStateList.valueOf(this.getCompatColor(R.color.transparency_100))
            binding.textFollowerStatus.text = this.getString(R.string.paused)
            binding.textFollowerStatus.backgroundTintList =
                ColorStateList.valueOf(this.getCompatColor(R.color.enterprise_darkgray))
            binding.animationFollowers.visibility = View.GONE
            binding.animationFollowers.cancelAnimation()
            binding.buttonFollowersShare.visibility = View.VISIBLE
            binding.buttonFollowersShare.text = this.getString(R.string.start_sharing)
            binding.buttonFollowersShare.setTextColor(ContextCompat.getColor(this, R.color.enterprise_white))
            binding.buttonFollowersShare.backgroundTintList = null
        }
    }

    /**
     * Hides the share button entirely, so the user cannot toggle sharing from the error state.
     */
    override fun setErrorStatus() {
        context?.run {
            binding.cardFollowersStatus.visibility = View.VISIBLE
            binding.imgFollowersStatusSharing.visibility = View.INVISIBLE
            binding.imgFollowersStatus.setImageResource(R.drawable.ic_followers_status_error)
            binding.textFollowerStatusContainer.visibility = View.VISIBLE
            binding.textFollowerStatusContainer.backgroundTintList =
                ColorStateList.valueOf(this.getCompatColor(R.color.transparency_100))
            binding.textFollowerStatus.text = this.getString(R.string.share_error)
            binding.textFollowerStatus.backgroundTintList =
                ColorStateList.valueOf(this.getCompatColor(R.color.enterprise_darkgray))
            binding.animationFollowers.visibility = View.GONE
            binding.animationFollowers.cancelAnimation()
            binding.buttonFollowersShare.visibility = View.INVISIBLE
        }
        // Runs outside the context check, so the toast is attempted even when the status views
        // were not updated.
        showNoNetwork()
    }

    override fun showInviteFollower() {
        val fragment = InviteFollowerFragment()
        // The new fragment is added rather than replacing this one, and this one is hidden.
        // Popping the back stack therefore shows this fragment again and triggers onHiddenChanged.
        parentFragmentManager.beginTransaction()
            .add(
                R.id.constraintFollowerActivityContainer,
                fragment,
                fragment.javaClass.simpleName
            ).addToBackStack(null).hide(this).commit()
    }

    /**
     * Followers open the edit screen and Inviting links open the QR-code screen. Any other cell,
     * such as Standby, yields null, so nothing is shown.
     */
    internal fun showFollowerInfo(follower: FollowersCell?) {
        val fragment: Fragment? = when (follower) {
            is FollowersCell.Followers -> {
                EditFollowerFragment(follower.id, follower.name)
            }

            is FollowersCell.Inviting -> {
                ShareFollowerQRCodeDialogFragment(follower.link, follower.date)
            }

            else -> {
                null
            }
        }
        fragment?.run {
            this@FollowersListFragment.parentFragmentManager.beginTransaction().add(
                R.id.constraintFollowerActivityContainer,
                fragment,
                fragment.javaClass.simpleName
            ).addToBackStack(this.javaClass.simpleName).hide(this@FollowersListFragment).commit()
        }
    }

    /**
     * stopSharing is called only on confirm; cancel just dismisses the dialog.
     */
    override fun showStopSharingConfirm() {
        IOSDialog.Builder(requireContext()).apply {
            setTitle(getString(R.string.pause_sharing))
            setMessage(R.string.pause_sharing_dialog_message)
            setNegativeButton(R.string.cancel, null)
            setPositiveButton(R.string.follower_confirm) { _, _ ->
                presenter.stopSharing()
            }
        }.show()
    }

    /**
     * An information-only dialog whose button has no action.
     */
    override fun showCannotInvite() {
        IOSDialog.Builder(requireContext()).also {
            it.setTitle(getString(R.string.follower_link_reach_limit))
            it.setPositiveButton(R.string.follower_confirm, null)
        }.show()
    }

    override fun showNoNetwork() {
        Toast.makeText(
            context,
            getString(R.string.please_check_connection),
            Toast.LENGTH_LONG
        ).show()
    }

    override fun onListFollowersFail(errMsg: String) {
        Toast.makeText(
            requireContext(),
            errMsg,
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * The status bar is tinted before the window shows. The window is anchored to the activity's
     * decor view at zero offset.
     */
    override fun showLoadingWindow() {
        ScreenUtils.changeStatusBarColor(activity, R.color.transparency_17)
        if (loadingWindow == null) {
            loadingWindow = LoadingWindow()
        }
        val window = requireActivity().window
        loadingWindow?.showAsDropDown(
            window?.decorView, 0, 0
        )
    }

    /**
     * The status bar color is restored only if a loading window was ever created.
     */
    override fun removeLoadingWindow() {
        loadingWindow?.run {
            onDismissLoadingWindow()
            ScreenUtils.changeStatusBarColor(activity, R.color.enterprise_white)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.imgFollowersBack -> {
                requireActivity().onBackPressed()
            }

            R.id.buttonFollowersShare -> {
                // The presenter decides the new state, which reaches this view as
                // setSharingStatus, setPauseStatus or showStopSharingConfirm.
                presenter.onSharingStatusChange()
            }

            R.id.btnFollowersListInit, R.id.imgFollowersRight -> {
                // The presenter answers with either showInviteFollower or showCannotInvite. The
                // analytics event fires either way.
                presenter.checkCanInviteFollower()
                MixPanelHelper.getInstance(requireContext())
                    .trigger(MixPanelHelper.MixPanelEvent.AddFollower)
            }
        }
    }

}
