package com.belmerix.ui.module.follower

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.belmerix.R
import com.belmerix.ui.module.follower.followerList.FollowersListFragment

/**
 * Hosts the followers list and the screens it opens, all in constraintFollowerActivityContainer.
 * A new intent with "newFollower" (a new-follower notification while open) reloads the list from
 * the server at once, or, while another screen covers the list, when the list is shown again.
 */
class FollowersActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_followers)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.constraintFollowerActivityContainer, FollowersListFragment(), FollowersListFragment.TAG)
                .commit()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val list = supportFragmentManager.findFragmentByTag(FollowersListFragment.TAG) as? FollowersListFragment
        if (list?.isVisible == true) {
            list.checkNewFollower()
        }
    }

    companion object {
        const val REQUEST_CODE = 6001

        fun intentForResult(activity: Activity) {
            activity.startActivityForResult(Intent(activity, FollowersActivity::class.java), REQUEST_CODE)
        }
    }
}
