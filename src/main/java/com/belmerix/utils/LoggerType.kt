/*
 * Log categories. Each name becomes its own file, such as Debug.log.
 */
package com.belmerix.utils

enum class LoggerType {
    API, Debug, BLUETOOTH
}
