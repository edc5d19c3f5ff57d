/*
 * One stored follower, with both fields read back as text.
 */
package com.belmerix.database.entity.follower

data class Follower(val id: String, val name: String)
