/*
 * Robolectric tests of the overview fragment's achievement and fluctuation pages. Each test seeds
 * readings with store() into the local database, or on the server started in setUp(), and attaches
 * the fragment through showOverview(). It then changes the range with a day button or the custom
 * picker and reads the views back. achievement() lists the three goal lines, blank when hidden,
 * and fluctuationRows() reads the per-day rows once page 1 of the pager is selected.
 */
package com.belmerix.ui.module.overView.beforeOverView

import android.os.Looper
import android.view.View
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.belmerix.GP920Application
import com.belmerix.R
import com.belmerix.gp920beta.models.GlucoseRecordEntity
import com.belmerix.standin.StandIn
import com.belmerix.standin.StandIn.UID
import com.belmerix.standin.StandIn.awaitIdle
import com.belmerix.standin.StandIn.record
import com.belmerix.standin.StandInServer
import com.belmerix.utils.CountryConfig
import com.belmerix.utils.dialog.DatePickerDialogFragment
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class BeforeOverViewFragmentTest {

    private lateinit var server: StandInServer
    /**
     * Assigned only in showOverview(), which every test calls before tearDown() reads it.
     */
    private lateinit var host: ActivityController<AppCompatActivity>
    private val activity get() = host.get()
    private val app get() = GP920Application.getInstance()
    /**
     * yyyyMMdd is the date prefix of stored timestamps and of the month-plus-section pairs the
     * download endpoint receives.
     */
    private val day = DateTimeFormatter.ofPattern("yyyyMMdd")
    private val shown = DateTimeFormatter.ofPattern("yyyy/MM/dd")

    @Before
    fun setUp() {
        server = StandIn.start()
        CountryConfig.getInstance().setIso2("TW")
    }

    @After
    fun tearDown() {
        host.pause().stop().destroy()
        server.close()
    }

    private fun daysAgo(n: Long) = LocalDate.now().minusDays(n)

    /**
     * For example, store(2, 9, 150) saves 150 mg/dL timed at the date two days back followed by
     * 090000; the key is built from day and hour, so readings with different days or hours get
     * different keys.
     */
    private fun store(daysAgo: Long, hour: Int, value: Int) {
        GP920Application.getSqLiteDatabaseManager().provideGlucoseRecordDAO().saveRecord(GlucoseRecordEntity(
            UID, "GM700S-1", value, daysAgo(daysAgo).format(day) + "%02d0000".format(hour), 0, 0, "k$daysAgo-$hour", 1))
    }

    /** As MainActivity does: the fragment added into the activity's container. */
    private fun showOverview() {
        host = Robolectric.buildActivity(AppCompatActivity::class.java)
        // The theme is set before setup() creates the activity and inflates its views.
        activity.setTheme(R.style.AppTheme)
        host.setup()
        // commitNow() attaches the fragment synchronously, so its views exist before awaitIdle()
        // and the checks.
        activity.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, BeforeOverViewFragment(), "BeforeOverViewFragment").commitNow()
        awaitIdle()
    }

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        awaitIdle()
    }

    /**
     * A hidden line reads as "", so visibility and text are checked in one list comparison.
     */
    private fun text(id: Int) = activity.findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }

    private fun achievement() = listOf(text(R.id.textAchievementBelow), text(R.id.textAchievementWithin), text(R.id.textAchievementAbove))

    private fun fluctuationRows() = activity.findViewById<LinearLayout>(R.id.linearFluctuationRows).let { rows ->
        (0 until rows.childCount).map { (rows.getChildAt(it) as TextView).text.toString() }
    }

    @Test
    fun dayButtonsRecomputeAchievementFromStoredAndDownloadedReadingsAndPageOneShowsFluctuation() {
        // The default range runs from six days back to today and holds 60, 90, 150 and 200: one
        // below 70, two within, one above, so 25%, 50% and 25%. The 50 from ten days back and the
        // server's 250 lie outside it.
        store(0, 8, 60); store(0, 12, 90); store(2, 9, 150); store(5, 9, 200); store(10, 9, 50)
        server.addRecord(UID.toString(), record("server-20", daysAgo(20).format(day) + "090000", 250))
        showOverview()

        assertEquals(listOf("Below 70 mg/dL: 25% (1)", "Within 70–180 mg/dL: 50% (2)", "Above 180 mg/dL: 25% (1)"), achievement())
        assertEquals("${daysAgo(6).format(shown)} – ${daysAgo(0).format(shown)}", text(R.id.textMonitoringChartRange))

        // Choosing 30 days makes the fragment ask the server for each date from today to 29 days
        // back, one request per date.
        click(R.id.btnBeforeOverView30Days)
        assertEquals((0L..29).map { daysAgo(it).format(day) }.toSet(),
            server.received("api/sectionDownload").map { it["month"].asString + it["section"].asString }.toSet())
        // Adding the 50 and the downloaded 250 gives six readings split two, two, two, each 2/6
        // shown as 33%.
        assertEquals(listOf("Below 70 mg/dL: 33% (2)", "Within 70–180 mg/dL: 33% (2)", "Above 180 mg/dL: 33% (2)"), achievement())

        activity.findViewById<ViewPager>(R.id.viewPagerBeforeOverView).currentItem = 1
        // Idling the main looper lets the pager build page 1 before its rows are read.
        shadowOf(Looper.getMainLooper()).idle()
        val rows = fluctuationRows()
        // There is one row per day with readings, oldest first: 20, 10, 5, 2 and 0 days back.
        // Today's 60 and 90 average (60+90)/2 = 75.
        assertEquals(5, rows.size)
        assertEquals("${daysAgo(20).format(shown)}: lowest 250, highest 250, average 250 mg/dL", rows.first())
        assertEquals("${daysAgo(0).format(shown)}: lowest 60, highest 90, average 75 mg/dL", rows.last())
    }

    @Test
    fun customRangeOpensThePickerWhoseDatesDriveThePages() {
        store(2, 9, 150); store(5, 9, 200); store(10, 9, 50); store(15, 9, 100)
        showOverview()

        click(R.id.btnBeforeOverViewCustomRange)
        val picker = activity.supportFragmentManager.findFragmentByTag("DatePickerDialog") as DatePickerDialogFragment
        val dialog = picker.requireView()
        fun pick(id: Int, date: LocalDate) = dialog.findViewById<DatePicker>(id).updateDate(date.year, date.monthValue - 1, date.dayOfMonth)
        // A start after the end shows the error and keeps the dialog open.
        pick(R.id.datePickerStart, daysAgo(3)); pick(R.id.datePickerEnd, daysAgo(12))
        dialog.findViewById<View>(R.id.btnDatePickerConfirm).performClick()
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.textDatePickerError).visibility)

        // Days 12 to 3 back hold only the 50 and the 200, so below and above get 50% each and
        // within gets 0%.
        pick(R.id.datePickerStart, daysAgo(12)); pick(R.id.datePickerEnd, daysAgo(3))
        dialog.findViewById<View>(R.id.btnDatePickerConfirm).performClick()
        awaitIdle()
        assertNull(activity.supportFragmentManager.findFragmentByTag("DatePickerDialog"))
        assertEquals("${daysAgo(12).format(shown)} – ${daysAgo(3).format(shown)}", text(R.id.textMonitoringChartRange))
        assertEquals(listOf("Below 70 mg/dL: 50% (1)", "Within 70–180 mg/dL: 0% (0)", "Above 180 mg/dL: 50% (1)"), achievement())

        activity.findViewById<ViewPager>(R.id.viewPagerBeforeOverView).currentItem = 1
        shadowOf(Looper.getMainLooper()).idle()
        // Only the first 10 characters, the yyyy/MM/dd date, are compared.
        assertEquals(listOf(daysAgo(10), daysAgo(5)).map { it.format(shown) }, fluctuationRows().map { it.take(10) })
    }

    @Test
    fun emptyRangeSaysSoAndTheGoalBoundsCountAsWithin() {
        val config = GP920Application.getSqLiteDatabaseManager().provideConfigurationService()
        val goal = app.getString(R.string.config_section_glycemic_goal)
        // The bounds are 80 and 160 while the unit is mmol/L. Readings are still compared in
        // mg/dL, and the labels show the bounds converted to 4.4 and 8.9.
        config.setConfig(goal, app.getString(R.string.config_name_glycemic_goal_low), "80")
        config.setConfig(goal, app.getString(R.string.config_name_glycemic_goal_high), "160")
        config.setConfig(goal, app.getString(R.string.config_name_glycemic_unit), "mmol/L")
        showOverview()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.textAchievementEmpty).visibility)
        assertEquals(listOf("", "", ""), achievement())

        // 79 falls below the range. 80 and 160 count as within because the bounds are inclusive,
        // and 161 falls above. These readings are stored after the fragment loaded, and the 14-day
        // button makes it count them.
        store(1, 8, 79); store(1, 9, 80); store(1, 10, 160); store(1, 11, 161)
        click(R.id.btnBeforeOverView14Days)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.textAchievementEmpty).visibility)
        assertEquals(listOf("Below 4.4 mmol/L: 25% (1)", "Within 4.4–8.9 mmol/L: 50% (2)", "Above 8.9 mmol/L: 25% (1)"), achievement())
    }
}
