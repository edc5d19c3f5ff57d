/*
 * Resolves a color resource id to its packed color int through ContextCompat, on any Context.
 */
package com.belmerix.extensions

import android.content.Context
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

fun Context.getCompatColor(@ColorRes id: Int): Int = ContextCompat.getColor(this, id)
