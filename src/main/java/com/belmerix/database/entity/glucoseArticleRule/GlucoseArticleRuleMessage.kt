/*
 * One stored message with its unread count and push time.
 */
package com.belmerix.database.entity.glucoseArticleRule

data class GlucoseArticleRuleMessage(val content: String, val unreadCount: Int, val pushTime: String)
