package com.belmerix.database.entity.health_data

/**
 * A blood-pressure reading; [createTime] is yyyyMMddHHmmss. At most one reading is kept per minute.
 */
data class HealthData(
    val systolic: Int,
    val diastolic: Int,
    val pulse: Int,
    val createTime: String,
    var isSynced: Int = 0
) {
    val createTimeForMinute: String get() = createTime.take(12)
}
