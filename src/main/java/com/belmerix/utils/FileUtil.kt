/*
 * Lists every regular file, in any subdirectory, of the log or database directory.
 */
package com.belmerix.utils

import com.belmerix.GP920Application
import java.io.File

object FileUtil {

    fun getLogFiles(): Collection<File> = filesUnder(Logger.logDirectory())

    fun getDatabaseFiles(): Collection<File> =
        filesUnder(GP920Application.getInstance().getDatabasePath("any").parentFile!!)

    private fun filesUnder(directory: File): Collection<File> =
        directory.walk().filter { it.isFile }.toList()
}
