/*
 * Runs the meter pairing screen. It checks that Bluetooth and GPS are on, scans for nearby meters
 * for five seconds and reports the ones whose names pass the filters. After the server confirms
 * that a meter can be bound, it scans again for the chosen meter by service UUID and connects
 * through one of two BLE managers, picked by the device name. It then collects the model,
 * firmware, error and battery data the meter reports, saves the meter, uploads it and fetches its
 * warranty. connectDevice, connectMeterUid and meterInfo are shared across these steps, and
 * startScan must run before connect or stopScan because it is what assigns scanner.
 */
package com.belmerix.ui.module.meterPair

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.location.LocationManager
import android.os.Handler
import android.os.ParcelUuid
import android.util.Log
import com.belmerix.GP920Application
import com.belmerix.R
import com.belmerix.ble.bgm.BGMBleManagerListener
import com.belmerix.ble.bgm.BGMBleParameters
import com.belmerix.ble.bgm.belmerix.BelmerixBleManager
import com.belmerix.ble.bgm.belmerix.model.BelmerixBleParameters
import com.belmerix.ble.bgm.belmerix.model.ErrorData
import com.belmerix.ble.bgm.common.BGMFLow
import com.belmerix.ble.bgm.common.BGMHoursDisplay
import com.belmerix.ble.bgm.common.BGMUnit
import com.belmerix.ble.bgm.mylife.MyLifeBleManager
import com.belmerix.database.IDatabaseManager
import com.belmerix.database.dataSource.IErrorRecordDataSource
import com.belmerix.database.entity.errorRecord.ErrorRecord
import com.belmerix.executor.AppExecutors
import com.belmerix.executor.IAppExecutors
import com.belmerix.gp920beta.authorization.UploadGlucoseRecordQueue
import com.belmerix.gp920beta.authorization.tasks.MeterCompareTask
import com.belmerix.gp920beta.database.ConfigurationService
import com.belmerix.gp920beta.database.dataSource.IConnectionsDataSource
import com.belmerix.gp920beta.database.dataSource.IGlucoseRecordDataSource
import com.belmerix.gp920beta.database.dataSource.IMeterBatteryDataSource
import com.belmerix.gp920beta.database.dataSource.IMeterDataSource
import com.belmerix.gp920beta.models.MeterBatteryEntity
import com.belmerix.gp920beta.models.MeterInfo
import com.belmerix.gp920beta.networks.NetworkController
import com.belmerix.gp920beta.networks.callbacks.MeterBindCheckCallback
import com.belmerix.gp920beta.networks.callbacks.MeterUploadCallback
import com.belmerix.gp920beta.networks.response.model.MeterBindCheckMoveAccountData
import com.belmerix.gp920beta.utilities.Profile
import com.belmerix.ui.resource.IResourceService
import com.belmerix.utils.CountryConfig
import com.belmerix.utils.Logger
import com.belmerix.utils.LoggerType
import com.belmerix.utils.MeterDeviceUtils
import com.belmerix.utils.SlackTools
import com.belmerix.utils.Unit
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat
import no.nordicsemi.android.support.v18.scanner.ScanCallback
import no.nordicsemi.android.support.v18.scanner.ScanFilter
import no.nordicsemi.android.support.v18.scanner.ScanResult
import no.nordicsemi.android.support.v18.scanner.ScanSettings

/**
 * The interfaces are delegated to the constructor arguments. Unqualified calls such as getString,
 * runOnUiThread, save, getAllMeterSerial and saveMeterInfoByCallback therefore resolve to those
 * delegates rather than to code in this class.
 */
