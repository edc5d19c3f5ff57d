package com.belmerix.utils.emun

/** Which part of the app a log upload comes from. */
enum class FunctionModuleType {
    SILENT_LOG
}
