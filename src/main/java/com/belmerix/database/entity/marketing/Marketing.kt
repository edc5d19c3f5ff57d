package com.belmerix.database.entity.marketing

/**
 * A stored post. [type]: 0 marketing, 1 control channel, 2 system post, 3 delete-account post.
 */
data class Marketing(val title: String, val content: String, val date: String, val isImportant: Int, val type: Int)
