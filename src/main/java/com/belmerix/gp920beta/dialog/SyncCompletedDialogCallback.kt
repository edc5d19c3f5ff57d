/*
 * Lets an activity learn that SyncCompletedDialog was closed.
 */
package com.belmerix.gp920beta.dialog

interface SyncCompletedDialogCallback {
    fun onSyncCompletedDialogDismiss()
}
