/*
 * Writes timestamped lines to one file per LoggerType in the app's private files directory.
 * appendLog is synchronized, so lines written from different threads don't interleave.
 */
package com.belmerix.utils

import com.belmerix.GP920Application
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Appends each line to files/log/<type>.log, the files the feedback zip picks up. */
object Logger {

    @JvmStatic
    fun logDirectory(): File = File(GP920Application.getInstance().filesDir, "log")

    @JvmStatic
    @Synchronized
    fun appendLog(type: LoggerType, tag: String, msg: String) {
        val directory = logDirectory()
        // The directory is recreated on every call, so logging keeps working after it has been
        // deleted.
        directory.mkdirs()
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        File(directory, "$type.log").appendText("$time $tag: $msg\n")
    }
}
