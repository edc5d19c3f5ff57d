package com.belmerix.gp920beta.utilities

import android.content.Context
import java.io.File

/** Folders of the app's own storage. */
class FilePath(context: Context) {
    /** Where feedback and log zips are put together before upload. */
    val backupDirectory: String = File(context.filesDir, "backup").apply { mkdirs() }.path
}
