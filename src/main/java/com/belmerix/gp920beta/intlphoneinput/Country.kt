/*
 * Holds one country's settings as parsed by Gson from the bundled table, with one property per
 * JSON key. The class has a no-argument constructor, so any key missing from an entry keeps its
 * initializer: 0, empty text, false or an empty list.
 */
package com.belmerix.gp920beta.intlphoneinput

import com.google.gson.annotations.SerializedName
import java.util.Locale

/**
 * Most setters are private, so only Gson, which writes fields directly, fills them.
 * isOpenConnections and isOpenFollower are the exceptions and can be changed after loading.
 */
class Country {
	var minimalGlucoseValue = 0
		private set
	var name = ""
		private set
	var iso2 = ""
		get() {
			return field.uppercase(Locale.getDefault()
			)
		}
		private set
	var dialCode = 0
		private set
	var unit = ""
		private set
	var server = ""
		private set
	var ageLimit = 0
		private set
	var privacyFileName = ""
		private set
	var deleteAccountFileName = ""
		private set
	var deleteGlucoseFileName = ""
		private set
	var warrantyFileName = ""
		private set
	var supportURL = ""
		private set

	@SerializedName("school")
	var isOpenSchool = false
		private set

	@SerializedName("connections")
	var isOpenConnections : Boolean = false

	@SerializedName("coupon")
	var isOpenCoupon = false
		private set

	@SerializedName("healthData")
	var isOpenHealthDataPage : Boolean = false
		private set

	@SerializedName("glucoseUnitFixed")
	var isGlucoseUnitFixed = false
		private set

	@SerializedName("log")
	var isOpenLog = false
		private set

	@SerializedName("csvExport")
	var isOpenCSVExport = false
		private set

	@SerializedName("pdfExport")
	var isOpenPDFExport = false
		private set

	/**
	 * getCountries keeps only entries with this flag set unless special mode is requested.
	 */
	@SerializedName("open")
	var isOpen = false
		private set

	@SerializedName("userReport")
	var isOpenUserReport = false
		private set

	@SerializedName("marketing")
	var isOpenMarketing = false
		private set

	@SerializedName("point")
	var isOpenPoint = false
		private set

	@SerializedName("follower")
	var isOpenFollower = false

	@SerializedName("zenDesk")
	var isOpenZenDesk = false
		private set

	var areaCodes: List<String> = emptyList()
		private set
}
