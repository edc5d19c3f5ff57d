/*
 * Shows a dialog fragment tagged with its own class's simple name.
 */
package com.belmerix.utils.extensions

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

fun DialogFragment.showAsSimpleName(fm: FragmentManager) = show(fm, this::class.java.simpleName)
