/*
 * Drives pairing of a Bluetooth glucose meter: it checks Bluetooth and GPS, scans for five seconds
 * for advertising meters, rescans to find the chosen device again and connects it through one of
 * two BLE manager classes. Model, brand and firmware are then gathered into a MeterInfo, which is
 * saved and verified in the local database. The scan callback filters results using three shared
 * lists: the devices found so far, the bonded devices and the serials already in the database.
 * mMeterInfo only exists once the private connect() has run, so the model and firmware setters and
 * saveMeterToDB must follow a connection. A separate chain of queries confirms the account holds
 * no meters, followers or health records, and reports to the View.
 */
package com.belmerix.ui.module.meter_pair;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import com.belmerix.GP920Application;
import com.belmerix.R;
import com.belmerix.ble.bgm.BGMBleManagerListener;
import com.belmerix.ble.bgm.BGMBleParameters;
import com.belmerix.ble.bgm.belmerix.BelmerixBleManager;
import com.belmerix.ble.bgm.belmerix.model.BelmerixBleParameters;
import com.belmerix.ble.bgm.belmerix.model.ErrorData;
import com.belmerix.ble.bgm.common.BGMFLow;
import com.belmerix.ble.bgm.common.BGMHoursDisplay;
import com.belmerix.ble.bgm.common.BGMUnit;
import com.belmerix.ble.bgm.mylife.MyLifeBleManager;
import com.belmerix.database.IDatabaseManager;
import com.belmerix.database.data_source.IErrorRecordDataSource;
import com.belmerix.database.entity.error_record.ErrorRecord;
import com.belmerix.executor.AppExecutors;
import com.belmerix.gp920beta.authorization.tasks.MeterCompareTask;
import com.belmerix.gp920beta.database.ConfigurationService;
import com.belmerix.gp920beta.database.SQLiteDatabaseManager;
import com.belmerix.gp920beta.database.dao.ConnectionsDAO;
import com.belmerix.gp920beta.database.dao.GlucoseRecordDAO;
import com.belmerix.gp920beta.database.dao.MeterBatteryDAO;
import com.belmerix.gp920beta.database.dao.MeterDAO;
import com.belmerix.gp920beta.models.MeterBatteryEntity;
import com.belmerix.gp920beta.models.MeterInfo;
import com.belmerix.gp920beta.networks.NetworkController;
import com.belmerix.gp920beta.utilities.Profile;
import com.belmerix.utils.CountryConfig;
import com.belmerix.utils.Logger;
import com.belmerix.utils.LoggerType;
import com.belmerix.utils.MeterDeviceUtils;
import com.belmerix.utils.SlackTools;
import com.belmerix.utils.Unit;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

public class MeterPairPresenter implements MeterPairContract.Presenter, BelmerixBleManager.BleLogListener {

    private static final String TAG = MeterPairPresenter.class.getSimpleName();
    private MeterPairContract.View mView;
    private BluetoothLeScannerCompat mScanner;
    private ArrayList<BluetoothDevice> mDevices;
    /**
     * Bonded devices recorded by checkBle; used with mDBDevices to drop meters that are both
     * bonded and already saved.
     */
    private ArrayList<BluetoothDevice> mPairedDevices;
    private MeterInfo mMeterInfo;
    /**
     * Names of meters already in the database, loaded once in the constructor and compared against
     * advertised device names.
     */
    private ArrayList<String> mDBDevices;
    private MeterDAO meterDAO;

    /**
     * Second scan, started by connect(device, uid), that finds the chosen device again by name
     * before the link is opened.
     */
    private ScanCallback mConnectCallback;

    private ScanCallback mScanCallback;
    /**
     * isScanning and isConnecting track which of the two scans is live, so stopScan and the
     * timeout stop only a running scan.
     */
    private boolean isScanning;
    private boolean isConnecting = false;
    private BluetoothDevice mConnectDevice;
    private String mBrandName;
    private String mModelName;
    private IDatabaseManager databaseManager;

    private ConfigurationService mConfigurationService;

    private CountryConfig countryConfig = CountryConfig.getInstance();
    private BGMBleManagerListener bgmBleManagerListener;
    /**
     * Meter id given to connect; 0 makes the private connect() build MeterInfo with the profile
     * uid instead.
     */
    private int meterUid;
    private Handler scanHandler;

