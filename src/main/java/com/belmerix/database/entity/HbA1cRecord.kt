package com.belmerix.database.entity

/**
 * An HbA1c result. [recordKey] is the server's key ("" until uploaded), [effectiveDate] UTC yyyyMMddHHmmss.
 */
data class HbA1cRecord(
    val recordKey: String,
    val effectiveDate: String,
    val hbA1cValue: Float,
    val source: String,
    private val manual: Int,
    private val syncToServer: Int
) {
    var id: Long = 0

    fun isManual(): Int = manual

    fun isSyncToServer(): Int = syncToServer
}
