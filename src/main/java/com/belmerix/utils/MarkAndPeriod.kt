package com.belmerix.utils

import androidx.annotation.StringRes
import com.belmerix.R

/** The meal mark and period of a glucose reading, as a push message's "periodAndMark" number. */
enum class MarkAndPeriod(private val value: Int, @StringRes val stringRes: Int) {
    GENERAL(0, R.string.mark_general),
    BEFORE_MEAL(1, R.string.mark_before_meal),
    AFTER_MEAL(2, R.string.mark_after_meal),
    FASTING(3, R.string.mark_fasting),
    BEDTIME(4, R.string.mark_bedtime);

    companion object {
        /** An unknown number reads as a general reading. */
        @JvmStatic
        fun getMarkAndPeriod(value: Int): MarkAndPeriod = values().firstOrNull { it.value == value } ?: GENERAL
    }
}
