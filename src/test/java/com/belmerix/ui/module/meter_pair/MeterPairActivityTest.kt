/*
 * Drives MeterPairActivity under Robolectric with an account signed in, the StandIn server running
 * and Radio switched on with location. Radio.pass advances Radio's time, so the scan and link
 * steps run only when a test calls it. launch builds the activity, records its controller for
 * tearDown and watches the title view, so titles collects every distinct title in order. search
 * and confirm wrap the pick-a-meter flow, and the tests then check the stored meter, errors and
 * battery, the screens started, and the dialogs and toasts shown. waitFor, defined at the end, is
 * shared with the presenter test in the same package.
 */
package com.belmerix.ui.module.meter_pair

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.belmerix.GP920Application
import com.belmerix.R
import com.belmerix.ble.Radio
import com.belmerix.ble.StandInMeter
import com.belmerix.ble.bgm.belmerix.model.ErrorData
import com.belmerix.gp920beta.authorization.AccountStatus
import com.belmerix.gp920beta.database.ConfigurationService
import com.belmerix.gp920beta.database.SQLiteDatabaseManager
import com.belmerix.gp920beta.database.dao.MeterDAO
import com.belmerix.gp920beta.dialog.MeterDeviceListDialog
import com.belmerix.gp920beta.dialog.PairedSuccessfullyDialog
import com.belmerix.gp920beta.networks.NetworkController
import com.belmerix.standin.StandIn
import com.belmerix.standin.StandInServer
import com.belmerix.ui.module.ble_error_dialog.BleErrorDialog
import com.belmerix.ui.module.main.MainActivity
import com.belmerix.ui.module.registerNotBluetoothMeter.RegisterNotBluetoothMeterActivity
import com.belmerix.ui.module.verify_original_phone_number.VerifyOriginalPhoneNumberActivity
import com.belmerix.utils.CountryConfig
import com.belmerix.utils.TabType
import com.belmerix.utils.dialog.SubTitleDialog
import org.junit.After
import org.junit.Assert.assertEquals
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

/**
 * The Robolectric runner supplies the framework classes and the shadows used for dialogs, toasts
 * and started activities.
 */
@RunWith(RobolectricTestRunner::class)
class MeterPairActivityTest {

    private val app = ApplicationProvider.getApplicationContext<GP920Application>()
    private lateinit var server: StandInServer
    /**
     * Holds controllers of any activity type, MainActivity included, so tearDown can close each
     * one.
     */
    private val launched = mutableListOf<ActivityController<*>>()
    /**
     * The distinct title texts in the order they appeared. The watcher skips a text equal to the
     * last entry, so setting the same title twice adds it once.
     */
    private val titles = mutableListOf<String>()

    @Before
    fun setUp() {
        server = StandIn.start()
        AccountStatus.signIn(app, StandIn.UID, "0912000111", "Tester")
        ConfigurationService.getInstance().setConfig(app.getString(R.string.config_section_profile),
            app.getString(R.string.config_name_privacy_policy_accepted), "true")
        // Radio is turned on with location before any activity is launched, and search, confirm
        // and pass depend on it.
        Radio.onWithLocation()
        CountryConfig.getInstance().setIso2("TW")
    }

    /** Every launched activity is stopped: none may stay on the static EventBus or hold its receivers. */
    @After
    fun tearDown() {
        // close runs the remaining lifecycle steps. runCatching lets teardown go on when a test
        // has already closed a controller, as happens with home and with launched.last().
        launched.forEach { runCatching { it.close() } }
        // Waits for StandIn to answer requests that are still in flight before the server is
        // closed.
        StandIn.awaitIdle()
        server.close()
    }

