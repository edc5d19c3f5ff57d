/*
 * Runs the real MainActivity under Robolectric against StandInServer, signed in as UID with the
 * privacy policy accepted, a life schedule set, country TW and notification permission granted.
 * With that state the start-up checks stay quiet unless a test changes it. launch keeps one
 * activity at a time by stopping the previous one, then settles its start-up work; tearDown stops
 * the last one. Tests drive the screen through clicks, meter advertising, broadcasts, FCM messages
 * and touch events, then check the status and notification bars, dialogs, started activities and
 * stored readings.
 */
package com.belmerix.ui.module.main

import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.test.core.app.ApplicationProvider
import com.belmerix.GP920Application
import com.belmerix.R
import com.belmerix.ble.Radio
import com.belmerix.gp920beta.authorization.AccountStatus
import com.belmerix.gp920beta.database.ConfigurationService
import com.belmerix.gp920beta.database.dao.GlucoseRecordDAO
import com.belmerix.gp920beta.dialog.SyncCompletedDialog
import com.belmerix.gp920beta.models.GlucoseRecordEntity
import com.belmerix.standin.StandIn
import com.belmerix.standin.StandIn.UID
import com.belmerix.standin.StandInServer
import com.belmerix.gp920beta.LifeScheduleActivity
import com.belmerix.service.MyFCMService
import com.belmerix.gp920beta.TermsAndConditionsActivity
import com.belmerix.utils.CountryConfig
import com.belmerix.utils.NotificationType
import com.belmerix.utils.dialog.ClaimMeterDialog
import com.belmerix.utils.dialog.NewFeatureBottomDialog
import com.belmerix.utils.dialog.ThaiLabelDialog
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Meter sync, the in-app notification bar and the start-up checks, each run through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class MainActivitySyncTest {

    private lateinit var server: StandInServer
    private val app get() = ApplicationProvider.getApplicationContext<GP920Application>()
    private val config get() = ConfigurationService.getInstance()
    private val profile get() = app.getString(R.string.config_section_profile)
    /**
     * The controller of the latest launch, used by stop; it is not cleared afterwards.
     */
    private var launched: ActivityController<MainActivity>? = null

    @Before
    fun setUp() {
        server = StandIn.start()
        // Signs in before any launch, so MainActivity starts with an account holding UID.
        AccountStatus.signIn(app, UID, "0912000111", "Tester")
        set(R.string.config_name_privacy_policy_accepted, "true")
        set(R.string.config_name_life_schedule, "7")
        CountryConfig.getInstance().setIso2("TW")
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
    }

    /** The activity is stopped so that it stays on no (static) EventBus after its test. */
    @After
    fun tearDown() {
        stop()
        server.close()
    }

    private fun set(name: Int, value: String) = config.setConfig(profile, app.getString(name), value)

    /**
     * runCatching ignores any exception from the lifecycle calls, so a repeated stop does not
     * break the test or teardown.
     */
    private fun stop() = launched?.let { runCatching { it.pause().stop().destroy() } }

    /** One home screen at a time, so no two presenters answer the same meter. */
    private fun launch(): MainActivity {
        stop()
        // setup() runs create through resume; settle then lets the start-up requests and database
        // work finish before the test looks.
        return Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
            .also { launched = it; settle() }.get()
    }

    /**
     * idleFor advances the main looper's clock by ms and runs what falls due; 0 runs only what is
     * due now.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick().also { idle() }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.statusBar() = findViewById<View>(R.id.constraint_layout_main_status_root).visibility to
        text(R.id.tv_Main_Status_Message)

    /**
     * Opens the sync menu, checks that it is showing, then picks glucose.
     */
    private fun MainActivity.syncMenuGlucose() {
        click(R.id.imgMainActivityToolBarSyncMeter)
        assertEquals(View.VISIBLE, findViewById<View>(R.id.includeMainActivitySyncHealthData).visibility)
        click(R.id.textIncludeSyncDataHealthGlucose)
    }

    /**
     * ShadowDialog reports the latest dialog even after it is dismissed, so only a showing one
     * counts.
     */
    private fun latestDialogShowing(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun Dialog.text(id: Int) = findViewById<TextView>(id)?.text?.toString()

    private fun dialogTitle() = latestDialogShowing()?.text(R.id.textSubTitleDialogTitle)

    @Test
    fun theSyncMenuFindsThePairedMeterSavesItsReadingsAndSumsThemUp() {
        Radio.onWithLocation()
        val meter = pairedMeter("GM7820000001", 3.0f).measure(110, time(1)).measure(95, time(0)).switchOn()
        val activity = launch()

        activity.syncMenuGlucose()
        // Before the meter advertises, the status bar reads "connecting".
        assertEquals(View.VISIBLE to app.getString(R.string.connecting), activity.statusBar())
        Radio.advertise(Radio.device(meter), meter)
        idle(750)
        // At 750 ms, seven 100 ms steps have run (connected, brand, model, firmware, battery,
        // totals, first reading), so 1 of 2 readings gives 50 %.
        assertEquals(View.VISIBLE to "${app.getString(R.string.syncing)} 50 %", activity.statusBar())
        Radio.pass(3)
        settle()

        val summary = activity.supportFragmentManager.findFragmentByTag("SyncCompletedDialog") as SyncCompletedDialog
        // One row for each of the two synced readings.
        assertEquals(2, summary.requireView().findViewById<ListView>(R.id.listSyncCompleted).adapter.count)
        assertEquals(95, GlucoseRecordDAO(app).lastGlucoseRecordEntity.value)

        // A future-dated reading makes the second sync end with the abnormal-time summary.
        meter.measure(130, "20990101080000")
        activity.syncMenuGlucose()
        Radio.pass(3)
        settle()
        assertEquals(app.getString(R.string.abnormal_time_readings), dialogTitle())

        // The other summaries: readings of another account, then ketones, whose "check" opens the logbook.
        val record = GlucoseRecordEntity(UID, meter.name, 100, time(0), 1, 0, "k1", 0)
        // Calls the view directly: a 2 in the fourth argument yields the not-current-user summary.
        activity.onGetSyncResult(arrayListOf(), arrayListOf(), arrayListOf(), 2, 0, 0)
        assertEquals(app.getString(R.string.not_current_user_record), dialogTitle())
        // A reading in the third list yields the sync-completion summary, whose negative button
        // opens the logbook.
        activity.onGetSyncResult(arrayListOf(), arrayListOf(), arrayListOf(record), 0, 0, 0)
        assertEquals(app.getString(R.string.sync_completion), dialogTitle())
        latestDialogShowing()!!.findViewById<View>(R.id.btnSubTitleDialogNegative).performClick()
        idle()
        assertTrue(activity.supportFragmentManager.findFragmentByTag(MainActivity.LOGBOOK_TAG)!!.isVisible)
    }

    @Test
    fun noMeterBluetoothOffADroppedTransferAndALowBattery() {
        launch().syncMenuGlucose()
        // With no paired meter, the sync menu only toasts.
        assertEquals(app.getString(R.string.please_add_at_least_one_meter), ShadowToast.getTextOfLatestToast())

        Radio.onWithLocation()
        val meter = pairedMeter("GM7820000002", 2.4f).measure(101, time(2)).measure(102, time(1)).measure(103, time(0)).switchOn()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val off = launch()
        // A launch with Bluetooth off first asks the system to enable it.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(off).nextStartedActivity?.action)
        off.syncMenuGlucose()
        assertEquals(View.VISIBLE to app.getString(R.string.turn_bluetooth_on_for_meter_syncing), off.statusBar())

        // The start-up chain finds the meter; the link drops after the first of three readings.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // No menu click here: launching alone scans, finds the advertising meter and starts the
        // transfer.
        launch()
        Radio.advertise(Radio.device(meter), meter)
        idle(750)
        app.sendBroadcast(Intent("com.belmerix.android.ble.disconnect").setPackage(app.packageName))
        idle()
        settle()
        val titles = ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.text(R.id.textSubTitleDialogTitle) }
        // Both dialogs are showing, low battery before the sync error.
        assertEquals(listOf(R.string.low_battery, R.string.bluetooth_connect_sync_error).map(app::getString), titles)
        // The first reading, 101, is the only one kept.
        assertEquals(101, GlucoseRecordDAO(app).lastGlucoseRecordEntity.value)
    }

    /** A push handed to MyFCMService while the home screen is in front. */
    private fun notify(message: String, type: NotificationType = NotificationType.HEALTH_DATA, data: String = "") {
        // Builds the service through Robolectric and feeds it a RemoteMessage whose payload JSON
        // holds the type's value and a one-element data array.
        Robolectric.setupService(MyFCMService::class.java).onMessageReceived(RemoteMessage(Bundle().apply {
            putString("message", message)
            putString("payload", """{"type":${type.value},"data":[$data]}""")
        }))
        // Runs the UI work the push posted to the main looper.
        idle()
    }

    private fun MainActivity.notificationBar() =
        findViewById<View>(R.id.constraintMainNotificationRoot).visibility to text(R.id.textMainNotificationMessage)

    private fun View.touch(action: Int, y: Float) {
        val now = SystemClock.uptimeMillis()
        // Down and event time are equal and x is fixed at 10, so only the action and y differ
        // between calls.
        dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10f, y, 0))
    }

    @Test
    fun inAppMessagesShowOneAtATimeAndHideByTimeOrAnUpwardDrag() {
        val activity = launch()
        // Taken before the first push, so the next idle can be measured from when the first
        // message appeared.
        val shown = SystemClock.uptimeMillis()
        notify("first")
        notify("second")
        // Idles until 5 690 ms after that moment; the first message is still up.
        idle(shown + 5_690 - SystemClock.uptimeMillis())
        assertEquals(View.VISIBLE to "first", activity.notificationBar())
        // 720 ms later the second message has replaced it.
        idle(20 + 700)
        assertEquals(View.VISIBLE to "second", activity.notificationBar())

        val bar = activity.findViewById<View>(R.id.constraintMainNotificationRoot)
        bar.touch(MotionEvent.ACTION_DOWN, 400f)
        // A 30 px upward drag (400 to 370) leaves the bar up even after 2 s.
        bar.touch(MotionEvent.ACTION_UP, 370f)
        idle(2_000)
        assertEquals(View.VISIBLE, bar.visibility)
        bar.touch(MotionEvent.ACTION_DOWN, 400f)
        // A 60 px upward drag (400 to 340) hides it within 700 ms.
        bar.touch(MotionEvent.ACTION_UP, 340f)
        idle(700)
        assertEquals(View.GONE, bar.visibility)
    }

    @Test
    fun aClinicChatPushRefreshesTheSupportBadge() {
        val activity = launch()
        val badge = activity.findViewById<View>(R.id.group_Main_Bottom_Navigation_Support_Unread)
        assertEquals(View.GONE, badge.visibility)
        // The unread count is stored before the push, so the refresh has a 2 to show.
        config.setConfig(app.getString(R.string.config_section_marketing), app.getString(R.string.config_name_marketing_unread_count), "2")
        notify("hi", NotificationType.MATTER_MOST_CLINIC, """{"team_id":"t1","channel_id":"c1","user_name":"admin"}""")
        StandIn.awaitIdle()
        // The clinic-chat push makes the badge visible with the stored count.
        assertEquals(View.VISIBLE to "2", badge.visibility to activity.text(R.id.tv_Main_Bottom_Navigation_Support_Unread))
    }

    @Test
    fun eachStartUpCheckAsksOnlyWhenItsStoredStateSays() {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "3.1.0"
        // The seen version equals the app version, so the first launch shows no new-feature
        // dialog.
        config.setConfig("new_feature", "new_feature_seen_version", "3.1.0")
        val preferences = app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE)
        // Returns the class name of the next started activity and consumes it from the shadow's
        // queue.
        val started = { a: MainActivity -> shadowOf(a).nextStartedActivity?.component?.className }

        var home = launch()
        assertNull(latestDialogShowing())
        assertTrue(home.supportFragmentManager.fragments.none { it is DialogFragment })
        assertEquals(app.getString(R.string.there_is_no_data), home.text(R.id.textMainActivityToolBarElapsedTime))
        // With no stored token, start-up posts a log mentioning the firebase token instead.
        assertTrue(server.slackPosts().any { it.text.contains("firebase token") })

        set(R.string.config_name_privacy_policy_accepted, "false")
        home = launch()
        assertEquals(TermsAndConditionsActivity::class.java.name, started(home))
        // An unaccepted policy sends the user to TermsAndConditionsActivity and finishes the home
        // screen.
        assertTrue(home.isFinishing)
        set(R.string.config_name_privacy_policy_accepted, "true")

        set(R.string.config_name_life_schedule, "")
        // An empty life schedule opens LifeScheduleActivity.
        assertEquals(LifeScheduleActivity::class.java.name, started(launch()))
        set(R.string.config_name_life_schedule, "7")

        // A seen version older than 3.1.0 brings back the new-feature bottom dialog.
        config.setConfig("new_feature", "new_feature_seen_version", "3.0.0")
        assertTrue(launch().supportFragmentManager.findFragmentByTag(NewFeatureBottomDialog.TAG) != null)

        CountryConfig.getInstance().setIso2("TH")
        set(R.string.config_name_is_new_user, "true")
        launch()
        // A new user in TH gets the ThaiLabelDialog; the country goes back to TW afterwards.
        assertTrue(latestDialogShowing() is ThaiLabelDialog)
        CountryConfig.getInstance().setIso2("TW")

        set(R.string.config_name_server_type, "CHINA")
        launch()
        // The CHINA server type shows an AlertDialog titled change_server_my_title, found through
        // the appcompat alertTitle id.
        assertEquals(app.getString(R.string.change_server_my_title), latestDialogShowing()?.text(androidx.appcompat.R.id.alertTitle))
        set(R.string.config_name_server_type, "GLOBAL")

        preferences.edit().putString(app.getString(R.string.notification_token), "token-1").apply()
        launch()
        // With a stored token, start-up sends it to the server.
        assertEquals("token-1", server.notificationToken(UID.toString()))

        GlucoseRecordDAO(app).saveRecord(GlucoseRecordEntity(0, "GM7820000009", 100, time(1), 0, 0, "u1", 0))
        launch()
        // A reading with a leading 0 makes start-up offer the claim dialog.
        assertTrue(latestDialogShowing() is ClaimMeterDialog)

        config.setConfig("claim_glucose", "claim_upload_pending", "true")
        GlucoseRecordDAO(app).saveRecord(GlucoseRecordEntity(UID, "GM7820000009", 120, time(0), 0, 0, "c1", 0))
        server.failNext(500, "{}")
        launch()
        // A pending claim upload that meets a 500 shows a dialog with the claim_fail message.
        assertTrue(ShadowDialog.getShownDialogs().any { it.isShowing && it.text(R.id.textSubTitleDialogMessage) == app.getString(R.string.claim_fail) })

        // A last-updated time of now makes the toolbar show elapsed_time_today.
        config.setConfig(app.getString(R.string.config_section_meter), app.getString(R.string.config_name_meter_last_updated_time), time(0))
        assertEquals(app.getString(R.string.elapsed_time_today), launch().text(R.id.textMainActivityToolBarElapsedTime))
    }
}
