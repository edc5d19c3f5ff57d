package com.belmerix.widget.followers

/**
 * What one slot of the followers grid shows: a follower, a pending invite link, or nothing yet.
 */
sealed class FollowersCell {
    data class Followers(val id: String, val name: String) : FollowersCell()
    data class Inviting(val link: String, val date: String) : FollowersCell()
    object Standby : FollowersCell()
}
