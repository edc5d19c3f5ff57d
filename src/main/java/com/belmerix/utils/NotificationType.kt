package com.belmerix.utils

/** The `type` of a push message; the app's bottom tabs and screens are chosen by it. */
enum class NotificationType(val value: Int) {
    DEFAULT(0),
    NEW_POCT_DATA(1),
    NEW_COMMENT(2),
    A1C_DATA(3),
    CLINIC_RELATIONSHIP(4),
    MATTER_MOST_CLINIC(5),
    MARKETING_EVENT(6),
    THIRD_PARTY_AUTH(7),
    GLUCOSE_ARTICLE_RULE(8),
    HEALTH_DATA(9),
    CONTROL_CHANNEL(10),
    NEW_FOLLOWER(11),
    SYSTEM_POST(12),
    DELETE_ACCOUNT_POST(13),
    DELETE_FOLLOWER(14),
    SILENT_LOG(15),
    DMS_ADD_RELATION(16);

    companion object {
        @JvmStatic
        fun getNotificationType(value: Int): NotificationType = values().firstOrNull { it.value == value } ?: DEFAULT
    }
}
