package com.belmerix.utils

import android.content.Context
import com.belmerix.GP920Application
import com.belmerix.gp920beta.utilities.FilePath
import com.belmerix.gp920beta.utilities.Profile
import com.belmerix.ui.module.ju_bao.model.BeforeZipUserInfoData
import com.google.gson.Gson
import java.io.File
import java.time.ZonedDateTime
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.EncryptionMethod

object ZipUtil {

    /** The feedback screen's log zip password, so both uploads open the same way. */
    private const val LOG_ZIP_PASSWORD = "ZIP_PASSWORD_PLACEHOLDER"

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

    /** user_info.json and the password-protected zip of the logs and databases, zipped together. */
    fun getZipFile(context: Context, userInfo: BeforeZipUserInfoData): ZipFile {
        val userInfoFile = File(FilePath(context).backupDirectory, "user_info.json")
        userInfoFile.writeText(Gson().toJson(userInfo))
        val uid = Profile.getInstance(context).uid
        val timestamp = ZonedDateTime.now().toEpochSecond()
        val logZip = zip("GP920_Log_${uid}_$timestamp.zip",
            FileUtil.getLogFiles() + FileUtil.getDatabaseFiles(), LOG_ZIP_PASSWORD)
        val zipFile = zip("${uid}_$timestamp.zip", listOf(userInfoFile, logZip.file))
        userInfoFile.delete()
        logZip.file.delete()
        return zipFile
    }
}
