package com.belmerix.ui.module.tell_us_about_you.model

import java.io.Serializable

/** What the sign-up screens collected so far, handed on to TellUsAboutYouActivity; imageUri and birthday are "" when not given. */
data class IntentTellUsAboutYouData(
    val account: String,
    val name: String,
    val dialCode: Int,
    val nationalNumber: Long,
    val verifyCode: String,
    val imageUri: String,
    val birthday: String,
) : Serializable
