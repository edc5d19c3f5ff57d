/*
 * Stores glucose records directly through GlucoseRecordDAO, then hosts each logbook list fragment
 * in a bare FragmentActivity and reads its ListView rows as text, to check which records each tab
 * shows and in what order. Records differ by type and mark. The type 1 record shows only in the
 * ketones tab. Mark 1 reads as Before meal and mark 2 as After meal, and those marks drive the
 * pairs tab.
 */
package com.belmerix.ui.module.entries

import android.widget.ListView
import androidx.fragment.app.FragmentActivity
import com.belmerix.R
import com.belmerix.gp920beta.database.dao.GlucoseRecordDAO
import com.belmerix.gp920beta.models.GlucoseRecordEntity
import com.belmerix.ui.module.logBook.ketones.KetonesFragment
import com.belmerix.ui.module.pair.PairsFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The logbook's list tabs in a plain host activity, from the stored records. */
@RunWith(RobolectricTestRunner::class)
class RecordListFragmentTest {

    /**
     * All records go to user 42 and meter SN1, and type and mark default to 0.
     */
    private fun save(key: String, time: String, value: Int, type: Int = 0, mark: Int = 0) {
        GlucoseRecordDAO(null).saveRecord(GlucoseRecordEntity(42, "SN1", value, time, type, mark, key, 1))
    }

    /**
     * Each call builds a fresh activity, so every fragment is checked alone. commitNow attaches
     * the fragment before the list is looked up, and each row is the adapter item's toString.
     */
    private fun rows(fragment: RecordListFragment): List<String> {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val list = activity.findViewById<ListView>(R.id.listRecordList)
        return (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
    }

    @Test
    fun tabsListTheirOwnRecordsNewestFirst() {
        save("a", "20240501070000", 100, mark = 1)
        save("b", "20240501090000", 150, mark = 2)
        save("c", "20240501093000", 160, mark = 2)
        save("d", "20240501120000", 110, mark = 1)
        save("e", "20240501180000", 120, mark = 1)
        save("f", "20240501200000", 140, mark = 2)
        save("k", "20240502080000", 6, type = 1)

        // The entries tab lists newest first, so f at 20:00 comes before e at 18:00.
        assertEquals(
            listOf("2024/05/01 20:00   140 mg/dL   After meal", "2024/05/01 18:00   120 mg/dL   Before meal"),
            rows(EntriesFragment()).take(2)
        )
        // Six of the seven records appear, because the type 1 record k is left out of the entries
        // tab.
        assertEquals(6, rows(EntriesFragment()).size)
        // a before-meal reading pairs with the first after-meal one that follows it; d has none
        assertEquals(
            listOf("2024/05/01 18:00   120 → 140 mg/dL (+20)", "2024/05/01 07:00   100 → 150 mg/dL (+50)"),
            rows(PairsFragment())
        )
        // The ketones tab holds only the type 1 record, shown with no unit.
        assertEquals(listOf("2024/05/02 08:00   6"), rows(KetonesFragment()))
    }
}
