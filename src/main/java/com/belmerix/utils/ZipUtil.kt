package com.belmerix.utils

import com.belmerix.GP920Application
import com.belmerix.gp920beta.utilities.FilePath
import java.io.File
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.EncryptionMethod

object ZipUtil {

    /** Zips the files into the backup directory under fileName; with a password, AES-encrypted. */
    fun zip(fileName: String, files: List<File>, password: String? = null): ZipFile {
        val target = File(FilePath(GP920Application.getInstance()).backupDirectory, fileName)
        target.delete()
        val parameters = ZipParameters()
        val zipFile = if (password == null) {
            ZipFile(target)
        } else {
            parameters.isEncryptFiles = true
            parameters.encryptionMethod = EncryptionMethod.AES
            ZipFile(target, password.toCharArray())
        }
        zipFile.addFiles(files, parameters)
        return zipFile
    }

    /** TW and CN upload to their own area; every other country to its server type's. */
    fun getAreaCode(iso2: String, serverType: String): String = when (iso2) {
        "TW", "CN" -> iso2
        else -> serverType
    }
}
