/*
 * The backends an account can use. An unknown server name in CountryConfig reads as GLOBAL.
 */
package com.belmerix.utils

enum class ServerType {
    GLOBAL, CHINA, CHINA_STAGE
}
