package com.belmerix.utils

import com.belmerix.gp920beta.database.ConfigurationService

/**
 * Tells this app's Bluetooth meters from other advertisers by the model code their name starts
 * with, and holds the rules on meters: which a server type may pair (ketone meters only while the
 * ketones feature is on), which China no longer supports, and when a battery reading calls for the
 * low-battery dialog.
 */
object MeterDeviceUtils {
    /** Below this many volts the meter's battery should be changed. */
    private const val LOW_BATTERY_VOLTAGE = 2.6f

    private val GLOBAL_MODELS = listOf(
        "GM232", "GM233", "GM236", "GM282", "GM572", "GM722", "GM771", "GM772", "GM782", "NM702", "NM712", "NM722"
    )
    /** Pairable on a China server; the banned ones are listed so the user is told why they can't pair. */
    private val CHINA_MODELS = listOf("GM232", "GM233", "GM236", "GM282", "GM572", "GM772")
    private val CHINA_BANNED_MODELS = listOf("GM232", "GM282")
    private val KETONE_MODELS = listOf("GM771")

    fun isBluetoothMeterDevice(name: String, serverType: ServerType): Boolean {
        val models = if (serverType == ServerType.GLOBAL) GLOBAL_MODELS else CHINA_MODELS
        return models.any { name.startsWith(it) } && (!isKetoneMeter(name) || isOpenKetones())
    }

    fun isKetoneMeter(name: String): Boolean = KETONE_MODELS.any { name.startsWith(it) }

    /** As SyncCompletedController reads it: only "true", in any case, turns the feature on. */
    fun isOpenKetones(): Boolean =
        ConfigurationService.getInstance().getConfig("feature_ketones", "isOpenKetones", "false").toBoolean()

    fun isBanChinaMeter(displaySerial: String, serverType: ServerType): Boolean =
        serverType != ServerType.GLOBAL && CHINA_BANNED_MODELS.any { displaySerial.startsWith(it) }

    /** A voltage of 0 means the meter sent none. */
    fun checkMeterBatteryShowDialog(meterSn: String, voltage: Float): Boolean {
        val low = voltage > 0f && voltage < LOW_BATTERY_VOLTAGE
        Logger.appendLog(LoggerType.BLUETOOTH, "MeterDeviceUtils", "$meterSn battery $voltage V, low $low")
        return low
    }
}
