/*
 * Tests the database manager's data sources under Robolectric, using await to turn each
 * callback-based call into a direct value so results can be asserted in order. Each test writes
 * through one API and reads back through the same API or another one. Together they check grouping
 * by section, whole replacement, filtering and ordering, and lookup by minute.
 */
package com.belmerix.database

import com.belmerix.GP920Application
import com.belmerix.database.data_source.NewHbA1cRecordDataSource
import com.belmerix.database.entity.Configuration
import com.belmerix.database.entity.HbA1cRecord
import com.belmerix.database.entity.follower.Follower
import com.belmerix.database.entity.health_data.HealthData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseManagerTest {

    private val manager = GP920Application.getDatabaseManager()

    @Test
    fun configurationsAreInsertedAndUpdatedTogetherBySection() {
        // Asserts that the section starts empty, so later counts come only from this test's
        // writes.
        assertEquals(0, await<List<Configuration>> { done -> manager.queryConfigBySection("marketing") { done(it) } }.size)
        await<Unit> { done ->
            manager.insertConfigurations({ done(Unit) },
                Configuration("marketing", "show_notify", "false"), Configuration("marketing", "unread_count", "1"),
                Configuration("system_post", "unread_count", "5"))
        }
        val stored = await<List<Configuration>> { done -> manager.queryConfigBySection("marketing") { done(it) } }
        // Changes each stored row in place (unread_count goes from 1 to 2, show_notify from false
        // to true), then the same objects are written back.
        stored.forEach { it.value = if (it.name == "unread_count") "${it.value.toInt() + 1}" else "true" }
        await<Unit> { done -> manager.updateConfigurations({ done(Unit) }, *stored.toTypedArray()) }

        assertEquals(setOf("show_notify=true", "unread_count=2"),
            await<List<Configuration>> { done -> manager.queryConfigBySection("marketing") { done(it) } }
                .map { "${it.name}=${it.value}" }.toSet())
        // The system_post row from the same insert batch keeps 5 because the update carried only
        // marketing rows. It is read here through ConfigurationService.
        assertEquals("5", GP920Application.getSqLiteDatabaseManager().provideConfigurationService()
            .getConfig("system_post", "unread_count", "0"))
    }

    @Test
    fun followersAreReplacedWhole() {
        val followers = manager.provideFollowerDataSource()
        // deleteAllAndInsert takes no callback. After the second call only its single follower may
        // remain, so the first list must be gone entirely.
        followers.deleteAllAndInsert(listOf(Follower("1", "Amy"), Follower("2", "Ben")))
        followers.deleteAllAndInsert(listOf(Follower("3", "Cat")))
        assertEquals(listOf(Follower("3", "Cat")), await { done -> followers.getAllFollowers(done) })
    }

    @Test
    fun hbA1cListLeavesOutDeletedRecordsNewestFirst() {
        val source = NewHbA1cRecordDataSource.getInstance()
        // The rows are saved out of date order, so the expected result 7.2, 6.9, 6.5 shows that
        // the query sorts newest first rather than by insertion order.
        await<Unit> { done ->
            source.save(listOf(
                HbA1cRecord("a", "20240101080000", 6.5f, "Clinic", 0, 1),
                HbA1cRecord("", "20240301080000", 7.2f, "", 1, 0),
                HbA1cRecord("", "20240201080000", 6.9f, "", 1, 1)
            )) { done(Unit) }
        }
        val all = await { done -> manager.provideNewHbA1cRecordDataSource().queryAllDataNotDelete(done) }
        assertEquals(listOf(7.2f, 6.9f, 6.5f), all.map { it.hbA1cValue })

        // all[1] is the 6.9 record; after the delete, only the other two dates remain in
        // queryAllDataNotDelete's result.
        await<Unit> { done -> source.delete(all[1]) { done(Unit) } }
        assertEquals(listOf("20240301080000", "20240101080000"),
            await { done -> source.queryAllDataNotDelete(done) }.map { it.effectiveDate })
    }

    @Test
    fun healthDataIsFoundByItsMinute() {
        assertNull(await<HealthData?> { done -> manager.queryHealthDataByCreateTimeForMinute("202403051230") { done(it) } })
        await<Unit> { done -> manager.insertHealthData(HealthData(120, 80, 70, "20240305123015")) { done(Unit) } }

        val found = await<HealthData?> { done -> manager.queryHealthDataByCreateTimeForMinute("202403051230") { done(it) } }
        assertEquals(120, found!!.systolic)
        // A record stamped at second 59 of the same minute has an equal createTimeForMinute, so
        // the key drops the seconds.
        assertEquals(HealthData(121, 81, 0, "20240305123059").createTimeForMinute, found.createTimeForMinute)
        // Exactly one row shows that the minute lookup read the inserted row and added none.
        assertEquals(1, await<List<HealthData>> { done -> manager.queryAllHealthData { done(it) } }.size)
    }
}
