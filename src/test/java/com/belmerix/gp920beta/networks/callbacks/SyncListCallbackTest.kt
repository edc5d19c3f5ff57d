/*
 * Runs NetworkController.syncList against a fresh StandIn server in each test and inspects both
 * what the server received and the local glucose table. A section is month yyyyMM plus day dd.
 * sections returns the sorted month+section pairs a server path received, and localValues reads
 * the stored values of one section. The tests cover a first sync with no local data, a login
 * download of months older than the local data, re-comparison driven by trace codes and deletions,
 * and the finish broadcast and sync event that are sent once per call even on failure.
 */
package com.belmerix.gp920beta.networks.callbacks

import com.belmerix.GP920Application
import com.belmerix.gp920beta.models.GlucoseRecordEntity
import com.belmerix.gp920beta.networks.NetworkController
import com.belmerix.standin.StandIn
import com.belmerix.standin.StandIn.UID
import com.belmerix.standin.StandIn.awaitIdle
import com.belmerix.standin.StandIn.record
import com.belmerix.standin.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SyncListCallbackTest {

    /**
     * Created in setUp and closed in tearDown, so every test starts with an empty server; events
     * is closed before the server.
     */
    private lateinit var server: StandInServer
    private lateinit var events: StandIn.Events
    private val uid = UID.toString()
    /**
     * Declared as a getter, so each use fetches the DAO from the manager instead of holding one
     * from construction.
     */
    private val dao get() = GP920Application.getSqLiteDatabaseManager().provideGlucoseRecordDAO()

    @Before
    fun setUp() {
        server = StandIn.start()
        events = StandIn.Events()
    }

    @After
    fun tearDown() {
        events.close()
        server.close()
    }

    private val listened = mutableListOf<String>()
    private val listener = object : SyncListCallback.Listener {
        override fun onSuccess() { listened += "success" }
        override fun onFail() { listened += "fail" }
        override fun onSectionDataEmpty() { listened += "empty" }
    }

    private fun sync(login: Boolean, localMonths: List<String>?) {
        // The third argument is always false here; awaitIdle waits for every request the call
        // started.
        NetworkController.getInstance().syncList(login, localMonths, false, listener)
        awaitIdle()
    }

    private fun sections(path: String) = server.received(path).map { it["month"].asString + it["section"].asString }.sorted()

    /**
     * A section such as "20240505" splits into month "202405" and day "05".
     */
    private fun localValues(section: String) = dao.getRecordBySectionOfMonth(section.take(6), section.drop(6)).use { c ->
        generateSequence { if (c.moveToNext()) c.getInt(c.getColumnIndexOrThrow("value")) else null }.toList()
    }

    @Test
    fun withoutLocalDataTheThreeNewestServerMonthsAreComparedAndStored() {
        // Five months of data, each with one record on the 5th whose value is 100 plus the month.
        for (m in 1..5) server.addRecord(uid, record("k$m", "20240${m}05080000", 100 + m))

        sync(login = false, localMonths = null)

        // Without login or local months, only March to May are compared, and only those are
        // stored, so February's section stays empty.
        assertEquals(listOf("20240305", "20240405", "20240505"), sections("api/wideCompare"))
        assertEquals(listOf(105), localValues("20240505"))
        assertEquals(emptyList<Int>(), localValues("20240205"))
        assertEquals(listOf("success"), listened)
    }

    @Test
    fun afterLoginEverySectionOfUpToThreeMonthsBeforeTheOldestLocalOneIsDownloaded() {
        // This local May record makes 202405 the oldest local month.
        dao.saveRecord(GlucoseRecordEntity(UID, "GM700S-1", 90, "20240510070000", 0, 0, "local", 1))
        for (m in 1..6) server.addRecord(uid, record("k$m", "20240${m}05080000", 100 + m))
        server.addRecord(uid, record("k4b", "20240415080000", 140))

        sync(login = true, localMonths = listOf("202405"))

        // With login and local month 202405, every section from February to April is downloaded,
        // including both April days, while January and June are not.
        assertEquals(listOf("20240205", "20240305", "20240405", "20240415"), sections("api/sectionDownload"))
        // Each download request carries the trace code "none".
        server.received("api/sectionDownload").forEach { assertEquals("none", it["traceCode"].asString) }
        assertEquals(listOf(140), localValues("20240415"))
        // The login download path sends no wide compare at all.
        assertEquals(emptyList<String>(), sections("api/wideCompare"))
    }

    @Test
    fun aChangedTraceCodeOrADeleteCountTriggersAWideCompare() {
        for (d in 1..3) server.addRecord(uid, record("k$d", "2024050${d}080000", 100 + d))
        server.addRecord(uid, record("k3b", "20240503090000", 130))
        // A first login sync sets up local May data before the server changes.
        sync(login = true, localMonths = null)

        server.addRecord(uid, record("k2b", "20240502090000", 120))
        server.deleteRecord(uid, "k3")
        // Day 2 gained k2b, which changes its trace code, and day 3 lost k3; both are compared,
        // after which day 2 holds 102 and 120 and day 3 only 130.
        sync(login = false, localMonths = null)
        assertEquals(listOf("20240502", "20240503"), sections("api/wideCompare"))
        assertEquals(listOf(102, 120), localValues("20240502"))
        assertEquals(listOf(130), localValues("20240503"))

        // trace codes now match; only the section with a deletion is compared again
        sync(login = false, localMonths = null)
        assertEquals(listOf("20240502", "20240503", "20240503"), sections("api/wideCompare"))
    }

    @Test
    fun finishCallApiAndTheSyncListEventAreSentOnEveryPath() {
        // All four conditions run in one test, so counts are cumulative: after path i there must
        // be i+1 finish broadcasts and i+1 sync_list events.
        val paths = listOf<() -> Unit>(
            {},                                              // no sections on the server
            { server.failNext(200, "<html>proxy</html>") }, // invalid JSON
            { server.failNext(500, "{}") },                 // non-2xx
            { server.close() }                              // no answer at all
        )
        paths.forEachIndexed { i, path ->
            path()
            sync(login = false, localMonths = null)
            val finished = shadowOf(GP920Application.getInstance()).broadcastIntents
                .count { it.action == "com.belmerix.gp920.finish_call_api" && it.getStringExtra("API") == "syncList" }
            assertEquals("path $i", i + 1, finished)
            assertEquals("path $i", i + 1, events.actions.count { it == "com.belmerix.gp920.sync_main_all_data_sync_list" })
        }
        // Over the four calls only two server-status-wrong events are sent, and the listener hears
        // only three results (success, empty, fail), so one path reaches no listener method.
        assertEquals(2, events.actions.count { it == "com.belmerix.gp920.check_server_status_wrong" })
        assertEquals(listOf("success", "empty", "fail"), listened)
    }
}
