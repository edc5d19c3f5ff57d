/*
 * Drives HbA1cFragment inside a bare FragmentActivity under Robolectric, with each record seeded
 * both into NewHbA1cRecordDataSource and onto the StandInServer under the StandIn UID. Each test
 * starts the server in setUp and seeds with store. Then open attaches the fragment and polls with
 * waitFor until the expected row count or the empty view appears, because loading finishes through
 * main-looper callbacks. Assertions read the summary card, the RecyclerView rows, the server's
 * records and the database's non-deleted records. deleteFirstRow goes through the long-press
 * confirmation dialog.
 */
package com.belmerix.ui.module.logBook.hba1c

import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.belmerix.GP920Application
import com.belmerix.R
import com.belmerix.database.await
import com.belmerix.database.data_source.NewHbA1cRecordDataSource
import com.belmerix.database.entity.HbA1cRecord
import com.belmerix.standin.StandIn
import com.belmerix.standin.StandInServer
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The HbA1c tab in a plain host activity, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class HbA1cFragmentTest {

    private val app: Context = GP920Application.getInstance()
    private val dataSource = NewHbA1cRecordDataSource.getInstance()
    /**
     * Replaced in each setUp and closed in tearDown, so no server state carries over between
     * tests.
     */
    private lateinit var server: StandInServer
    /**
     * Set by open; isShown, list and text all search under it, so they can only be used after
     * open.
     */
    private lateinit var root: View

    @Before
    fun setUp() {
        server = StandIn.start()
    }

    @After
    fun tearDown() = server.close()

    /** Runs the main looper until the database or server work behind it has brought [done] about. */
    private fun waitFor(done: () -> Boolean) {
        // Five-second deadline. The condition is tested after each idle, so a condition that is
        // already true returns before the deadline is checked.
        val end = System.currentTimeMillis() + 5000
        while (true) {
            // Runs the main-looper tasks queued so far, including callbacks posted by background
            // database or network work.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // Throws IllegalStateException with "timed out" once the deadline has passed without
            // the condition holding.
            check(System.currentTimeMillis() < end) { "timed out" }
            // Gives background threads a moment to post more work before the next idle.
            Thread.sleep(5)
        }
    }

    private fun store(vararg records: HbA1cRecord) {
        // await blocks until save's callback calls done, so every record is in the database before
        // the server copy is made.
        await<kotlin.Unit> { done -> dataSource.save(records.toList()) { done(kotlin.Unit) } }
        // The server copy carries only recordKey, one entry per record, in the same order.
        records.forEach { server.addHbA1c("${StandIn.UID}", JsonObject().apply { addProperty("recordKey", it.recordKey) }) }
    }

    /**
     * Returns the keys of what queryAllDataNotDelete hands back, in its order.
     */
    private fun storedKeys() = await<List<HbA1cRecord>> { dataSource.queryAllDataNotDelete(it) }.map { it.recordKey }

    private fun serverKeys() = server.hbA1c("${StandIn.UID}").map { it["recordKey"].asString }

    private fun open(rows: Int) {
        // setup() takes the activity through create, start and resume, so the fragment attaches to
        // a live host.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // commitNow adds the fragment to the content view synchronously, so its views exist when
        // root is read.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, HbA1cFragment()).commitNow()
        root = activity.window.decorView
        // With 0 rows it waits for the empty include to be visible. Otherwise it waits for the
        // adapter count to match; while the adapter is still null, ?. makes the comparison false
        // and the polling goes on.
        waitFor { if (rows == 0) isShown(R.id.includeHba1cHaveNoData) else list().adapter?.itemCount == rows }
    }

    private fun isShown(id: Int) = root.findViewById<View>(id).visibility == View.VISIBLE

    private fun list() = root.findViewById<RecyclerView>(R.id.recyclerHba1c)

    private fun text(id: Int) = root.findViewById<AppCompatTextView>(id).text.toString()

    private fun deleteFirstRow() {
        // The !! fails if row 0 has not been laid out. The long press is expected to raise the
        // confirmation dialog.
        list().findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        // Confirms through the latest AlertDialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun noRecordsShowTheEmptyView() {
        open(0)
        // In the empty state the value card is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, root.findViewById<View>(R.id.cardViewHba1cTitleValue).visibility)
    }

    @Test
    fun newestRecordIsOnTheCardColouredAgainstTheDefaultTarget() {
        // "new" has the later timestamp, so it becomes the card value even though it is stored
        // second.
        store(
            HbA1cRecord("old", "20240101080000", 6.5f, "Clinic", 1, 1),
            HbA1cRecord("new", "20240301080000", 8.1f, "Lab", 0, 0)
        )
        open(2)
        // 8.1 comes out orange and 6.5 green, against the default target.
        assertEquals("8.1", text(R.id.textHba1cTitleValueValue))
        val card = root.findViewById<View>(R.id.constraintHba1cTitleValue).background as ColorDrawable
        assertEquals(app.getColor(R.color.enterprise_orange), card.color)
        assertEquals("From Lab", text(R.id.textHba1cTitleValueConnection))
        // The record with the two trailing 0 arguments shows the sync-pending mark; the older one
        // has 1, 1.
        assertEquals(true, isShown(R.id.textHba1cTitleValueSyncPending))
        // Position 1 holds the older record, so the list is newest first.
        val older = list().findViewHolderForAdapterPosition(1)!!.itemView.findViewById<AppCompatTextView>(R.id.textItemHba1cValue)
        assertEquals("6.5", older.text.toString())
        assertEquals(app.getColor(R.color.enterprise_green), older.currentTextColor)
    }

    @Test
    fun deleteWithNetworkRemovesItOnTheServerInTheDatabaseAndFromTheList() {
        // k2 is newer and sits in row 0, so deleting it leaves k1 everywhere and the card falls
        // back to 6.5.
        store(HbA1cRecord("k1", "20240101080000", 6.5f, "Clinic", 1, 1), HbA1cRecord("k2", "20240301080000", 6.9f, "Clinic", 1, 1))
        open(2)
        deleteFirstRow()
        waitFor { list().adapter?.itemCount == 1 }
        assertEquals(listOf("k1"), serverKeys())
        assertEquals(listOf("k1"), storedKeys())
        assertEquals("6.5", text(R.id.textHba1cTitleValueValue))
    }

    @Test
    fun deleteWithoutNetworkOnlyToasts() {
        store(HbA1cRecord("k1", "20240101080000", 6.5f, "Clinic", 1, 1))
        open(1)
        // Clearing the active network makes the fragment refuse the delete.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        deleteFirstRow()
        // Lets pending StandIn work finish, so the unchanged server and database below are not
        // just early reads.
        StandIn.awaitIdle()
        assertEquals(app.getString(R.string.please_check_connection), ShadowToast.getTextOfLatestToast())
        assertEquals(1, list().adapter?.itemCount)
        assertEquals(listOf("k1"), serverKeys())
        assertEquals(listOf("k1"), storedKeys())
    }
}
