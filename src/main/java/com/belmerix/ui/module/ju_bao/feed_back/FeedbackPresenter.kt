/*
 * Collects diagnostic files, packages them and uploads them to a server, reporting each step back
 * to the feedback view. generateLogFiles writes the user info as JSON and puts the log and
 * database files into a password-protected zip, then hands both files to the view. zip bundles a
 * given file list into one archive and deletes the inputs. uploadLog first asks the network
 * controller for host info, then uploads the archive and deletes it afterwards. Every result goes
 * to the view through uiHandler.
 */
package com.belmerix.ui.module.ju_bao.feed_back

import android.content.Context
import android.os.Handler
import android.util.Log

import com.belmerix.gp920beta.networks.callbacks.GetUploadHostInfoCallback
import com.belmerix.gp920beta.networks.callbacks.UploadZipToServerCallback
import com.belmerix.gp920beta.networks.NetworkController
import com.belmerix.gp920beta.utilities.FilePath
import com.belmerix.gp920beta.utilities.Profile
import com.belmerix.ui.module.ju_bao.JuBaoActivity
import com.belmerix.ui.module.ju_bao.feed_back.model.HostInfo
import com.belmerix.ui.module.ju_bao.feed_back.model.UserInfo
import com.belmerix.utils.CountryConfig
import com.belmerix.utils.FileUtil
import com.belmerix.utils.ZipUtil
import com.google.gson.Gson

import java.io.File
import java.time.ZonedDateTime

import net.lingala.zip4j.ZipFile

class FeedbackPresenter(
    private val view: FeedbackContract.View,
    private val profile: Profile,
    private val networkController: NetworkController,
    private val uiHandler: Handler
) : FeedbackContract.Presenter {

    /**
     * Read from the profile once, on first use, so every archive name built by this presenter uses
     * the same uid.
     */
    private val uid by lazy { profile.uid }

    override fun generateLogFiles(context: Context, userInfo: UserInfo) {
        /* Generate user_info file */
        val userInfoFile = File(FilePath(context).backupDirectory + File.separator + "user_info.json")
        val userInfoStr = Gson().toJson(userInfo)
        // writeText replaces any user_info.json already in the backup directory.
        userInfoFile.writeText(userInfoStr)

        /* Generate password-protected log zip file */
        val timestamp = ZonedDateTime.now().toEpochSecond()
        // The timestamp is in epoch seconds, so two calls in the same second produce the same
        // name.
        val fileName = "GP920_Log_${uid}_${timestamp}.zip"
        val logZip = ZipUtil.zip(fileName, mutableListOf<File>().apply {
            addAll(FileUtil.getLogFiles())
            addAll(FileUtil.getDatabaseFiles())
        }, "ZIP_PASSWORD_PLACEHOLDER")
        /* Combine user_info file and log zip file */
        val fileList = mutableListOf<File>().apply {
            add(userInfoFile)
            add(logZip.file)
        }
        // Posting through uiHandler makes the view callback run on that handler's thread,
        // whichever thread called this method.
        uiHandler.post {
            view.onGenerated(fileList)
        }
    }

    override fun zip(files: List<File>) {
        val timestamp = ZonedDateTime.now().toEpochSecond()
        val fileName = "${uid}_${timestamp}.zip"
        val logZip = ZipUtil.zip(fileName, mutableListOf<File>().apply { addAll(files) })
        // The inputs are deleted once zipped, so only the new archive is left on disk.
        files.forEach {
            it.delete()
        }
        uiHandler.post {
            view.onZipped(logZip)
        }
    }

    override fun uploadLog(zip: ZipFile) {
        // This reads profile.uid fresh each time instead of the cached uid.
        val accountNumber = profile.uid
        val timestamp = ZonedDateTime.now().toEpochSecond()
        val fileName = "${accountNumber}_$timestamp.zip"
        val codeAreaISO2 = CountryConfig.getInstance().iso2
        // For example, iso2 "TW" gives "TW", while "JP" falls back to the server type's string.
        val areaCode = getAreaCode(codeAreaISO2, CountryConfig.getInstance().serverType.toString())

        networkController.getUploadHostInfo(accountNumber, fileName, areaCode, object : GetUploadHostInfoCallback.GetUploadHostInfoListener {
            override fun onSuccess(hostInfo: HostInfo) {
                networkController.uploadZipToServer(hostInfo, zip.file, object : UploadZipToServerCallback.UploadZipToServerListener {
                    override fun onSuccess() {
                        // The archive is deleted on both success and failure, so a retry needs a
                        // new zip.
                        zip.file.delete()
                        uiHandler.post {
                            view.onUpload()
                        }
                    }

                    override fun onFailed(errorMsg: String) {
                        zip.file.delete()
                        Log.d(TAG, "onFailed: $errorMsg")
                        uiHandler.post {
                            view.onUpload(errorMsg)
                        }
                    }
                })
            }
        })
    }

    override fun exit(intentFrom: Int) {
        // Any other intentFrom value goes back to the JuBo screen.
        if (intentFrom == JuBaoActivity.INTENT_FROM_ME_FRAGMENT) {
            view.backToMeFragment()
        } else {
            view.backToJuBo()
        }
    }

    override fun getAreaCode(iso2: String, defaultValue: String): String {
        return when (iso2) {
            "TW" -> "TW"
            "CN" -> "CN"
            else -> defaultValue
        }
    }

    companion object {
        private const val TAG = "FeedbackPresenter"
    }
}
