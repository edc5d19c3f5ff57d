package com.belmerix.utils

/**
 * Which avatars Avatars reads: the user's own, or those downloaded for followers. Each kind lives
 * in its own folder under filesDir.
 */
enum class AvatarType(val directory: String) {
    Default("avatar"),
    Follower("avatar/follower")
}
