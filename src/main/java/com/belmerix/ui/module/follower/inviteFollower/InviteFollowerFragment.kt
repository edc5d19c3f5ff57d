package com.belmerix.ui.module.follower.inviteFollower

import androidx.fragment.app.Fragment
import com.belmerix.R

/**
 * Tells how a follower is invited, opened from the followers grid while there is room for one.
 */
class InviteFollowerFragment : Fragment(R.layout.fragment_invite_follower)
