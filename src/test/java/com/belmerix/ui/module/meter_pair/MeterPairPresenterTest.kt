/*
 * Tests MeterPairPresenter without an activity, with RecordingView as both its view and its MyLife
 * listener, so each callback the tests care about becomes a string in calls. pair drives the whole
 * path for one StandInMeter: scan, advertise, timeout, connect, then broadcasts or listener
 * callbacks feed the presenter until it reports the meter as inserted. settleDisk and saveMeter
 * use await to block the test until disk work or a DAO callback has run. The tests cover product
 * names, the scan filter, error and battery storage, meter comparison with the StandIn server, and
 * the account-clean check.
 */
package com.belmerix.ui.module.meter_pair

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.test.core.app.ApplicationProvider
import com.belmerix.GP920Application
import com.belmerix.ble.Radio
import com.belmerix.ble.StandInMeter
import com.belmerix.ble.bgm.BGMBleManagerListener
import com.belmerix.ble.bgm.belmerix.model.ErrorData
import com.belmerix.ble.bgm.mylife.model.MyLifeGlucoseRecord
import com.belmerix.database.await
import com.belmerix.database.entity.HbA1cRecord
import com.belmerix.database.entity.follower.Follower
import com.belmerix.database.entity.health_data.HealthData
import com.belmerix.executor.AppExecutors
import com.belmerix.gp920beta.database.ConfigurationService
import com.belmerix.gp920beta.database.SQLiteDatabaseManager
import com.belmerix.gp920beta.database.dao.ConnectionsDAO
import com.belmerix.gp920beta.database.dao.GlucoseRecordDAO
import com.belmerix.gp920beta.database.dao.MeterBatteryDAO
import com.belmerix.gp920beta.database.dao.MeterDAO
import com.belmerix.gp920beta.models.GlucoseRecordEntity
import com.belmerix.gp920beta.models.MeterInfo
import com.belmerix.gp920beta.utilities.Profile
import com.belmerix.standin.StandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MeterPairPresenterTest {

    /**
     * One RecordingView serves every presenter in a test, so tests clear calls between stages when
     * they need only the later answers.
     */
    private val app = ApplicationProvider.getApplicationContext<GP920Application>()
    private val database = GP920Application.getDatabaseManager()
    private val view = RecordingView()

    /** Records what the presenter tells the screen, and answers the MyLife manager as MeterPairActivity does. */
    private class RecordingView : MeterPairContract.View, BGMBleManagerListener {
        // Set by presenter(), so each new presenter replaces the previous one here.
        lateinit var presenter: MeterPairPresenter
        val calls = mutableListOf<String>()
        override fun onCheckBle(bleResult: Boolean) { calls += "ble $bleResult" }
        override fun onCheckGps(gpsResult: Boolean) { calls += "gps $gpsResult" }
        // Records the device names in the order the presenter passes them.
        override fun onScanFinish(devices: ArrayList<BluetoothDevice>) { calls += "found ${devices.map { it.name }}" }
        override fun onMeterInsertSuccessful() { calls += "inserted" }
        override fun onMeterInsertFailed() { calls += "insert failed" }
        override fun showAccountNotCleanDialog() { calls += "not clean" }
        override fun onCheckAccountClean() { calls += "clean" }
        override fun onLogged(log: String) {}
        override fun onConnected() { calls += "connected" }
        override fun onBondingRequired(device: BluetoothDevice) { calls += "bonding" }
        override fun onPairingRequestReceived(device: BluetoothDevice, variant: Int) {}
        override fun onBonded(device: BluetoothDevice) { calls += "bonded" }
        override fun onGetModelName(modelName: String) = presenter.setMeterModelName(modelName)
        override fun onGetFirmwareVersion(firmwareVersion: String) = presenter.setMeterFirmwareVersion(firmwareVersion)
        override fun onGetTransTotal(transTotal: Int) {}
        override fun onGetGlucoseRecord(glucoseRecord: MyLifeGlucoseRecord) {}
        // Saves the meter the same way the Belmerix path does after its meter_sync_finish
        // broadcast.
        override fun onMeterSyncFinish() = presenter.saveMeterToDB(false)
        override fun onDisconnected(message: String) { calls += "disconnected $message" }
    }

    /**
     * The same RecordingView is passed as both the view and the manager listener.
     */
    private fun presenter() = MeterPairPresenter(view, view, database).also { view.presenter = it }

    /**
     * Blocks until an empty task queued on the disk executor has run. It is used after writes and
     * before the tests read the database.
     */
    private fun settleDisk() = await<Unit> { done -> AppExecutors.getInstance().diskIO().execute { done(Unit) } }

    /**
     * Stores MeterInfo(serial, 1) through the DAO and blocks until its callback runs, so the meter
     * is present before the next step.
     */
    private fun saveMeter(serial: String) =
        await<Unit> { done -> MeterDAO(app).saveMeterInfoByCallback(MeterInfo(serial, 1), "test") { done(Unit) } }

    /** What MeterPairActivity's receiver does with the Belmerix manager's broadcasts on the way to saving. */
    private fun forwardBroadcasts(presenter: MeterPairPresenter) {
        // The filter takes the four Belmerix manager actions, each under the
        // com.belmerix.android.ble prefix.
        val filter = IntentFilter()
        listOf("get_brand_name", "get_model_name", "get_firmware_version", "meter_sync_finish")
            .forEach { filter.addAction("com.belmerix.android.ble.$it") }
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Matches on the text after the last dot. Any action other than the three setters
                // reaches else, and only meter_sync_finish is registered besides them.
                when (intent.action!!.substringAfterLast('.')) {
                    "get_brand_name" -> presenter.setMeterBrandName(intent.getStringExtra("brand_name"))
                    "get_model_name" -> presenter.setMeterModelName(intent.getStringExtra("model_name"))
                    "get_firmware_version" -> presenter.setMeterFirmwareVersion(intent.getStringExtra("firmware_version"))
                    else -> presenter.saveMeterToDB(false)
                }
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED)
    }

    /** Scan, the meter advertises, the scan times out, then connect(device, 0) until the meter is saved. */
    private fun pair(meter: StandInMeter): MeterPairPresenter {
        // Radio is turned on before the presenter is built and before the device is taken.
        Radio.on()
        val presenter = presenter()
        forwardBroadcasts(presenter)
        // The meter is switched on before its device is fetched, so it can answer the connect.
        val device = Radio.device(meter.switchOn())
        presenter.startScan()
        Radio.advertise(device, meter)
        // The scan runs past its timeout before connect, so the found list has already been
        // reported.
        Radio.pass(6)
        presenter.connect(device, 0)
        // The presenter reports inserted after the save's asynchronous work, hence waitFor.
        waitFor { "inserted" in view.calls }
        // Three more Radio steps give later callbacks, such as the MyLife meter's disconnect, time
        // to arrive.
        Radio.pass(3)
        return presenter
    }

    @Test
    fun aMeterFoundByTheScanIsPairedAndSaved() {
        // Profile uid 7 is stored first, and both paired meters must end up with 7 as their uid.
        Profile.getInstance(app).save(7, "0912345678", "Amy")
        val belmerix = StandInMeter("GM5721A2345678", "Rightest", "GM572", "1.02", 2.9f)
        pair(belmerix)
        // The Belmerix meter is fed through broadcasts, so only the scan result and the insert
        // reach the view.
        assertEquals(listOf("found [GM5721A2345678]", "inserted"), view.calls)
        view.calls.clear()
        val myLife = StandInMeter("GM722(G)1A23456", "", "GM722", "2.10", 2.9f)
        pair(myLife)
        // drop(1) skips the scan result. The MyLife meter must report connect, bonding, bonded,
        // insert and then a disconnect with an empty message.
        assertEquals(listOf("connected", "bonding", "bonded", "inserted", "disconnected "), view.calls.drop(1))
        assertEquals(listOf(7L, 7L), listOf(belmerix.uid, myLife.uid))
        // Sorted so storage order does not matter. GM572 gets the product name Wiz Plus, while the
        // MyLife meter keeps GM722 as both name and model.
        assertEquals(listOf("GM5721A2345678 7 Wiz Plus GM572 1.02", "GM722(G)1A23456 7 GM722 GM722 2.10"),
            MeterDAO(app).allMeters.map { "${it.serialNumber} ${it.uid} ${it.name} ${it.meterModel} ${it.firmwareVersion}" }.sorted())
    }

    @Test
    fun theConnectScanPassesOverADeviceWithoutAName() {
        val meter = StandInMeter("GM722(G)1A23456", "", "GM722", "2.10", 2.9f)
        val device = Radio.device(meter.switchOn())
        val presenter = presenter()
        presenter.startScan()
        // The first scan ends with nothing found, since no meter advertised during it.
        Radio.pass(6)
        presenter.connect(device, 0)
        // The first advertisement comes from another device fetched by address. The connect scan
        // must pass over it and connect only once the meter's own device advertises.
        Radio.advertise(Radio.on().getRemoteDevice("BE:00:00:00:00:99"), meter)
        Radio.advertise(device, meter)
        waitFor { "connected" in view.calls }
        assertEquals(listOf("found []", "connected"), view.calls.take(2))
    }

    @Test
    fun modelNamesBecomeProductNamesByBrand() {
        // Each brand and model pair is set, the meter is saved again and its stored name read
        // back. A blank brand with GM572 gives Wiz Plus, Acme with GM572 gives GE Wiz Plus, and
        // GM999 gives an empty name.
        val presenter = pair(StandInMeter("GM7721A2345678", "Rightest", "GM772", "1.00", 2.9f))
        val names = listOf("" to "GM572", "Acme" to "GM572", "Acme" to "NM702", "" to "NM712", "" to "NM722", "" to "GM999")
            .map { (brand, model) ->
                presenter.setMeterBrandName(brand)
                presenter.setMeterModelName(model)
                // Cleared so that waitFor waits for the answer to this save rather than an earlier
                // one.
                view.calls.clear()
                presenter.saveMeterToDB(false)
                waitFor { view.calls.isNotEmpty() }
                // single() requires that resaving replaces the one stored meter instead of adding
                // another.
                MeterDAO(app).allMeters.single().name
            }
        assertEquals(listOf("Wiz Plus", "GE Wiz Plus", "Sol Plus", "Brisa Plus", "Alma Plus", ""), names)
    }

    @Test
    fun theScanListsNewMetersOnlyAndReportsThemAtTheTimeout() {
        val adapter = Radio.on()
        // GM57 is too short for a serial and Band 5 watch is not a meter. Each StandInMeter takes
        // the first five characters of its name as its model.
        val meters = listOf("GM57", "GM5721A2345678", "GM7721B2345678", "GM7821C2345678", "NM7121D2345678", "GM7711E2345678", "Band 5 watch")
            .map { StandInMeter(it, "Rightest", it.take(5), "1.00", 3f) }
        val devices = meters.associateWith { Radio.device(it) }
        // GM7721B and GM7821C are bonded, while GM7721B and NM7121D are stored. The expected list
        // keeps GM7821C (bonded only) and NM7121D (stored only) but drops GM7721B, which is both.
        shadowOf(adapter).setBondedDevices(setOf(devices.getValue(meters[2]), devices.getValue(meters[3])))
        saveMeter("GM7721B2345678")
        saveMeter("NM7121D2345678")
        val presenter = presenter()
        presenter.checkBle()
        presenter.startScan()
        (meters + meters[1]).forEach { Radio.advertise(devices.getValue(it), it) }
        Radio.pass(6)
        // With isOpenKetones set to true, the second scan must also list GM7711E2345678.
        ConfigurationService.getInstance().setConfig("feature_ketones", "isOpenKetones", "true")
        presenter.startScan()
        Radio.pass(6)
        // checkBle adds "ble true" once, and each scan adds its found list when it times out.
        assertEquals(listOf("ble true",
            "found [GM5721A2345678, GM7821C2345678, NM7121D2345678]",
            "found [GM5721A2345678, GM7821C2345678, NM7121D2345678, GM7711E2345678]"), view.calls)
    }

    @Test
    fun errorsAndBatteryAreStoredAndALowBatteryAsksForTheDialog() {
        val errors = arrayListOf(ErrorData(3, 0, 1, 2, 30f, 25f, "20240101120000"), ErrorData(5, 610, 1, 2, 31f, 24f, "20240102120000"))
        // saveTenErrorAndBatterVoltage runs three times, with voltages 2.4, 2.9 and 0. Only 2.4
        // must return true, so a 0 reading does not ask for the low-battery dialog.
        val lowBattery = listOf(2.4f, 2.9f, 0f).map {
            presenter().saveTenErrorAndBatterVoltage(errors, it, MeterBatteryDAO(app), database.provideErrorRecordDataSource(), "GM5721A2345678")
        }
        // Waits for the disk writes before the tables are read.
        settleDisk()
        val db = SQLiteDatabaseManager.getInstance().readableDatabase
        val stored = db.rawQuery("SELECT meter_sn, error_number, glucose FROM error_record", null).use { c ->
            generateSequence { if (c.moveToNext()) "${c.getString(0)} ${c.getInt(1)} ${c.getInt(2)}" else null }.toList()
        }
        val voltages = db.rawQuery("SELECT voltage FROM meter_battery", null).use { c ->
            generateSequence { if (c.moveToNext()) c.getFloat(0) else null }.toList()
        }
        assertEquals(listOf(true, false, false), lowBattery)
        // Two errors per call over three calls make six rows, three of them the error with number
        // 5 and glucose 610.
        assertEquals(3, stored.count { it == "GM5721A2345678 5 610" })
        assertEquals(6, stored.size)
        // Every voltage is stored, 0 included.
        assertEquals(listOf(2.4f, 2.9f, 0f), voltages)
    }

    @Test
    fun compareMeterUploadsMetersOnlyStoredHereAndStoresTheServersOnes() {
        // This test starts its own server, and use closes it when the block ends.
        StandIn.start().use { server ->
            server.bindMeter("GM7721B2345678", "42")
            saveMeter("GM5721A2345678")
            presenter().compareMeter()
            // compareMeter must upload the local-only meter, which the server then lists under
            // "42", and store the server's meter locally, leaving two serials.
            waitFor { server.meterOwner("GM5721A2345678") != null && MeterDAO(app).allMeterSerial.size == 2 }
            assertEquals("42", server.meterOwner("GM5721A2345678"))
            assertEquals(listOf("GM5721A2345678", "GM7721B2345678"), MeterDAO(app).allMeterSerial.sorted())
        }
    }

    @Test
    fun anyMeterConnectionGlucoseHbA1cHealthDataOrFollowerMakesTheAccountNotClean() {
        // The first fill adds nothing and must be the only one that yields clean. Each other fill
        // stores one kind of record.
        val fills = listOf<() -> Unit>(
            {},
            { saveMeter("GM5721A2345678") },
            { ConnectionsDAO.getInstance(app).saveConnection("c1", "Clinic", true) },
            { GlucoseRecordDAO(app).saveRecord(GlucoseRecordEntity(7, "GM5721A2345678", 120, "20240101080000", 0, 0, "k1", 0)) },
            { await<Unit> { done -> database.provideNewHbA1cRecordDataSource().save(listOf(HbA1cRecord("", "20240101080000", 6.5f, "", 1, 0))) { done(Unit) } } },
            { await<Unit> { done -> database.insertHealthData(HealthData(120, 80, 70, "20240101080000")) { done(Unit) } } },
            { database.provideFollowerDataSource().deleteAllAndInsert(listOf(Follower("1", "Ben"))) },
        )
        val answers = fills.map { fill ->
            SQLiteDatabaseManager.getInstance().clearAll()
            fill()
            settleDisk()
            // Cleared after the disk settles, so waitFor sees only this check's answer.
            view.calls.clear()
            presenter().checkAccountClean(MeterDAO(app), GlucoseRecordDAO(app), ConnectionsDAO.getInstance(app))
            waitFor { view.calls.isNotEmpty() }
            view.calls.joinToString()
        }
        // Only the empty database gives clean, and each of the six kinds of record gives not
        // clean.
        assertEquals(listOf("clean") + List(6) { "not clean" }, answers)
    }
}