    /**
     * Discovery scan length in milliseconds: 1000 * 5 = 5000 ms.
     */
    private static final int SCAN_TIMEOUT = 1000 * 5;
    private static final int METER_BIND = 1;

    private BelmerixBleManager mBleManager;
    private MyLifeBleManager myLifeBleManager;

    /**
     * Loads saved meter names synchronously through MeterDAO. It creates the Handler on the
     * calling thread's looper, so the scan timeout later runs on that same thread.
     */
    MeterPairPresenter(MeterPairContract.View view, BGMBleManagerListener bgmBleManagerListener, IDatabaseManager databaseManager) {
        mView = view;
        this.bgmBleManagerListener = bgmBleManagerListener;
        this.databaseManager = databaseManager;
        mDBDevices = new ArrayList<>();
        meterDAO = new MeterDAO(GP920Application.getInstance());
        mDBDevices.addAll(meterDAO.getAllMeterSerial());
        scanHandler = new Handler();
        isScanning = false;
        mConfigurationService = SQLiteDatabaseManager.getInstance().provideConfigurationService();
        mPairedDevices = new ArrayList<>();
        initScanCallback();
    }

    /**
     * Builds both scan callbacks. It runs from the constructor, so they exist before startScan or
     * connect. mDevices is created only here, so results from repeated scans accumulate in one
     * list.
     */
    private void initScanCallback() {
        mDevices = new ArrayList<>();

        mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                BluetoothDevice device = result.getDevice();
                if (checkDevice(device)) {
                    mDevices.add(device);
                    Log.d(TAG, "onScanResult: " + device.getName());
                }
            }

