/*
 * Exercises MainActivityPresenter directly. Its view is a java.lang.reflect.Proxy that records
 * every call, by method name and arguments, into calls, so tests assert through args and called.
 * The top-level helpers settle, time and pairedMeter are shared with the other tests of this
 * package. The inner Screen repeats MainActivity's handling of BgmEvent actions, so a meter sync
 * runs from scan through saving to getSyncResult. setUp starts the server, builds the presenter
 * and registers Screen; tearDown undoes these in reverse order.
 */
package com.belmerix.ui.module.main

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.belmerix.GP920Application
import com.belmerix.R
import com.belmerix.ble.Radio
import com.belmerix.ble.StandInMeter
import com.belmerix.ble.bgm.BGMBleManagerListener
import com.belmerix.event.BgmEvent
import com.belmerix.executor.AppExecutors
import com.belmerix.gp920beta.authorization.tasks.SyncAllDataForMainTask
import com.belmerix.gp920beta.database.ConfigurationService
import com.belmerix.gp920beta.database.dao.GlucoseRecordDAO
import com.belmerix.gp920beta.database.dao.MeterDAO
import com.belmerix.gp920beta.models.GlucoseRecordEntity
import com.belmerix.gp920beta.models.MeterInfo
import com.belmerix.gp920beta.networks.NetworkController
import com.belmerix.gp920beta.utilities.ElapsedTime
import com.belmerix.standin.StandIn
import com.belmerix.standin.StandIn.UID
import com.belmerix.standin.StandIn.awaitIdle
import com.belmerix.standin.StandInServer
import com.belmerix.utils.AppVersionUtils
import com.belmerix.utils.BroadcastMessageManager
import com.google.gson.JsonParser
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Lets the disk executor, the requests and the main thread finish their work. */
internal fun settle() = repeat(3) {
    // Each round posts a task to diskIO and waits up to 5 s for it to run, then calls awaitIdle.
    // Three rounds let work that hands off between the executor and the server get through several
    // hops.
    val latch = CountDownLatch(1)
    AppExecutors.getInstance().diskIO().execute { latch.countDown() }
    // The await result is ignored, so a timeout lets the round continue rather than fail.
    latch.await(5, TimeUnit.SECONDS)
    awaitIdle()
}

/**
 * Gives a 14-digit year-to-second timestamp, daysAgo days before now. Nanoseconds are cut off so
 * the pattern's seconds field holds whole seconds.
 */
internal fun time(daysAgo: Long): String = LocalDateTime.now().minusDays(daysAgo).withNano(0)
    .format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))

/** A Belmerix meter paired to the account: it holds the account uid, and the app holds it. */
internal fun pairedMeter(name: String, volts: Float) = StandInMeter(name, "Rightest", "GM782", "1.1", volts).also {
    // Binds both sides: the meter holds UID here, and the app's MeterDAO holds the meter's name
    // with UID as an Int.
    it.writeUid(UID)
    MeterDAO(GP920Application.getInstance()).saveMeterInfoByCallback(MeterInfo(name, UID.toInt()), "test") {}
    // Waits for the MeterDAO save, whose callback is empty, before the meter is used.
    settle()
}

@RunWith(RobolectricTestRunner::class)
class MainActivityPresenterTest {

    /**
     * Getters re-read the singletons on each use instead of caching them at construction.
     */
    private val app get() = GP920Application.getInstance()
    private val config get() = ConfigurationService.getInstance()
    /**
     * Synchronized so that view calls recorded off the test thread and the test's reads do not
     * interleave.
     */
    private val calls: MutableList<Pair<String, List<Any?>>> = Collections.synchronizedList(mutableListOf())
    /**
     * The proxy implements both interfaces and returns null for every method, so it suits methods
     * that return nothing or an object; a primitive return type would throw on the null. args is
     * null for methods without parameters, hence orEmpty.
     */
    private val view = Proxy.newProxyInstance(
        javaClass.classLoader, arrayOf(MainActivityContract.View::class.java, BGMBleManagerListener::class.java)
    ) { _, method, args -> calls.add(method.name to args.orEmpty().toList()); null } as MainActivityContract.View
    private lateinit var server: StandInServer
    private lateinit var presenter: MainActivityPresenter