    /**
     * The watcher is attached only after setup, so titles set while the activity is created are
     * not recorded. The first entry is the first change after launch.
     */
    private fun launch(intent: Intent = Intent(app, MeterPairActivity::class.java)) =
        Robolectric.buildActivity(MeterPairActivity::class.java, intent).setup().also { launched += it }.get().also {
            it.findViewById<TextView>(R.id.tv_MeterPair_Title).addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                // Comparing with the last entry only means a title that comes back later, after a
                // different one, is recorded again.
                override fun afterTextChanged(s: Editable) { if (titles.lastOrNull() != "$s") titles += "$s" }
            })
        }

    private fun title(id: Int) = app.getString(id)

    private fun MeterPairActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Checks only the view's own visibility, not whether its parents are shown.
     */
    private fun MeterPairActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE


    /** Search; the meters advertise until the 5 s scan ends; the rows of the list dialog. */
    private fun MeterPairActivity.search(vararg meters: StandInMeter): List<Any> {
        click(R.id.btn_MeterPair_Search)
        // Each meter advertises through Radio with the device Radio.device gives for it, before
        // time is advanced past the scan.
        meters.forEach { Radio.advertise(Radio.device(it), it) }
        Radio.pass(6)
        // The list dialog is found by its fragment tag, and its bind field exposes the ListView
        // whose adapter rows are returned.
        val list = (supportFragmentManager.findFragmentByTag("MeterDeviceListDialog") as MeterDeviceListDialog).bind.listDialogMeterDevice
        return (0 until list.adapter.count).map { list.adapter.getItem(it) }
    }

    /** Picks a row, confirms, and lets the server's meter check answer. */
    private fun MeterPairActivity.confirm(row: Int = 0) {
        (supportFragmentManager.findFragmentByTag("MeterDeviceListDialog") as MeterDeviceListDialog)
            .bind.listDialogMeterDevice.performItemClick(null, row, 0)
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs the main-thread work the confirm caused, and awaitIdle then lets the
        // server's answer arrive.
        shadowOf(Looper.getMainLooper()).idle()
        StandIn.awaitIdle()
    }

    @Test
    fun theMeTabsEntryPairsAMeterStoresItAndReturnsHome() {
        // MainActivity is opened on the Me tab, and its pair button starts the pair screen. That
        // intent is reused, so the pair screen receives exactly what MainActivity put in it.
        val home = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra(MainActivity.MAIN_TAB_TYPE, TabType.ABOUT_ME)).setup().also { launched += it }
        shadowOf(Looper.getMainLooper()).idle()
        home.get().findViewById<View>(R.id.btnMePairMeter).performClick()
        val opened = shadowOf(home.get()).nextStartedActivity
        // The home screen is closed before the pair screen is launched from its intent.
        home.close()
        // This meter carries one error record and 2.4 as its battery voltage. Both must be stored
        // once pairing completes.
        val meter = StandInMeter("GM5721A2345678", "Rightest", "GM572", "1.02", 2.4f)
            .error(ErrorData(5, 610, 1, 2, 31f, 24f, "20240102120000")).switchOn()
        val activity = launch(opened)
        assertEquals(listOf("GM5721A2345678"), activity.search(meter))
        activity.confirm()
        // After confirm, the server must record "42" as the owner of the meter's serial.
        assertEquals("42", server.meterOwner(meter.name))
        // Waits for the updating title, because it is set only after work on other threads has
        // finished.
        waitFor { title(R.string.updating_your_meter) in titles }
        assertTrue(ShadowDialog.getShownDialogs().any { it is PairedSuccessfullyDialog })
        // The stored meter must carry the product name Wiz Plus for model GM572, along with the
        // serial, the uid and firmware 1.02.
        assertEquals(listOf("GM5721A2345678 42 Wiz Plus 1.02"), MeterDAO(app).allMeters.map { "${it.serialNumber} ${it.uid} ${it.name} ${it.firmwareVersion}" })
        val db = SQLiteDatabaseManager.getInstance().readableDatabase
        // The error record's serial, error number and glucose must be stored, and the battery
        // table must hold the 2.4 voltage.
        assertEquals("GM5721A2345678 5 610", db.rawQuery("SELECT meter_sn, error_number, glucose FROM error_record", null)
            .use { it.moveToFirst(); "${it.getString(0)} ${it.getInt(1)} ${it.getInt(2)}" })
        assertEquals(2.4f, db.rawQuery("SELECT voltage FROM meter_battery", null).use { it.moveToFirst(); it.getFloat(0) })
        // Five more Radio steps let the sync finish. The titles must then have gone through
        // exactly these five steps, in this order.
        Radio.pass(5)
        assertEquals(listOf(R.string.searching_for_meter, R.string.found_meter, R.string.meter_is_syncing,
            R.string.updating_your_meter, R.string.meter_is_ready).map(::title), titles)
        val main = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component?.className)
        // The return to MainActivity must carry fromMeterPair, showBattery, the meter serial and
        // the ABOUT_ME tab, and the pair screen must be finishing.
        assertEquals(listOf(true, true, "GM5721A2345678", TabType.ABOUT_ME), listOf(main.getBooleanExtra("fromMeterPair", false),
            main.getBooleanExtra("showBattery", false), main.getStringExtra("meterSn"), main.getSerializableExtra("TAB_TYPE")))
        assertTrue(activity.isFinishing)
        assertTrue("no failure after the sync", ShadowDialog.getShownDialogs().none { it is SubTitleDialog })
    }

    @Test
    fun nothingFoundShowsTheNotFoundViewAndPairLaterReturnsToTheStart() {
        val activity = launch()
        // With nothing advertising, the search runs past its timeout and must show the not-found
        // title and group.
        activity.click(R.id.btn_MeterPair_Search)
        Radio.pass(6)
        assertEquals(title(R.string.can_not_find_bluetooth_meter), titles.last())
        assertTrue(activity.shown(R.id.group_MeterPair_NotFindMeter))
        // The not-found link must bring back the search group and the starting title.
        activity.click(R.id.tv_MeterPair_NotFindMeterText)
        assertEquals(title(R.string.have_a_bluetooth_meter), titles.last())
        assertTrue(activity.shown(R.id.group_MeterPair_Search) && !activity.shown(R.id.group_MeterPair_NotFindMeter))
    }

    @Test
    fun aMeterOfAnotherAccountOffersTheMoveInTaiwanElseATellingToast() {
        // The server already ties the meter to account 77, whose phone number is stored with it.
        server.addAccount("77", "0987654321")
        server.bindMeter("GM5721A2345678", "77")
        val activity = launch()
        // meterUpload is called directly on NetworkController with the country's dial code,
        // without a search, to get the server's answer about the owner.
        NetworkController.getInstance().meterUpload("GM5721A2345678", 1, CountryConfig.getInstance().dialCode)
        StandIn.awaitIdle()
        val move = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(title(R.string.move_account), shadowOf(move).title)
        // The message must mask the other account's number as 0987***321 and show the signed-in
        // number in full.
        assertEquals(app.getString(R.string.need_check_meter_yourself, "0987***321", "0912000111"), shadowOf(move).message)
        move.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The verify screen starts after asynchronous work, so waitFor polls
        // peekNextStartedActivity, which leaves the intent in the queue for the next line.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val verify = shadowOf(activity).nextStartedActivity
        assertEquals(VerifyOriginalPhoneNumberActivity::class.java.name, verify.component?.className)
        // The verify screen must receive the other account's phone number and the meter serial.
        assertEquals("0987654321 GM5721A2345678", "${verify.getStringExtra("account")} ${verify.getStringExtra("device")}")

        // With TH as the country, the same upload must show only a toast with the
        // meter_by_others_tied_order text.
        CountryConfig.getInstance().setIso2("TH")
        NetworkController.getInstance().meterUpload("GM5721A2345678", 1, CountryConfig.getInstance().dialCode)
        StandIn.awaitIdle()
        assertEquals(title(R.string.meter_by_others_tied_order), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aFailedLinkShowsItsDialogAndTheStartAgain() {
        // This meter is never switched on, so it can be listed but the link after confirm must
        // fail.
        val silent = StandInMeter("GM7721B2345678", "Rightest", "GM772", "1.00", 3f)
        val activity = launch()
        activity.search(silent)
        activity.confirm()
        // Eleven Radio steps let the failed link play out. Exactly one BleErrorDialog must show
        // the ble_error_133_content text, with a SubTitleDialog as the latest dialog.
        Radio.pass(11)
        val error = ShadowDialog.getShownDialogs().single { it is BleErrorDialog } as BleErrorDialog
        assertEquals(title(R.string.ble_error_133_content), shadowOf(error).message)
        assertTrue(ShadowDialog.getLatestDialog() is SubTitleDialog)
        assertEquals(title(R.string.have_a_bluetooth_meter), titles.last())

        // The first screen is closed so that only the new one handles the disconnect broadcast
        // sent below.
        launched.last().close()
        val dropped = StandInMeter("GM7821C2345678", "Rightest", "GM782", "1.00", 3f).switchOn()
        val again = launch()
        // The row that matches the switched-on meter's serial is picked, whatever its position in
        // the list.
        again.confirm(again.search(dropped).indexOf(dropped.name))
        waitFor { title(R.string.found_meter) in titles }
        // A disconnect broadcast after the meter is found must add a second SubTitleDialog and
        // return the title to the start.
        app.sendBroadcast(Intent("com.belmerix.android.ble.disconnect"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, ShadowDialog.getShownDialogs().count { it is SubTitleDialog })
        assertEquals(title(R.string.have_a_bluetooth_meter), titles.last())
    }

    @Test
    fun theNoBluetoothMeterLinkIsOfferedInTaiwanUnlessJustLoggedIn() {
        val activity = launch()
        activity.click(R.id.textMeterPairNoBlueTooth)
        // The no-Bluetooth link must start RegisterNotBluetoothMeterActivity and finish the pair
        // screen.
        assertEquals(RegisterNotBluetoothMeterActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
        // A launch with justLogin set to true must hide that link.
        assertTrue(!launch(Intent(app, MeterPairActivity::class.java).putExtra("justLogin", true)).shown(R.id.textMeterPairNoBlueTooth))
    }
}

/** Runs the main thread 10 ms a step until the disk and network threads' answers are in. */
internal fun waitFor(done: () -> Boolean) {
    // Gives up after 10 s of wall time.
    val end = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        // The short sleep gives background threads room to run between looper steps.
        Thread.sleep(2)
    }
    // Checks once more after the loop, so a timeout fails the test with this message.
    assertTrue("waited in vain", done())
}
