package com.belmerix.database.dataSource

import com.belmerix.database.entity.follower.Follower

interface IFollowerDataSource {
    /** Replaces the stored followers with [followers]. */
    fun deleteAllAndInsert(followers: List<Follower>)

    fun getAllFollowers(callback: (List<Follower>) -> Unit)
}