class MeterPairPresenter(
    private val view: MeterPairContract.View,
    bgmBleManagerListener: BGMBleManagerListener,
    databaseManager: IDatabaseManager,
    resourceService: IResourceService,
    meterDataSource: IMeterDataSource,
    meterBatteryDataSource: IMeterBatteryDataSource,
    errorRecordDataSource: IErrorRecordDataSource,
    glucoseRecordDataSource: IGlucoseRecordDataSource,
    connectionDataSource: IConnectionsDataSource,
    appExecutors: IAppExecutors,
    private val configService: ConfigurationService,
    private val profile: Profile,
    private val handler: Handler,
) : MeterPairContract.Presenter, BelmerixBleManager.BleLogListener, IResourceService by resourceService,
    IDatabaseManager by databaseManager, BGMBleManagerListener by bgmBleManagerListener,
    IMeterDataSource by meterDataSource, IMeterBatteryDataSource by meterBatteryDataSource,
    IErrorRecordDataSource by errorRecordDataSource, IGlucoseRecordDataSource by glucoseRecordDataSource,
    IConnectionsDataSource by connectionDataSource, IAppExecutors by appExecutors {
    private val TAG = MeterPairPresenter::class.java.simpleName

    //掃描時間
    private val scanTimeout: Long = 5000
    /**
     * Passed to meterUpload as its fixed bind argument.
     */
    private val meterBind = 1
    /**
     * Only the scan timeout is posted on this handler, so stopScan can cancel it with
     * removeCallbacks without touching the handler passed to the BLE manager.
     */
    private val scanHandler = Handler()
    /**
     * Set by connect, then replaced by the fresh scan result in connectCallback. Reading it before
     * connect has assigned it throws UninitializedPropertyAccessException.
     */
    private lateinit var connectDevice: BluetoothDevice
    /**
     * True only while connectCallback's filtered scan runs, which lets stopScan know that scan
     * must be stopped too.
     */
    private var isConnecting = false

    /**
     * Filled by checkBle with the adapter's bonded devices. It is appended to on each call and
     * never cleared here.
     */
    private var pairedDevices: MutableList<BluetoothDevice> = ArrayList()
    /**
     * Meter serials read once at construction through the getAllMeterSerial callback. Serials
     * saved later are not seen by checkDevice.
     */
    private val dBDevices: List<String> = mutableListOf<String>().apply {
        meterDataSource.getAllMeterSerial { addAll(it) }
    }
    /**
     * Comma-separated names of every named device seen in the current scan. It is logged and
     * emptied when the scan times out.
     */
    private val allBleDevices = StringBuilder()
    /**
     * Devices that passed checkDevice. A copy of this list is handed to view.onScanFinish.
     */
    private var devices: MutableList<BluetoothDevice> = ArrayList()
    private val countryConfig: CountryConfig by lazy { CountryConfig.getCountry() }
    private lateinit var scanner: BluetoothLeScannerCompat
    private var isScanning = false
    /**
     * Server-side meter uid from canBind. Zero makes startConnect fall back to the computed
     * meterUid for MeterInfo.
     */
    private var connectMeterUid = 0
    private var meterInfo = MeterInfo()
    private var bleManager: BelmerixBleManager? = null
    private var myLifeBleManager: MyLifeBleManager? = null
    private var meterBrandName = ""
    private var meterModelName = ""

    // 掃描逾時後停止掃描並回傳結果
    private val stopScanRunnable = Runnable {
        // The guard makes a timeout that fires after stopScan a no-op, even if removeCallbacks
        // missed it.
        if (isScanning) {
            onAppendBleLog("BLE 掃描到的裝置： $allBleDevices")
            allBleDevices.setLength(0)
            isScanning = false
            scanner.stopScan(scanCallback)
            // toList hands the view a snapshot, so later scan results cannot change the list the
            // view already holds.
            view.onScanFinish(devices.toList())
            onAppendBleLog("========== 掃描結束並停止掃描 ==========")
        }
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            val device = result.device
            // The device is added only once, because checkDevice rejects devices already in the
            // list.
            if (checkDevice(device)) {
                devices.add(device)
                onAppendBleLog("onScanResult 符合規格： ${device.name}")
            }
            // This is a substring search on the joined text, so a name that already appears inside
            // an earlier entry is not appended again.
            if (device.name != null && allBleDevices.indexOf(device.name) == -1) {
                // Skips the separator while the buffer is empty, so the first name has no leading
                // comma.
                if (allBleDevices.length > 1) {
                    allBleDevices.append(", ")
                }
                allBleDevices.append(device.name)
            }
        }

        private fun checkDevice(device: BluetoothDevice): Boolean {
            // Nameless devices and names of five characters or fewer are rejected outright.
            if (device.name != null && device.name.length > 5) {
                if (devices.contains(device)) {
                    return false
                }
                // When the country config has ketones off, ketone meters are dropped before the
                // general meter-name check.
                if (!countryConfig.isOpenKetones) {
                    if (MeterDeviceUtils.checkPairKetonesMeter(device.name)) {
                        return false
                    }
                }
                // A device is rejected only when it is both bonded and already has its name among
                // the DB serials. For example, a bonded device whose name is not in dBDevices
                // still goes on to isBluetoothMeterDevice.
                if (!pairedDevices.contains(device) || !dBDevices.contains(device.name)) {
                    return MeterDeviceUtils.isBluetoothMeterDevice(device.name, countryConfig.serverType)
                }
            }
            return false
        }
    }

    /**
     * Second-phase scan used by connect. It waits for the selected meter to advertise again, then
     * hands off to startConnect.
     */
    private val connectCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            val device = result.device
            // Matched by name equality against the device picked from the first scan, not by
            // address.
            if (device.name == connectDevice.name) {
                isConnecting = false
                // isConnecting is cleared and the scan stopped before connecting, so a later
                // stopScan does not try to stop this scan again.
                scanner.stopScan(this)
                // The device object from this scan result replaces the earlier one and becomes the
                // one the BLE manager connects to.
                connectDevice = device
                onAppendBleLog("開始連線 ${device.name}")
                startConnect()
            }
        }
    }

    /**
     * Reports false when the adapter is missing or disabled. A null manager throws at the !!
     * instead of reporting false.
     */
    override fun checkBle(bleManger: BluetoothManager?) {
        onAppendDebugLog("checkBle")
        bleManger!!.adapter?.let {
            if (it.isEnabled) {
                // Bonded devices are recorded only when the adapter is enabled, and checkDevice
                // uses them to skip meters already paired and stored.
                pairedDevices.addAll(it.bondedDevices)
                view.onCheckBle(true)
            } else {
                view.onCheckBle(false)
            }
        } ?: view.onCheckBle(false)
    }

    /**
     * Reads the GPS provider state through the application context and reports it to the view as a
     * boolean.
     */
    override fun checkGPS() {
        onAppendDebugLog("checkGPS")
        val locationManager =
            GP920Application.getInstance().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            view.onCheckGps(true)
        } else {
            view.onCheckGps(false)
        }
    }

    override fun startScan() {
        MeterDeviceUtils.getUserBleSettingList(TAG)
        // This is the only place scanner is assigned, so connect and stopScan depend on this
        // method having run first.
        scanner = BluetoothLeScannerCompat.getScanner()
        val scanSettings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).setUseHardwareFilteringIfSupported(false)
            .setUseHardwareBatchingIfSupported(false).build()
        // 掃描周遭裝置
        isScanning = true
        // Null filters mean every advertiser reaches scanCallback, and all filtering happens in
        // checkDevice. Hardware filtering and batching are turned off so each result is delivered
        // individually.
        scanner.startScan(null, scanSettings, scanCallback)
        // 開始計算時間
        scanHandler.postDelayed(stopScanRunnable, scanTimeout)
        onAppendBleLog("========== 開始掃描附近的藍牙設備 ==========")
    }

    /**
     * Stops either or both scan phases. Unlike the timeout, a stop here does not call
     * view.onScanFinish.
     */
    override fun stopScan() {
        if (isScanning) {
            isScanning = false
            // Removing the pending timeout keeps it from reporting results for a scan the user
            // already stopped.
            scanHandler.removeCallbacks(stopScanRunnable)
            scanner.stopScan(scanCallback)
            onAppendBleLog("========== 掃描中停止掃描 ==========")
        }

        if (isConnecting) {
            isConnecting = false
            //清除掃描設定
            scanner.stopScan(connectCallback)
            onAppendBleLog("連線中停止掃描")
        }
    }

    /**
     * Asks the server whether this meter can be bound. The view callbacks are posted to the UI
     * thread, and onFail leaves the screen unchanged.
     */
    override fun netMeterBindStatus(bleDevice: BluetoothDevice) {
        NetworkController.getInstance().meterBindCheck(bleDevice, object : MeterBindCheckCallback.Listener {
            override fun onFail() {

            }

            override fun canNotBind(errMsg: String) {
                runOnUiThread {
                    view.showAccountNotCleanDialog()
                }
                onLogged(errMsg)
            }

            override fun byOther(moveData: MeterBindCheckMoveAccountData?) {
                runOnUiThread {
                    view.onMeterBindByOther(moveData)
                }
            }

            override fun canBind(device: BluetoothDevice, meterUid: Int) {
                // If the screen is no longer in the SCAN state when the answer arrives, the result
                // is dropped and no connection starts.
                if (MeterPairActivity.meterPairStatus != MeterPairActivity.MeterPairStatus.SCAN) {
                    return
                }
                connect(device, meterUid)
            }
        })
    }

    /**
     * A null device keeps the connectDevice from an earlier call.
     */
    override fun connect(device: BluetoothDevice?, meterUid: Int) {
        device?.let { connectDevice = it }
        connectMeterUid = meterUid
        val scanSettings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setUseHardwareFilteringIfSupported(false).build()
        val scanFilers: MutableList<ScanFilter> = ArrayList()
        // Only advertisers of this service UUID reach connectCallback, which then also requires
        // the name to match.
        val scanFilter = ScanFilter.Builder()
            .setServiceUuid(ParcelUuid.fromString("0000fee0-0000-1000-8000-00805f9b34fb")).build()
        scanFilers.add(scanFilter)
        scanner.startScan(scanFilers, scanSettings, connectCallback)
        // The flag is set after startScan, so stopScan during this phase stops connectCallback's
        // scan.
        isConnecting = true
        onAppendBleLog("========== 開始搜尋並連線裝置 ==========\n${device?.name}")
    }

    /**
     * Pauses glucose uploads first, then sends uid, clock format and unit settings from config to
     * whichever BLE manager suits the device.
     */
    private fun startConnect() {
        UploadGlucoseRecordQueue.getInstance().stopUpload()
        var glycemicUnit: Unit
        var is12HourSystem: Boolean
        onAppendDebugLog("Start connect ${connectDevice.name}")
        //判断接受连接的meter uid是否需要去切
        val meterUid = if (countryConfig.isOpenUidTransfer) {
            // With uid transfer on, the server uid is used. Otherwise the profile uid is used.
            // Either value is also stored in config, where uploadMeter reads it back as maxUid.
            connectMeterUid.toLong()
        } else {
            profile.uid
        }
        val meterPairSectionName = getString(R.string.config_section_meter_pair)
        val meterMaxUidName = getString(R.string.config_section_meter_uid)
        configService.setConfig(meterPairSectionName, meterMaxUidName, meterUid.toString())

        val glucosePairSectionName = getString(R.string.config_section_glycemic_goal)
        val is24Hour = getString(R.string.is_24_hour_view)
        // The 24-hour flag defaults to "0", so with no saved setting is12HourSystem is true and
        // the meter is set to 12-hour display.
        val is24HourStr = configService.getConfig(glucosePairSectionName, is24Hour, "0")
        val glucosePairUnitName = getString(R.string.config_name_glycemic_unit)
        val unitStr = configService.getConfig(glucosePairSectionName, glucosePairUnitName, Unit.MG.toString())
        glycemicUnit = Unit.getUnit(unitStr)
        is12HourSystem = is24HourStr == "0"

        // 在赋值之前判断 connectMeterUid 是否为 0
        meterInfo = if (connectMeterUid == 0) {
            // Here meterUid is narrowed to Int. For example, with uid transfer off,
            // connectMeterUid 0 and profile.uid 42, MeterInfo gets 42.
            MeterInfo(connectDevice.name, meterUid.toInt()) // 转换为 Int
        } else {
            MeterInfo(connectDevice.name, connectMeterUid) // 保持为 Int
        }

        // 根据 connectDevice 的名称决定使用哪个 BLE 管理器进行连接
        if (connectDevice.name.contains("722") && connectDevice.name.contains("(G)")) {
            // Used only for names containing both "722" and "(G)". Pairing flow, clock format and
            // unit come from the settings read above, and the other numeric fields are fixed.
            val bleParams = BGMBleParameters(
                meterUid,
                0L,
                false,
                0,
                0,
                0,
                0,
                0,
                BGMFLow.PAIR,
                if (is12HourSystem) BGMHoursDisplay._12 else BGMHoursDisplay._24,
                if (glycemicUnit == Unit.MG) BGMUnit.MG_DL else BGMUnit.MMOL
            )
            // 使用 MyLifeBleManager 进行连接
            myLifeBleManager = MyLifeBleManager(GP920Application.getInstance(), this)
            // The manager is created fresh on each connect, and the field keeps it so disconnect
            // can reach it.
            myLifeBleManager!!.connect(bleParams, connectDevice) // 使用正确的参数进行连接
        } else {
            // Receives both the resolved meterUid and the raw connectMeterUid, plus the same clock
            // and unit choices mapped onto this manager's own enum.
            val bleParams = BelmerixBleParameters.Builder(
                meterUid,
                connectMeterUid,
                true,
                is12HourSystem,
                if (glycemicUnit == Unit.MG) BelmerixBleParameters.Unit.MG_DL else BelmerixBleParameters.Unit.MMOL_L
            ).build()

            //連線
            bleManager = BelmerixBleManager.getInstance(GP920Application.getInstance(), bleParams, handler, this)
            // The instance is kept in bleManager, which disconnect checks before myLifeBleManager.
            bleManager?.connect(connectDevice)
        }

    }

    /**
     * Tears down at most one manager per call, preferring bleManager, and nulls the field so a
     * repeated call does nothing.
     */
    override fun disconnect() {
        // 如果 bleManager 不为 null，表示正常设备连接，直接处理
        if (bleManager != null) {
            bleManager!!.disconnect()
            bleManager = null
            onAppendBleLog("取消連線")
        } else       // 如果 bleManager 为 null，则处理 myLifeBleManager
            if (myLifeBleManager != null) {
                // Empty string is passed as the disconnect argument.
                myLifeBleManager!!.disconnect("")
                myLifeBleManager = null
                onAppendBleLog("取消連線")
            }
    }

    /**
     * Only stores the brand. Call this before setMeterModelName, because the product name is
     * computed at that point.
     */
    override fun setMeterBrandName(brandName: String?) {
        onAppendDebugLog("setMeterBrandName $brandName")
        meterBrandName = brandName ?: ""
    }

    override fun setMeterModelName(modelName: String?) {
        onAppendDebugLog("setMeterModelName $modelName")
        meterModelName = modelName ?: ""
        // The raw model goes into meterInfo, while the product name mapped from it is stored
        // separately as meterInfo.name.
        meterInfo.meterModel = modelName
        getProductName()
    }

    private fun getProductName() {
        var name = ""
        // An empty brand becomes "Rightest", and that value stays in the field for later calls.
        if (meterBrandName.isEmpty()) {
            meterBrandName = "Rightest"
        }
        // Model code and brand select the displayed product name. For example, GM772 with brand
        // Rightest gives "Max Plus", any other brand gives "GE Max Plus", and an unknown or null
        // model gives "".
        name = when (meterModelName) {
            "GM282" -> if (meterBrandName == "Rightest") "GM280B" else "GE182"
            "GM572" -> if (meterBrandName == "Rightest") "Wiz Plus" else "GE Wiz Plus"
            "GM722" -> "GM722"
            "GM772" -> if (meterBrandName == "Rightest") "Max Plus" else "GE Max Plus"
            "GM782" -> if (meterBrandName == "Rightest") "GM700SB" else "GE282"
            "GM771" -> "Max Dual"
            "GM232" -> "GE 333"
            "GM233" -> "GE 333D"
            "GM236" -> "GE 333"
            "NM722" -> "Alma Plus"
            "NM712" -> "Brisa Plus"
            "NM702" -> "Sol Plus"
            else -> ""
        }
        meterInfo.name = name
        onAppendDebugLog("getProductName $name")
    }

    override fun uploadMeter() {
        var maxUid = ""
        //是否開啟 上傳maxUid
        if (countryConfig.isOpenUidTransfer) {
            val meterPairSectionName = getString(R.string.config_section_meter_pair)
            val meterMaxUidName = getString(R.string.config_section_meter_uid)
            // Reads the uid stored by startConnect, defaulting to "1". With uid transfer off,
            // maxUid stays empty.
            maxUid = configService.getConfig(meterPairSectionName, meterMaxUidName, "1")
        }
        NetworkController.getInstance().meterUpload(
            connectDevice.name,
            meterBind,
            countryConfig.dialCode,
            maxUid,
            object : MeterUploadCallback.Listener {
                override fun onSuccess(meterSN: String?) {
                    // Warranty lookup runs only after a successful upload. Failure and unbind
                    // responses are ignored.
                    queryMeterWarranty()
                }

                override fun onFail() {

                }

                override fun onMeterUnbind(meterSN: String) {}
            })
    }

    override fun queryMeterWarranty() {
        // Uses the device name as the meter identifier for the warranty request.
        NetworkController.getInstance().meterWarrantyInfo(connectDevice.name)
    }

    /**
     * Stored on meterInfo, which saveMeterToDB writes out later.
     */
    override fun setMeterFirmwareVersion(firmwareVersion: String?) {
        onAppendDebugLog("setMeterFirmwareVersion $firmwareVersion")
        meterInfo.firmwareVersion = firmwareVersion
    }

    override fun saveMeterToDB(openRepairDataMode: Boolean?) {
        // Only an explicit true sets the repair mode. Null or false leaves the current value
        // unchanged.
        if (openRepairDataMode == true) {
            meterInfo.repairDataMode = "1"
        }

        onAppendDebugLog("寫入Meter到DB -> Serial Number ${meterInfo.serialNumber}")
        // Saves first, then checks existence inside the save callback, so the check sees the row
        // just written.
        saveMeterInfoByCallback(meterInfo, TAG) {
            checkMeterExist(meterInfo) {
                // The !! throws if the callback delivers null.
                onAppendDebugLog("checkMeterExist -> ${it!!.not()}")
                // Trigger time is saved only when the existence check returns true. connectDone is
                // posted to the UI thread in both cases.
                if (it) {
                    saveTriggerTimeWithMeterInfo(meterInfo, TAG)
                }
                runOnUiThread {
                    view.connectDone()
                }
            }
        }
    }

    override fun saveTenErrorAndBatterVoltage(
        errorDataArrayList: ArrayList<ErrorData>,
        batteryVoltage: Float,
        meterSn: String
    ) {
        // Existing error records are cleared only when new ones arrived, so an empty list keeps
        // the old records.
        if (errorDataArrayList.isNotEmpty()) {
            removeAllData()
        }
        //儲存最後10筆ErrorCode
        for (i in errorDataArrayList.indices) {
            // Each reported error is stored under meterSn with a trailing 0 field. A list of ten
            // produces ten rows.
            save(
                errorRecord = ErrorRecord(
                    meterSn,
                    errorDataArrayList[i].errorNumber,
                    errorDataArrayList[i].glucose,
                    errorDataArrayList[i].customerCode,
                    errorDataArrayList[i].formulaCode,
                    errorDataArrayList[i].current,
                    errorDataArrayList[i].thermal,
                    errorDataArrayList[i].dateTime,
                    0
                )
            )
        }
        // Battery voltage is saved on every call, whether or not any errors came in.
        val meterBatteryEntity = MeterBatteryEntity()
        meterBatteryEntity.voltage = batteryVoltage
        saveMeterBattery(meterBatteryEntity)
    }


    /**
     * Starts MeterCompareTask with the application context and does not wait for its result.
     */
    override fun compareMeter() {
        onAppendBleLog("Start compareMeter()")
        MeterCompareTask(GP920Application.getInstance()).start()
    }

    override fun checkDeviceBonded(device: BluetoothDevice?) {
        // A null device is only logged, and no bond removal is attempted.
        if (device == null) {
            Log.d(TAG, "checkDeviceBonded: 真的沒有嗎？")
            return
        }

        onAppendBleLog("刪除藍牙裝置金鑰 ${device.name}")
        try {
            // removeBond is looked up by reflection on the device object. Any failure is caught
            // and its stack trace sent through SlackTools.
            val removeBond = device.javaClass.getMethod("removeBond")
            removeBond.invoke(device)
            // After the bond is removed, the user BLE setting list is refreshed, the same call
            // startScan makes.
            MeterDeviceUtils.getUserBleSettingList(TAG)
        } catch (ex: Exception) {
            SlackTools.getInstance()
                .sendAppMessageFromSlack(TAG, Log.getStackTraceString(ex))
        }
    }

    /**
     * The account counts as clean only if each check in the chain finds no data. The order is
     * connections and meters, then HbA1c, then health data, then followers.
     */
    override fun checkAccountClean(account: String, device: String) {
        getAuthorizedNum { connectNum ->
            getAllMeterSerial {
                // Both conditions are needed: zero authorized connections and no meter serials in
                // the DB. Either one alone shows the dialog.
                if (connectNum == 0 && it.isEmpty()) { // 無授權連線且 DB 無血糖機資料
                    checkHbA1cRecordClean()
                } else {
                    // The dialog is posted to the main thread because this runs inside a
                    // data-source callback.
                    AppExecutors.getInstance().mainThread().execute { view.showAccountNotCleanDialog() }
                }
            }
        }
    }

    /**
     * Second step of the clean-account chain. It counts HbA1c records not marked deleted.
     */
    private fun checkHbA1cRecordClean() {
        provideNewHbA1cRecordDataSource().queryAllDataNotDelete {
            if (it.isEmpty()) { // DB 無 hbA1cRecordEntities資料
                checkHealthDataClean()
            } else {
                AppExecutors.getInstance().mainThread().execute { view.showAccountNotCleanDialog() }
            }
        }
    }

    /**
     * Third step. Any stored health data ends the chain with the dialog.
     */
    private fun checkHealthDataClean() {
        queryAllHealthData {
            if (it.isEmpty()) { // DB 無 HealthDataEntity資料
                checkFollowersDataClean()
            } else {
                AppExecutors.getInstance().mainThread().execute { view.showAccountNotCleanDialog() }
            }
        }
    }

    /**
     * Last step. An empty follower list is the only path that reaches view.onCheckAccountClean.
     */
    private fun checkFollowersDataClean() {
        provideFollowerDataSource().getAllFollowers {
            if (it.isEmpty()) { // DB 無 followers資料
                // Unlike the dialog branches, this call is made directly, not through the
                // main-thread executor.
                view.onCheckAccountClean()
            } else {
                AppExecutors.getInstance().mainThread().execute { view.showAccountNotCleanDialog() }
            }
        }
    }

    /**
     * Debug log lines share TAG and go to the Debug logger type.
     */
    override fun onAppendDebugLog(log: String?) {
        Logger.appendLog(LoggerType.Debug, TAG, log)
    }

    /**
     * BLE log lines share TAG and go to the BLUETOOTH logger type. This object is also the
     * BleLogListener handed to BelmerixBleManager in startConnect.
     */
    override fun onAppendBleLog(log: String?) {
        Logger.appendLog(LoggerType.BLUETOOTH, TAG, log)
    }
}
