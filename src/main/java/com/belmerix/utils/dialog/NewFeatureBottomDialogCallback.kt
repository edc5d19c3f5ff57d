/*
 * Lets a host activity receive the target when the new-feature dialog closes.
 */
package com.belmerix.utils.dialog

import com.belmerix.utils.NewFeatureIntentTarget

interface NewFeatureBottomDialogCallback {
    fun onNewFeatureBottomDialogDismiss(target: NewFeatureIntentTarget)
}
