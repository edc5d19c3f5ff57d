/*
 * Exercises the glucose record DAO and KeyDAO against one database. Records carry 14-digit
 * yyyyMMddHHmmss times and are read back one day at a time through getRecordBySectionOfMonth,
 * whose cursor also feeds the trace-code hash. The first test expects a day's rows in time order
 * and a hash that changes when a value changes. The second finds rows by static key and expects
 * replaceSection to drop the day's synced rows while keeping rows saved with synced 0.
 */
package com.belmerix.gp920beta.database

import com.belmerix.GP920Application
import com.belmerix.gp920beta.database.dao.GlucoseRecordDAO
import com.belmerix.gp920beta.database.dao.KeyDAO
import com.belmerix.gp920beta.database.tables.GlucoseRecord
import com.belmerix.gp920beta.models.GlucoseRecordEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GlucoseRecordDAOTest {

    private val app = GP920Application.getInstance()
    private val dao = GP920Application.getSqLiteDatabaseManager().provideGlucoseRecordDAO()
    private val keys = KeyDAO(app)

    /**
     * Every entity belongs to uid 42 and one meter serial; the last argument is the synced flag,
     * which defaults to 1.
     */
    private fun record(time: String, value: Int, key: String, synced: Int = 1) =
        GlucoseRecordEntity(42L, "GM700SB0001", value, time, 0, 0, key, synced)

    /** The trace code SyncListCallback compares with the server's. */
    private fun traceCode(month: String, day: String) = dao.getRecordBySectionOfMonth(month, day).use {
        // The whole day cursor goes into generateSectionValueKey for uid 42, and the key is hashed
        // to SHA-256 Base64; use closes the cursor afterwards.
        keys.getSHA256Base64(keys.generateSectionValueKey(it, 42L))
    }

    @Test
    fun sectionCursorHoldsOneDayInTimeOrderAndItsTraceCodeFollowsTheRecords() {
        assertNull(dao.getLastGlucoseRecordEntity())
        dao.saveRecord(record("20240305093000", 130, "k2"))
        // k1 is saved after k2 but is earlier in the day, so reading k1 as the first row shows the
        // cursor is sorted by time, not by insert order.
        dao.saveRecord(record("20240305071500", 110, "k1"))
        dao.saveRecord(record("20240306080000", 99, "k3"))

        dao.getRecordBySectionOfMonth("202403", "05").use {
            assertEquals(2, it.count)
            it.moveToFirst()
            assertEquals("k1", it.getString(it.getColumnIndexOrThrow(GlucoseRecord.STATIC_KEY)))
        }
        assertFalse(GlucoseRecordDAO(app).getRecordBySectionOfMonth("202403", "07").moveToFirst())
        // k3, on the 6th, has the latest time, so the last entity is chosen by time rather than by
        // save order.
        assertEquals("k3", dao.getLastGlucoseRecordEntity()!!.staticKey)

        val before = traceCode("202403", "05")
        assertEquals(before, traceCode("202403", "05"))
        // Same time and static key, with only the value changed from 130 to 131; that change alone
        // must alter the hash.
        dao.saveRecord(record("20240305093000", 131, "k2"))
        assertNotEquals(before, traceCode("202403", "05"))
    }

    @Test
    fun staticKeysFindTheirRecordsAndSectionReplaceKeepsUnsyncedOnes() {
        val id = dao.saveRecord(record("20240305093000", 130, "k1")).toInt()
        dao.saveRecord(record("20240305100000", 140, "local", synced = 0))
        assertTrue(keys.checkStaticKeyExistByStaticKey("k1"))
        assertEquals(id, keys.getRecordIdByStaticKey("k1"))
        // A null key is answered with -1 instead of an exception.
        assertEquals(-1, keys.getRecordIdByStaticKey(null))
        assertFalse(keys.checkStaticKeyExistByStaticKey("k9"))

        // Replacing 202403/05 with only k9 removes the synced k1, but the unsynced "local" row of
        // that day survives.
        dao.replaceSection("202403", "05", listOf(record("20240305120000", 150, "k9")))
        assertFalse(keys.checkStaticKeyExistByStaticKey("k1"))
        assertTrue(keys.checkStaticKeyExistByStaticKey("k9"))
        assertTrue(keys.checkStaticKeyExistByStaticKey("local"))
    }
}