    /** What MainActivity does with the Belmerix meters' events that reach the presenter. */
    inner class Screen {
        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onBgmEvent(event: BgmEvent) {
            val intent = event.intent
            // Each branch pulls the extras that action's intent carries and hands them to the
            // matching presenter method.
            when (event.action) {
                "com.belmerix.android.ble.get_glucose" -> presenter.saveQueueRecordToDB(intent.getParcelableExtra("glucose_value")!!)
                "com.belmerix.android.ble.get_ten_error_code_and_battery_voltage" -> presenter.saveTenErrorAndBatterVoltage(
                    intent.getParcelableArrayListExtra("ten_error_code")!!, intent.getFloatExtra("battery_voltage", 0f), MeterDAO(app),
                    GP920Application.getDatabaseManager().provideErrorRecordDataSource(),
                    intent.getParcelableExtra<BluetoothDevice>("bluetooth_device")!!.name
                )
                "com.belmerix.android.ble.disconnected" -> if (!intent.getBooleanExtra("has_error_in_pair", false)) {
                    presenter.setBleSyncDone(true)
                    presenter.getSyncResult()
                }
            }
        }
    }

    /**
     * Built with the test instance, but it receives events only between setUp's register and
     * tearDown's unregister.
     */
    private val screen = Screen()

    @Before
    fun setUp() {
        server = StandIn.start()
        // A fresh presenter for each test, with Robolectric's BluetoothManager and the shared
        // executors.
        presenter = MainActivityPresenter(view, app, app.getSystemService(BluetoothManager::class.java), AppExecutors.getInstance())
        EventBus.getDefault().register(screen)
    }

    @After
    fun tearDown() {
        EventBus.getDefault().unregister(screen)
        // Released before the server closes, so its work stops while requests can still be
        // answered.
        presenter.release()
        server.close()
    }

    /**
     * The argument lists of each call to name, in call order; called counts those calls.
     */
    private fun args(name: String) = calls.filter { it.first == name }.map { it.second }

    private fun called(name: String) = calls.count { it.first == name }

