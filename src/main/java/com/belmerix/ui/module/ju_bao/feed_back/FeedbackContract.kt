/*
 * Declares the view and presenter roles for sending feedback logs. The presenter generates log
 * files, zips them and uploads the archive, and the view hears each result through a matching
 * callback. An empty upload message means success.
 */
package com.belmerix.ui.module.ju_bao.feed_back

import android.content.Context
import com.belmerix.ui.module.ju_bao.feed_back.model.UserInfo
import java.io.File
import net.lingala.zip4j.ZipFile

interface FeedbackContract {
    interface View {
        fun onGenerated(files: List<File>)
        fun onZipped(zip: ZipFile)
        fun onUpload(errorMsg: String = "")
        fun backToJuBo()
        fun backToMeFragment()
    }

    interface Presenter {
        fun generateLogFiles(context: Context, userInfo: UserInfo)
        fun zip(files: List<File>)
        fun uploadLog(zip: ZipFile)
        fun exit(intentFrom: Int)
        fun getAreaCode(iso2: String, defaultValue: String): String
    }
}
