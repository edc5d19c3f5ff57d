package com.belmerix.ui.module.inputBloodPressure

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.location.LocationManager
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.belmerix.GP920Application
import com.belmerix.R
import com.belmerix.ble.Radio
import com.belmerix.ble.StandInBloodPressureMeter
import com.belmerix.ble.StandInMeter
import com.belmerix.database.await
import com.belmerix.database.entity.health_data.HealthData
import com.belmerix.standin.StandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.LocalTime

@RunWith(RobolectricTestRunner::class)
class InputBloodPressureActivityTest {

    /**
     * JUnit creates a new instance for each test, so each test gets its own server and a fresh
     * sign-in, and the server is closed after the test.
     */
    private val server = StandIn.start()

    @After
    fun stop() = server.close()

    /** Started as MainActivity starts it: through the companion, for a result. */
    private fun open(isSync: Boolean = false): InputBloodPressureActivity {
        // A plain host activity only records the start request. Its intent is then used to build
        // the real screen, so the screen reads the extras the companion helper put there, and
        // request code 31 must come through unchanged.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        InputBloodPressureActivity.intent(host, isSync, 31)
        val started = shadowOf(host).nextStartedActivityForResult
        assertEquals(31, started.requestCode)
        return Robolectric.buildActivity(InputBloodPressureActivity::class.java, started.intent).setup().get()
    }

    private fun InputBloodPressureActivity.save(sbp: String, dbp: String, pulse: String) {
        findViewById<EditText>(R.id.editInputBloodPressureSystolic).setText(sbp)
        findViewById<EditText>(R.id.editInputBloodPressureDiastolic).setText(dbp)
        findViewById<EditText>(R.id.editInputBloodPressurePulse).setText(pulse)
        findViewById<android.view.View>(R.id.btnInputBloodPressureSave).performClick()
    }

    /** Runs the main looper until the database callbacks have answered. */
    private fun settle(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(2)
        }
    }

    private fun stored() = await<List<HealthData>> { GP920Application.getDatabaseManager().queryAllHealthData(it) }

    @Test
    fun savedOncePerMinuteThenUploaded() {
        // Waits out the last five seconds of a minute so that both saves fall in the same minute.
        // The second save is then refused with the save-error toast, and only one record stays
        // stored.
        while (LocalTime.now().second >= 55) Thread.sleep(200)
        val first = open()
        first.save("130", "80", "70")
        settle { first.isFinishing }
        StandIn.awaitIdle()

        assertTrue(first.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(first).resultCode)
        assertEquals(listOf(Triple(130, 80, 70)), stored().map { Triple(it.systolic, it.diastolic, it.pulse) })
        val uploaded = server.healthData(StandIn.UID.toString()).single()
        assertEquals(130, uploaded.get("systolic").asInt)
        assertEquals(80, uploaded.get("diastolic").asInt)

        val second = open()
        second.save("125", "85", "0")
        settle { ShadowToast.shownToastCount() > 0 }
        assertFalse(second.isFinishing)
        assertEquals(second.getString(R.string.input_blood_pressure_save_error), ShadowToast.getTextOfLatestToast())
        assertEquals(1, stored().size)
    }

    @Test
    fun outOfRangeIsRefusedAndEqualValuesAskFirst() {
        val activity = open()
        // Systolic 30 is refused by the range check before any dialog appears.
        activity.save("30", "80", "70")
        assertEquals(activity.getString(R.string.input_blood_pressure_not_in_range), ShadowToast.getTextOfLatestToast())
        assertNull(ShadowDialog.getLatestDialog())

        // Equal systolic and diastolic values of 120 raise a warning dialog and store nothing
        // until its positive button is pressed. The empty pulse does not stop the save.
        activity.save("120", "120", "")
        val warning = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(warning.isShowing)
        assertEquals(0, stored().size)
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle { activity.isFinishing }
        assertEquals(listOf(120), stored().map { it.diastolic })
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun syncChecksBluetoothThenGpsThenScans() {
        // With Bluetooth off, the sync screen first asks to enable it. With Bluetooth on and GPS
        // enabled, it goes straight to searching for the meter.
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(false)
        val off = open(isSync = true)
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(off).nextStartedActivityForResult.intent.action)

        shadowOf(adapter).setEnabled(true)
        shadowOf(GP920Application.getInstance().getSystemService(LocationManager::class.java))
            .setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val on = open(isSync = true)
        assertEquals(on.getString(R.string.searching_for_meter),
            on.findViewById<TextView>(R.id.textInputBloodPressureStatus).text.toString())
    }

    /** A glucose meter and then a blood-pressure meter advertise; the sync screen reads what it takes. */
    private fun sync(systolic: Int, diastolic: Int): InputBloodPressureActivity {
        Radio.onWithLocation()
        // A glucose meter advertises alongside the blood-pressure meter, so the test can show that
        // the screen connects only to the latter.
        val glucose = StandInMeter("GM7721B2345600", "Rightest", "GM772", "1.00", 3f).measure(110, "20240101080000").switchOn()
        val bpm = StandInBloodPressureMeter("BPM7100A").measure(systolic, diastolic, 70).switchOn()
        listOf(glucose, bpm).forEach { Radio.advertise(Radio.device(it), it) }
        return open(isSync = true).also { Radio.pass(1) }
    }

    @Test
    fun syncReadsOnlyTheBloodPressureMeterAndSavesIt() {
        while (LocalTime.now().second >= 55) Thread.sleep(200)
        val activity = sync(132, 86)
        settle { activity.isFinishing }
        StandIn.awaitIdle()

        // After the save has finished the screen, the status still reads connecting followed by
        // the meter's name.
        assertEquals("${activity.getString(R.string.connecting)} BPM7100A",
            activity.findViewById<TextView>(R.id.textInputBloodPressureStatus).text.toString())
        assertEquals(listOf(Triple(132, 86, 70)), stored().map { Triple(it.systolic, it.diastolic, it.pulse) })
        val uploaded = server.healthData(StandIn.UID.toString()).single()
        assertEquals(listOf(132, 86, 70), listOf("systolic", "diastolic", "pulse").map { uploaded.get(it).asInt })
    }

    @Test
    fun syncedMeasurementOutOfRangeIsRefused() {
        // Systolic 260 from the meter meets the same range check as typed input: a toast, no
        // finish, and nothing stored.
        val activity = sync(260, 90)
        assertEquals(activity.getString(R.string.input_blood_pressure_not_in_range), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        assertEquals(0, stored().size)
    }
}
