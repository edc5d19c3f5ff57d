/*
 * Shows a plain titled screen for readings set aside by a sync. intentInNextPage starts it with a
 * page name in the extras, and onCreate reads that name back to choose the title.
 */
package com.belmerix.ui.module.meterDeviantRecord

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.belmerix.R

/** The page of readings a sync set aside: abnormal time or another user's. */
class MeterDeviantRecordActivity : AppCompatActivity() {

    companion object {
        private const val PAGE = "page"

        @JvmStatic
        fun intentInNextPage(activity: AppCompatActivity, fragmentName: String) {
            activity.startActivity(Intent(activity, MeterDeviantRecordActivity::class.java).putExtra(PAGE, fragmentName))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plain_screen)
        // Any other page name, or a missing extra, gets the abnormal-time title.
        findViewById<TextView>(R.id.textPlainTitle).setText(
            if (intent.getStringExtra(PAGE) == "NonUserActivity") R.string.deviant_non_user else R.string.deviant_abnormal_time
        )
    }
}
