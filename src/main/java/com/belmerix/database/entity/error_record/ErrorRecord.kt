package com.belmerix.database.entity.error_record

/**
 * One error entry read from a meter.
 */
data class ErrorRecord(
    val meterSn: String,
    val errorNumber: Int,
    val glucose: Int,
    val customerCode: Int,
    val formulaCode: Int,
    val current: Float,
    val thermal: Float,
    val dateTime: String,
    val isSynced: Int
)
