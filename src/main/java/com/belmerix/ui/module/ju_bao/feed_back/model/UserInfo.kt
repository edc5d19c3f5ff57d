/*
 * Holds a feedback report: device and app details, the account's contact data, whether to be
 * contacted, and each meter's serial, model and firmware.
 */
package com.belmerix.ui.module.ju_bao.feed_back.model

data class UserInfo(
    val uid: String,
    val system: String,
    val model: String,
    val appVersion: String,
    val meters: ArrayList<Meter>,
    val feedback: String,
    val areaCode: String,
    val account: String,
    val dialCode: String,
    val contactMe: Boolean,
    val email: String
) {
    data class Meter(val serialNumber: String, val meterModel: String, val firmwareVersion: String)
}
