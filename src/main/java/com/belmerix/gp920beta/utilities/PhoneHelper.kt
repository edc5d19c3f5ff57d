package com.belmerix.gp920beta.utilities

import android.content.Context

/** Phone numbers (accounts) as screens show them; another person's is masked in the middle. */
class PhoneHelper(context: Context) {

    /** "0912345678" masked: "0912***678"; a number of 7 digits or fewer keeps only its tail. */
    fun formatMaskPhoneNumber(phone: String?, mask: Boolean): String {
        val number = phone ?: ""
        if (!mask) return number
        val head = if (number.length > 7) 4 else 0
        val tail = minOf(3, number.length / 2)
        return number.take(head) + "*".repeat(number.length - head - tail) + number.takeLast(tail)
    }
}
