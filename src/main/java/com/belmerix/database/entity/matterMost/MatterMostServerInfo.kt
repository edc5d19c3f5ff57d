package com.belmerix.database.entity.matterMost

/**
 * The chat server, token and newest post id of one care-team channel.
 */
data class MatterMostServerInfo(
    val teamId: String,
    val channelId: String,
    val serverInfo: String,
    val token: String,
    val postId: String
)
