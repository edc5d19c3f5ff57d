package com.belmerix.utils.dialog.data

import java.io.Serializable

/** [month] runs 1-12. */
data class DatePickerData(val year: Int, val month: Int, val day: Int) : Serializable
