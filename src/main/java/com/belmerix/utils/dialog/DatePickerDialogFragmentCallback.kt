package com.belmerix.utils.dialog

interface DatePickerDialogFragmentCallback {
    /** Both dates are yyyyMMdd, start not after end. */
    fun onDatePickerDialogPositiveClick(rangeStartDay: String, rangeEndDay: String)
}
