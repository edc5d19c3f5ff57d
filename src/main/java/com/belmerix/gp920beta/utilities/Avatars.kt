package com.belmerix.gp920beta.utilities

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.belmerix.utils.AvatarType
import java.io.File

/**
 * Reads stored avatar images by id from the folder of the current AvatarType; null when the
 * avatar has not been downloaded yet.
 */
class Avatars private constructor(private val context: Context) {

    private var avatarType = AvatarType.Default

    fun setAvatarType(type: AvatarType) {
        avatarType = type
    }

    fun getAvatar(id: String): Bitmap? {
        val file = File(File(context.filesDir, avatarType.directory), id)
        return if (file.isFile) BitmapFactory.decodeFile(file.path) else null
    }

    companion object {
        @Volatile
        private var instance: Avatars? = null

        /** Renewed for a new application context, as Profile is. */
        fun getInstance(context: Context): Avatars = synchronized(this) {
            instance?.takeIf { it.context == context.applicationContext }
                ?: Avatars(context.applicationContext).also { instance = it }
        }
    }
}
