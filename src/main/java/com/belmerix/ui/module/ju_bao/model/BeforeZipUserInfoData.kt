package com.belmerix.ui.module.ju_bao.model

import com.belmerix.utils.emun.FunctionModuleType

/** What ZipUtil.getZipFile writes as user_info.json beside the log zip. */
data class BeforeZipUserInfoData(
    val uid: String,
    val system: String,
    val model: String,
    val appVersion: String,
    val functionModule: FunctionModuleType,
    val contactMe: Boolean,
    val feedback: String,
    val account: String,
    val dialCode: String,
    val email: String
)
