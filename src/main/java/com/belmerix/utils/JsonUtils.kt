/*
 * Reads a key from a Gson object. A missing key or a JSON null gives "" or 0.
 */
package com.belmerix.utils

import com.google.gson.JsonObject

object JsonUtils {
    fun getString(json: JsonObject, key: String): String =
        json.get(key)?.takeUnless { it.isJsonNull }?.asString ?: ""

    fun getInt(json: JsonObject, key: String): Int =
        json.get(key)?.takeUnless { it.isJsonNull }?.asInt ?: 0
}
