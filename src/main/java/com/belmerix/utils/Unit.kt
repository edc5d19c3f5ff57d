/*
 * Unit labels returned by toString. The match is exact, so "mmol/l" reads as MG.
 */
package com.belmerix.utils

enum class Unit(private val text: String) {
    MG("mg/dL"), MMOL("mmol/L");

    override fun toString(): String = text

    companion object {
        fun getUnit(text: String): Unit = values().firstOrNull { it.text == text } ?: MG
    }
}
