package com.belmerix.utils.emun

/** The user's text size setting: [type] is the stored config value, [buttonTextSp] a button's text size. */
enum class FontSizeType(val type: String, val buttonTextSp: Float) {
    GENERALLY("1", 14f),
    LARGE("2", 17f),
    EXTRA_LARGE("3", 20f);

    companion object {
        /** An unknown stored value falls back to [GENERALLY]. */
        fun getType(type: String): FontSizeType = values().firstOrNull { it.type == type } ?: GENERALLY
    }
}
