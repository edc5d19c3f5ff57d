/*
 * Returns the single drawable shown as the pairing-permission guide.
 */
package com.belmerix.utils

import com.belmerix.R

object GIFTransnationalUtils {
    fun getPairPermissionTeachGif(): Int = R.drawable.img_pair_permission_teach
}