    /**
     * Calls the presenter in start-up order, then advertises the meter and idles the main looper
     * so the scan result reaches the presenter.
     */
    private fun syncAfterAdvertising(meter: StandInMeter) {
        presenter.getUserMeter()
        presenter.checkBle()
        presenter.checkGps()
        presenter.startScan(false)
        Radio.advertise(Radio.device(meter), meter)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun `the paired meter is found by its name, synced, and its readings saved and listed`() {
        Radio.onWithLocation()
        // The 2099 reading lies in the future: below, result[0] holds it alone, and result[1]
        // holds the two dated readings.
        val meter = pairedMeter("GM7820000001", 3.0f).measure(110, time(1)).measure(95, time(0))
            .measure(130, "20990101080000").switchOn()

        syncAfterAdvertising(meter)
        // onGetUserMeter receives one list holding the paired meter's name.
        assertEquals(listOf(listOf(arrayListOf(meter.name))), args("onGetUserMeter"))
        assertEquals(listOf(listOf(true)), args("onCheckBle"))
        assertEquals(listOf(listOf(true)), args("onCheckGps"))
        assertTrue(presenter.checkIsConnecting())
        Radio.pass(5)
        settle()

        val result = args("onGetSyncResult").single()
        assertEquals(listOf(130), (result[0] as List<*>).map { (it as GlucoseRecordEntity).value })
        assertEquals(listOf(110, 95), (result[1] as List<*>).map { (it as GlucoseRecordEntity).value })
        // The newest stored reading is 95, not the future-dated 130.
        assertEquals(95, GlucoseRecordDAO(app).lastGlucoseRecordEntity.value)
        assertFalse(presenter.checkIsConnecting())
        // At 3.0 V there is no low-battery dialog; the 2.4 V meter of the next test gets one.
        assertEquals(0, called("showLowBatteryDialog"))
        // Reads the meter last-updated time that the sync stored (empty if absent); a sync just
        // now yields elapsed_time_today.
        presenter.getSyncElapsedTime(ElapsedTime(app), config.getConfig(
            app.getString(R.string.config_section_meter), app.getString(R.string.config_name_meter_last_updated_time), ""))
        assertEquals(listOf(app.getString(R.string.elapsed_time_today)), args("onGetSyncElapsedTime").single())
    }

    @Test
    fun `a dropped transfer keeps what arrived, and a low battery asks for a new one`() {
        Radio.on()
        // 2.4 V with three readings: low enough for the low-battery dialog, and long enough to cut
        // off midway.
        val meter = pairedMeter("GM7820000002", 2.4f).measure(101, time(2)).measure(102, time(1)).measure(103, time(0)).switchOn()

        syncAfterAdvertising(meter)
        // Steps of 100 ms: connected, brand, model, firmware, battery, totals, the first reading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750))
        // Sent to the app's own package, this disconnect drops the link after 750 ms, once the
        // first reading has arrived.
        app.sendBroadcast(Intent("com.belmerix.android.ble.disconnect").setPackage(app.packageName))
        settle()

        assertEquals(listOf(listOf("GM7820000002")), args("showLowBatteryDialog"))
        // Only 101, the first reading, was received before the drop, and it is kept.
        assertEquals(listOf(101), (args("onGetSyncResult").single()[1] as List<*>).map { (it as GlucoseRecordEntity).value })
        assertFalse(presenter.checkIsConnecting())
    }

    @Test
    fun `no meter, Bluetooth off and a meter that never shows each end the chain`() {
        presenter.getUserMeter()
        // With no paired meter the list is empty.
        assertEquals(listOf(listOf(arrayListOf<String>())), args("onGetUserMeter"))

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        presenter.checkBle()
        presenter.startScan(true)
        // With the adapter disabled, checkBle and startScan(true) each report false, giving two
        // onCheckBle calls.
        assertEquals(listOf(listOf(false), listOf(false)), args("onCheckBle"))

        Radio.on()
        // Paired but never switched on or advertised, so the scan can only time out.
        pairedMeter("GM7820000003", 3.0f)
        presenter.startScan(true)
        // Converts SCAN_TIMEOUT from milliseconds to whole steps and adds one, so the scan is past
        // its timeout; a 10 000 ms timeout gives 11.
        Radio.pass(MainActivityPresenter.SCAN_TIMEOUT / 1000 + 1)
        assertEquals(1, called("onNotFindDevice"))
        assertFalse(presenter.checkIsConnecting())
    }

    @Test
    fun `saved in-app messages come one at a time, oldest first, each once`() {
        val manager = BroadcastMessageManager.getInstance()
        manager.saveBroadcastMessage("first", JsonParser.parseString("""{"type":1,"data":[{}]}""").asJsonObject)
        manager.saveBroadcastMessage("second", JsonParser.parseString("""{"type":2,"data":[{}]}""").asJsonObject)

        // Three checks for two saved messages: the third finds nothing left and makes no call.
        repeat(3) { presenter.checkUnShowBroadcast() }

        assertEquals(listOf(listOf("first"), listOf("second")), args("showNotificationMsg"))
    }

    @Test
    fun `start-up checks ask only while their stored state says so`() {
        // Set so the new-feature check has a version to compare.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "3.1.0"
        val checks = listOf("showPrivacyPolicyView", "showLifeScheduleView", "showNewFeatureDialog", "showLogoutDialog")
        // Clears the record, runs the four checks and returns the names of those that fired, in
        // the checks list's order.
        val run = {
            calls.clear()
            presenter.checkPrivacyPolicy()
            presenter.checkLifeSchedule()
            presenter.checkNewFeature()
            presenter.checkServerTransfer()
            checks.filter { called(it) > 0 }
        }
        // On first run, privacy policy, life schedule and new feature all ask; the logout dialog
        // does not.
        assertEquals(checks.take(3), run())

        val profile = app.getString(R.string.config_section_profile)
        config.setConfig(profile, app.getString(R.string.config_name_privacy_policy_accepted), "true")
        config.setConfig(profile, app.getString(R.string.config_name_life_schedule), """{"breakfast":"0700"}""")
        // With policy accepted and a schedule stored nothing asks; the new-feature dialog also
        // stays quiet, though nothing set here covers it.
        assertEquals(listOf<String>(), run())

        config.setConfig(profile, app.getString(R.string.config_name_server_type), "CHINA")
        // The CHINA server type alone raises the logout dialog.
        assertEquals(listOf("showLogoutDialog"), run())
    }

    @Test
    fun `a stored push token goes to the server once, and without one the log goes instead`() {
        val preferences = app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE)
        presenter.checkNotificationToken(app, NetworkController.getInstance(), GP920Application.getDatabaseManager())
        // With no stored token the presenter uploads a log instead.
        assertEquals(1, called("uploadLogToSlack"))

        // apply() writes asynchronously, but the in-memory value is visible at once to the next
        // call.
        preferences.edit().putString(app.getString(R.string.notification_token), "token-1").apply()
        presenter.checkNotificationToken(app, NetworkController.getInstance(), GP920Application.getDatabaseManager())
        awaitIdle()
        assertEquals("token-1", server.notificationToken(UID.toString()))
        assertTrue(preferences.getBoolean(app.getString(R.string.notification_token_is_synced), false))

        presenter.checkNotificationToken(app, NetworkController.getInstance(), GP920Application.getDatabaseManager())
        awaitIdle()
        // The third call finds the synced flag set, so the server has seen one token request in
        // total.
        assertEquals(1, server.received("api/notificationToken").size)
    }