            private boolean checkDevice(BluetoothDevice device) {
                // Rejects unnamed devices and any name of five characters or fewer: a name of
                // length 5 is dropped, while length 6 moves on to the later checks.
                if (device.getName() == null || device.getName().length() <= 5) {
                    return false;
                }
                // contains relies on BluetoothDevice equality, so repeated advertisements of one
                // device add it only once.
                if (mDevices.contains(device)) {
                    return false;
                }
                if (mPairedDevices.contains(device)) {
                    // 如果mPairedDevices里有這個設備
                    if (mDBDevices.contains(device.getName())) {
                        // 如果這個設備已存在DB的話 濾掉
                        return false;
                    }
                }
                // The last word goes to the name check against the current country config's server
                // type; bonded devices not yet in the database also reach it.
                return MeterDeviceUtils.INSTANCE.isBluetoothMeterDevice(device.getName(), CountryConfig.getInstance().getServerType());
            }
        };

        mConnectCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                BluetoothDevice device = result.getDevice();
                // Matching by name means the first advertiser whose name equals the chosen one is
                // taken. mConnectDevice is replaced with the scanned object before the private
                // connect() opens the link.
                if (mConnectDevice.getName().equals(device.getName())) {
                    isConnecting = false;
                    mScanner.stopScan(this);
                    mConnectDevice = device;
                    connect();
                    onAppendBleLog("連線成功裝置 " + device.getName());
                }
            }
        };
    }


    @Override
    public void checkBle() {
        onAppendPairLog("checkBle");
        // 检查Ble，並記錄已配對的裝置
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A missing adapter is reported the same as a disabled one. Bonded devices are appended on
        // each call; the list is only used for contains() in the scan filter.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
            mPairedDevices.addAll(devices);
            mView.onCheckBle(true);
        } else {
            mView.onCheckBle(false);
        }
    }

    @Override
    public void checkGPS() {
        onAppendPairLog("checkGPS");
        // 检查GPS
        LocationManager locationManager = (LocationManager) GP920Application.getInstance().getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so network-only location reports false.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            mView.onCheckGps(true);
        } else {
            mView.onCheckGps(false);
        }
    }

    @Override
    public void startScan() {
        // A new scanner reference is taken here and reused by connect and stopScan, so startScan
        // has to run before connect.
        mScanner = BluetoothLeScannerCompat.getScanner();
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setUseHardwareFilteringIfSupported(false).build();
        List<ScanFilter> filters = new ArrayList<>();
        // Only advertisers of this service UUID reach mScanCallback; with hardware filtering
        // turned off, the filter is applied in software by the scanner library.
        filters.add(
                new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000fee0-0000-1000-8000-00805f9b34fb")).build());
        isScanning = true;
        mScanner.startScan(filters, settings, mScanCallback);
        // The timeout fires after SCAN_TIMEOUT (5000 ms) and is the only path that calls
        // onScanFinish.
        scanHandler.postDelayed(mStopScanRunnable, SCAN_TIMEOUT);
    }

    private Runnable mStopScanRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag check keeps a scan already ended by stopScan from being stopped again or
            // reported twice.
            if (isScanning) {
                isScanning = false;
                mScanner.stopScan(mScanCallback);
                mView.onScanFinish(mDevices);
            }
        }
    };

    @Override
    public void stopScan() {
        if (isScanning) {
            isScanning = false;
            // Removing the pending runnable means a manual stop never reports onScanFinish.
            scanHandler.removeCallbacks(mStopScanRunnable);
            mScanner.stopScan(mScanCallback);
        }
        // Also ends a pending connect search, which otherwise keeps running until the chosen name
        // is seen.
        if (isConnecting) {
            isConnecting = false;
            mScanner.stopScan(mConnectCallback);
        }
    }

    @Override
    public void connect(BluetoothDevice device, int meterUid) {
        // Only stores the target and uid and starts the search; the link is opened later, when
        // mConnectCallback sees the matching name.
        mConnectDevice = device;
        this.meterUid = meterUid;
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setUseHardwareFilteringIfSupported(false).build();
        List<ScanFilter> filters = new ArrayList<>();
        filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000fee0-0000-1000-8000-00805f9b34fb")).build());
        mScanner.startScan(filters, settings, mConnectCallback);
        isConnecting = true;
        onAppendBleLog("開始搜尋連線裝置 " + device.getName());
    }

    @Override
    public void disconnect() {
        // Only the Belmerix manager is disconnected if both are set. Each branch clears its field
        // after disconnecting.
        if (mBleManager != null) {
            mBleManager.disconnect();
            mBleManager = null;
        } else if (myLifeBleManager != null) {
            myLifeBleManager.disconnect("");
            myLifeBleManager = null;
        }
    }

    @Override
    public void setMeterBrandName(String brandName) {
        onAppendPairLog("setMeterBrandName " + brandName);
        mBrandName = brandName;
    }

    @Override
    public void setMeterModelName(String modelName) {
        onAppendPairLog("setMeterModelName " + modelName);
        mModelName = modelName;
        // Needs mMeterInfo from the private connect(). The product name is then derived from this
        // model and the brand stored earlier, so setMeterBrandName should be called first.
        mMeterInfo.setMeterModel(mModelName);
        getProductName();
    }

    @Override
    public void uploadMeter() {
        onAppendPairLog("uploadMeter " + mConnectDevice.getName());
        // The device name serves as the meter serial sent to the server, together with METER_BIND
        // and the country dial code.
        NetworkController.getInstance().meterUpload(mConnectDevice.getName(), METER_BIND, countryConfig.getDialCode());
    }

    @Override
    public void queryMeterWarranty() {
        NetworkController.getInstance().meterWarrantyInfo(mConnectDevice.getName());
    }

    @Override
    public void setMeterFirmwareVersion(String firmwareVersion) {
        onAppendPairLog("setMeterFirmwareVersion " + firmwareVersion);
        mMeterInfo.setFirmwareVersion(firmwareVersion);
    }

    @Override
    public void saveMeterToDB(Boolean openRepairDataMode) {
        // meter的資料庫實體相關參數
        if (openRepairDataMode) {
            mMeterInfo.setRepairDataMode("1");
        }

        onAppendPairLog("寫入Meter到DB -> Serial Number " + mMeterInfo.getSerialNumber());
        // Success is judged by querying the database again inside the save callback, not by the
        // save call itself.
        meterDAO.saveMeterInfoByCallback(mMeterInfo, "MeterPairPresenter", () -> {
            // callback of writing to DB, check if the Meter is in the DB finally
            if (meterDAO.isMeterExist(mMeterInfo)) {
                onAppendPairLog("Meter 存在");
                mView.onMeterInsertSuccessful();
            } else {
                onAppendPairLog("Meter 不存在 on Error !");
                mView.onMeterInsertFailed();
            }
        });
    }

    @Override
    public boolean saveTenErrorAndBatterVoltage(ArrayList<ErrorData> errorDataArrayList, Float batteryVoltage, MeterBatteryDAO meterBatteryDAO,
                                                IErrorRecordDataSource errorRecordDatabaseManager, String meterSn) {

        // Records are saved one at a time in list order; an empty list still stores the battery
        // reading below.
        for (int i = 0; i < errorDataArrayList.size(); i++) {
            ErrorData errorData = errorDataArrayList.get(i);
            errorRecordDatabaseManager.save(new ErrorRecord(meterSn,
                    errorData.getErrorNumber(),
                    errorData.getGlucose(),
                    errorData.getCustomerCode(),
                    errorData.getFormulaCode(),
                    errorData.getCurrent(),
                    errorData.getThermal(),
                    errorData.getDateTime(),
                    0));
        }

        // Only the voltage is set on the battery entity before it is inserted.
        MeterBatteryEntity meterBatteryEntity = new MeterBatteryEntity();
        meterBatteryEntity.setVoltage(batteryVoltage);
        meterBatteryDAO.insertMeterBattery(meterBatteryEntity);

        return MeterDeviceUtils.INSTANCE.checkMeterBatteryShowDialog(meterSn, batteryVoltage);
    }


    @Override
    public void compareMeter() {
        onAppendPairLog("Start compareMeter()");
        // Starts the compare task with the application context; the presenter does not wait for it
        // to finish.
        new MeterCompareTask(GP920Application.getInstance()).start();
    }

    @Override
    public void checkDeviceBonded(BluetoothDevice device) {
        if (device == null) {
            return;
        }

        onAppendPairLog("刪除藍牙裝置金鑰 " + device.getName());

        try {
            // removeBond is looked up by reflection on the device's class. Any failure, including
            // a missing method, is sent as a stack trace through SlackTools instead of being
            // thrown.
            Method m = device.getClass().getMethod("removeBond");
            m.invoke(device);
        } catch (Exception e) {
            SlackTools.getInstance().sendAppMessageFromSlack(TAG, Log.getStackTraceString(e));
        }
    }

    @Override
    public void checkAccountClean(MeterDAO meterDao, GlucoseRecordDAO glucoseRecordDAO, ConnectionsDAO connectionsDAO) {
        // Checks run in order: synchronous DAO checks first, then HbA1c records, health data and
        // followers through asynchronous sources. The first non-empty result shows the dialog and
        // ends the chain; only an all-empty chain reaches onCheckAccountClean.
        boolean isFollowerClean;
        boolean isMeterClean;
        boolean isHealthDataClean;

        isFollowerClean = connectionsDAO.getAuthorized().size() == 0;
        isMeterClean = meterDao.getAllMeters().size() == 0;
        // Health data counts as clean when there is no latest glucose record.
        isHealthDataClean = glucoseRecordDAO.getLastGlucoseRecordEntity() == null;

        if (!isFollowerClean || !isMeterClean || !isHealthDataClean) {
            // not clean
            AppExecutors.getInstance().mainThread().execute(() -> mView.showAccountNotCleanDialog());
        } else {
            checkHbA1cRecordClean();
        }
    }

    private void checkHbA1cRecordClean() {
        // Only HbA1c records not marked as deleted count against a clean account.
        databaseManager.provideNewHbA1cRecordDataSource().queryAllDataNotDelete(result -> {
            if (result.size() == 0) {
                // clean
                checkHealthDataClean();
            } else {
                // not clean
                AppExecutors.getInstance().mainThread().execute(() -> mView.showAccountNotCleanDialog());
            }
            // The callback's return type needs a value, so null is returned.
            return null;
        });
    }

    private void checkHealthDataClean() {
        databaseManager.queryAllHealthData(result -> {
            if (result.size() == 0) {
                // clean
                checkFollowersDataClean();
            } else {
                // not clean
                AppExecutors.getInstance().mainThread().execute(() -> mView.showAccountNotCleanDialog());
            }
        });
    }

    private void checkFollowersDataClean() {
        databaseManager.provideFollowerDataSource().getAllFollowers(result -> {
            // Unlike the not-clean branches, the clean result calls onCheckAccountClean on the
            // callback's own thread, not through the main-thread executor.
            if (result.size() == 0) {
                // clean
                mView.onCheckAccountClean();
            } else {
                // not clean
                AppExecutors.getInstance().mainThread().execute(() -> mView.showAccountNotCleanDialog());
            }
            return null;
        });
    }

    private void getProductName() {
        // A null or empty brand becomes the default brand string, which the ternaries below
        // compare against.
        if (mBrandName == null || mBrandName.isEmpty()) {
            // Default Brand is Rightest
            mBrandName = "Rightest";
        }
        String productName = "";
        // Unknown models leave productName empty, so MeterInfo gets an empty name. If the brand
        // was left null, the default is set above, so every ternary picks its first name.
        switch (mModelName) {
            case "GM232":
            case "GM236":
                productName = "GE 333";
                break;
            case "GM233":
                productName = "GE 333D";
                break;
            case "GM282":
                productName = mBrandName.equals("Rightest") ? "GM280B" : "GE182";
                break;
            case "GM572":
                productName = mBrandName.equals("Rightest") ? "Wiz Plus" : "GE Wiz Plus";
                break;
            case "GM722":
                productName = "GM722";
                break;
            case "GM772":
                productName = mBrandName.equals("Rightest") ? "Max Plus" : "GE Max Plus";
                break;
            case "GM782":
                productName = mBrandName.equals("Rightest") ? "GM700SB" : "GE282";
                break;
            case "NM702":
                productName = "Sol Plus";
                break;
            case "NM712":
                productName = "Brisa Plus";
                break;
            case "NM722":
                productName = "Alma Plus";
                break;
            default:
                break;
        }

        mMeterInfo.setName(productName);
        onAppendPairLog("getProductName " + productName);
    }


    /**
     * Builds MeterInfo and opens the link with the matching BLE stack. Names containing both "722"
     * and "(G)" use the MyLife manager; all others use the Belmerix manager.
     */
    private void connect() {
        onAppendPairLog("Start connect " + mConnectDevice.getName());
        long uid = Profile.getInstance(GP920Application.getInstance()).getUid();
        // Both settings come from the glycemic-goal config section. The defaults are "0" for hour
        // display and Unit.MG for the unit.
        String is24HourView = mConfigurationService.getConfig(GP920Application.getInstance().getString(R.string.config_section_glycemic_goal),
                GP920Application.getInstance().getString(R.string.is_24_hour_view), "0");
        Unit unit = Unit.Companion.getUnit(mConfigurationService.getConfig(GP920Application.getInstance().getString(R.string.config_section_glycemic_goal),
                GP920Application.getInstance().getString(R.string.config_name_glycemic_unit), Unit.MG.toString()));

        // A stored "0" means 12-hour display; any other value selects 24-hour.
        boolean isH12 = is24HourView.equals("0");
        // A meterUid of 0 falls back to the profile uid cast to int; for example, meterUid 0 with
        // profile uid 42 gives MeterInfo(name, 42).
        mMeterInfo = meterUid == 0 ? new MeterInfo(mConnectDevice.getName(), (int) uid) : new MeterInfo(mConnectDevice.getName(), meterUid);

        if (mConnectDevice.getName().contains("722") && mConnectDevice.getName().contains("(G)")) {
            // The MyLife parameters carry the user uid, the PAIR flow, the hour display and the
            // unit mapped to BGMUnit.
            BGMBleParameters params = new BGMBleParameters(uid, 0L, false, 0, 0, 0, 0, 0, BGMFLow.PAIR, isH12 ? BGMHoursDisplay._12 : BGMHoursDisplay._24, unit == Unit.MG ? BGMUnit.MG_DL : BGMUnit.MMOL);
            myLifeBleManager = new MyLifeBleManager(GP920Application.getInstance(), bgmBleManagerListener);
            myLifeBleManager.connect(params, mConnectDevice);
        } else {
            BelmerixBleParameters.Unit belmerixUnit = unit == Unit.MG ? BelmerixBleParameters.Unit.MG_DL : BelmerixBleParameters.Unit.MMOL_L;
            BelmerixBleParameters param = new BelmerixBleParameters.Builder(uid, meterUid, true, isH12, belmerixUnit).build();
            // The presenter passes itself as BleLogListener, so this manager's log messages arrive
            // in onAppendBleLog.
            mBleManager = BelmerixBleManager.getInstance(GP920Application.getInstance(), param, this);
            mBleManager.connect(mConnectDevice);
        }
    }

    @Override
    public void onAppendBleLog(String log) {
        // BLE log messages go to the BLUETOOTH log type, while pairing steps use Debug through
        // onAppendPairLog.
        Logger.appendLog(LoggerType.BLUETOOTH, TAG, log);
    }

    @Override
    public void onAppendBleLogInMain(String log) {
        // Messages from the view go to the Debug pairing log, not the Bluetooth log.
        onAppendPairLog(log);
    }

    private void onAppendPairLog(String log) {
        Logger.appendLog(LoggerType.Debug, TAG, log);
    }
}
