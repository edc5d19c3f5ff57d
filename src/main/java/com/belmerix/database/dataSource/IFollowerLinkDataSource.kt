package com.belmerix.database.dataSource

import com.belmerix.database.entity.follower.FollowerInviteLink

interface IFollowerLinkDataSource {
    /** Replaces the stored invite links with [links]. */
    fun deleteAllAndInsert(links: List<FollowerInviteLink>)

    fun getAllFollowerLinks(callback: (List<FollowerInviteLink>) -> Unit)
}
