/*
 * A stored setting keyed by section and name; only value is mutable.
 */
package com.belmerix.database.entity

data class Configuration(val section: String, val name: String, var value: String)
