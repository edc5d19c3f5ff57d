/*
 * The tabs the app can show, each named by what it holds.
 */
package com.belmerix.utils

enum class TabType {
    MAIN_LOGBOOK, LOGBOOK, BODYSIGN, SUPPORT, ABOUT_ME
}
