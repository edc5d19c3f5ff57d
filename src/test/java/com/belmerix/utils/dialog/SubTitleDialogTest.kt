/*
 * Robolectric tests of the subtitle dialog builder: which parts it shows, and that its buttons
 * close the dialog and call their listeners.
 */
package com.belmerix.utils.dialog

import android.app.Activity
import android.content.DialogInterface
import android.view.Gravity
import android.view.View
import com.belmerix.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubTitleDialogTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun eachButtonClosesTheDialogAndRunsItsCallback() {
        val clicks = mutableListOf<Int>()
        // The same builder is shown twice below, once for each button.
        val builder = SubTitleDialog.Builder(activity, R.style.CareBaseDialogStyle)
            .setMessage("message", Gravity.CENTER)
            .setNegativeButton(android.R.string.cancel) { _, which -> clicks += which }
            .setPositiveButton(android.R.string.ok) { _, which -> clicks += which }
        for (id in listOf(R.id.btnSubTitleDialogNegative, R.id.btnSubTitleDialogPositive)) {
            val dialog = builder.show()
            // Clicking closes the dialog and passes the button's which value to its listener.
            dialog.findViewById<View>(id).performClick()
            assertFalse(dialog.isShowing)
        }
        // The negative button was clicked first, so BUTTON_NEGATIVE comes before BUTTON_POSITIVE.
        assertEquals(listOf(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE), clicks)
    }

    @Test
    fun unsetPartsAreHiddenAndANullCallbackStillCloses() {
        val dialog = SubTitleDialog.Builder(activity, R.style.CareBaseDialogStyle)
            .setMessage("message", Gravity.CENTER)
            .setPositiveButton(android.R.string.ok, null)
            .show()
        // With no title or negative button set, those views are GONE, and so is the close button.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.textSubTitleDialogTitle).visibility)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.btnSubTitleDialogNegative).visibility)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.btnSubTitleDialogClose).visibility)
        // A positive button with a null listener still dismisses the dialog.
        dialog.findViewById<View>(R.id.btnSubTitleDialogPositive).performClick()
        assertFalse(dialog.isShowing)
    }
}
