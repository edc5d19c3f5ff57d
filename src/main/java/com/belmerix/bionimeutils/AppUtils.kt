/*
 * Converts dp to pixels by screen density; dp2px rounds positive results to the nearest pixel and
 * uses density 1 when there is no context.
 */
package com.belmerix.bionimeutils

import android.content.Context

object AppUtils {
    @JvmStatic
    fun dp2pxOnKeyBoard(context: Context, dp: Float): Float = dp * context.resources.displayMetrics.density

    fun dp2px(context: Context?, dp: Float): Int =
        (dp * (context?.resources?.displayMetrics?.density ?: 1f) + 0.5f).toInt()
}