    @Test
    fun `readings no account owns are claimed by meter, the rest given up, and a failed upload asks to try again`() {
        val dao = GlucoseRecordDAO(app)
        // Three readings with a leading 0, serials A, A and B; the claim later gives them UID.
        listOf("A" to time(2), "A" to time(1), "B" to time(1)).forEach { (sn, time) ->
            dao.saveRecord(GlucoseRecordEntity(0, sn, 100, time, 0, 0, "${sn}_$time", 0))
        }
        // With false, no claim dialog appears even though unowned readings exist.
        presenter.checkGlucoseUndefinedClaimStatus(false)
        settle()
        assertEquals(0, called("showChooseClaimMeterDialog"))
        presenter.checkGlucoseUndefinedClaimStatus(true)
        settle()
        // The second dialog argument counts readings per serial: A has 2 and B has 1.
        assertEquals(mapOf("A" to 2, "B" to 1), args("showChooseClaimMeterDialog").single()[1])

        // Claiming A alone uploads its two readings in one request and gives them UID.
        presenter.queryClaimGlucoseByMeterSn(UID.toString(), true, listOf("A"))
        settle()
        assertEquals(2, server.received("api/glucoseUpload").single()["records"].asJsonArray.size())
        assertEquals(UID, dao.lastGlucoseRecordEntity.uid)
        assertEquals(0, called("showClaimFailDialog"))

        dao.saveRecord(GlucoseRecordEntity(0, "C", 120, time(0), 0, 0, "C_0", 0))
        // Makes the next request fail with 500, so the claim upload of C fails and shows the fail
        // dialog.
        server.failNext(500, "{}")
        presenter.queryClaimGlucoseByMeterSn(UID.toString(), true, listOf("C"))
        settle()
        assertEquals(1, called("showClaimFailDialog"))
        // Retries the pending claim upload, sending only C_0; the fail-dialog count stays at 1.
        presenter.supplementUploadClaimGlucose(UID.toString(), true)
        settle()
        assertEquals(listOf("C_0"), server.received("api/glucoseUpload").last()["records"].asJsonArray.map { it.asJsonObject["staticKey"].asString })
        assertEquals(1, called("showClaimFailDialog"))
    }

    @Test
    fun `sync all downloads the server's sections and announces its end`() {
        server.addRecord(UID.toString(), StandIn.record("k1", time(3), 140))
        // Events collects broadcast actions for the block and is closed by use.
        StandIn.Events().use { events ->
            val task = SyncAllDataForMainTask(app, false)
            // Registered before syncAllData and unregistered after settle, so the task sees the
            // events of its own run.
            task.registerEventBus()
            presenter.syncAllData(task)
            // The syncing flag is already set when syncAllData returns, before any request is
            // answered.
            assertTrue(config.isSyncAllDating)
            settle()
            task.unRegisterEventBus()

            assertTrue("com.belmerix.gp920.sync_main_all_data_complete" in events.actions)
            assertFalse(task.isSyncing || config.isSyncAllDating)
            // The server's record k1, value 140, is now the newest stored reading.
            assertEquals(140, GlucoseRecordDAO(app).lastGlucoseRecordEntity.value)
        }
    }

    @Test
    fun `the China build finds a newer version on the server and downloads its APK`() {
        // 20 000 bytes with a repeating byte pattern, so a truncated or reordered download fails
        // the array compare.
        val apk = ByteArray(20_000) { it.toByte() }
        server.setAppVersion("2.0.26", apk)
        StandIn.Events().use { events ->
            AppVersionUtils.checkAppVersion(NetworkController.getInstance(), "2.0.26")
            AppVersionUtils.checkAppVersion(NetworkController.getInstance(), "2.0.25")
            awaitIdle()
            val found = events.events.single { it.action == "com.belmerix.gp920.find_new_app_version_for_cn" }.intent
            assertEquals("2.0.26", found.getStringExtra("VERSION"))

            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            var file: File? = null
            val progress = mutableListOf<Int>()
            // The callbacks take the finished file, an ignored second callback, and progress
            // values.
            AppVersionUtils.downloadAPK(activity, "2.0.26", found.getStringExtra("APK_LINK")!!, { file = it }, { }, { progress.add(it) })
            awaitIdle()
            assertArrayEquals(apk, file!!.readBytes())
            // Progress ends at 100 once the whole APK is written.
            assertEquals(100, progress.last())
        }
    }
}
