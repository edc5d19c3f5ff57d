/*
 * One stored invite link and its date, both kept as text.
 */
package com.belmerix.database.entity.follower

data class FollowerInviteLink(val link: String, val date: String)
