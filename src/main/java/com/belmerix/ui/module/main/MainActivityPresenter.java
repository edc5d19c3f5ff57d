package com.belmerix.ui.module.main;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.belmerix.GP920Application;
import com.belmerix.R;
import com.belmerix.ble.bgm.BGMBleManagerListener;
import com.belmerix.ble.bgm.BGMBleParameters;
import com.belmerix.ble.bgm.belmerix.BelmerixBleManager;
import com.belmerix.ble.bgm.belmerix.model.BaseSecurityRecord;
import com.belmerix.ble.bgm.belmerix.model.BelmerixBleParameters;
import com.belmerix.ble.bgm.belmerix.model.ErrorData;
import com.belmerix.ble.bgm.common.BGMFLow;
import com.belmerix.ble.bgm.common.BGMHoursDisplay;
import com.belmerix.ble.bgm.common.BGMUnit;
import com.belmerix.ble.bgm.mylife.MyLifeBleManager;
import com.belmerix.ble.bgm.mylife.model.MyLifeGlucoseRecord;
import com.belmerix.database.IDatabaseManager;
import com.belmerix.database.data_source.IErrorRecordDataSource;
import com.belmerix.database.entity.error_record.ErrorRecord;
import com.belmerix.event.BgmEvent;
import com.belmerix.executor.AppExecutors;
import com.belmerix.gp920beta.authorization.UploadGlucoseRecordQueue;
import com.belmerix.gp920beta.authorization.tasks.SyncAllDataForMainTask;
import com.belmerix.gp920beta.database.ConfigurationService;
import com.belmerix.gp920beta.database.SQLiteDatabaseManager;
import com.belmerix.gp920beta.database.dao.GlucoseRecordDAO;
import com.belmerix.gp920beta.database.dao.KeyDAO;
import com.belmerix.gp920beta.database.dao.MeterBatteryDAO;
import com.belmerix.gp920beta.database.dao.MeterDAO;
import com.belmerix.gp920beta.database.tables.GlucoseRecord;
import com.belmerix.gp920beta.models.GlucoseRecordEntity;
import com.belmerix.gp920beta.models.MeterBatteryEntity;
import com.belmerix.gp920beta.models.MeterInfo;
import com.belmerix.gp920beta.networks.NetworkController;
import com.belmerix.gp920beta.utilities.ElapsedTime;
import com.belmerix.gp920beta.utilities.NetworkUtil;
import com.belmerix.gp920beta.utilities.Profile;
import com.belmerix.utils.BroadcastMessageManager;
import com.belmerix.utils.BuildConfigUtils;
import com.belmerix.utils.CountryConfig;
import com.belmerix.utils.JsonUtils;
import com.belmerix.utils.Logger;
import com.belmerix.utils.LoggerType;
import com.belmerix.utils.MeterDeviceUtils;
import com.belmerix.utils.NewFeatureIntentTarget;
import com.belmerix.utils.NotificationType;
import com.belmerix.utils.Unit;
import com.belmerix.utils.model.NewFeatureVersionData;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/**
 * Logic of the home screen: the meter sync (scan for the account's own meters by their Bluetooth
 * name, connect through the BLE managers, sort and save each reading, hand the result over), the
 * in-app notification queue and the start-up checks. Every outcome reaches the screen through a
 * View call.
 * <p>
 * Stored state the checks read (ConfigurationService section / name unless said otherwise):
 * <ul>
 * <li>privacy policy: profile / privacy_policy_accepted, "true" once accepted</li>
 * <li>life schedule: profile / life_schedule, empty until the schedule is set</li>
 * <li>new feature (TW): new_feature / new_feature_seen_version, the app version whose feature was shown</li>
 * <li>server transfer: profile / server_type, the ServerType the account's data lives on</li>
 * <li>notification token: the SharedPreferences named after the package, keys R.string.notification_token
 * and R.string.notification_token_is_synced, as MyFCMService.onNewToken writes them</li>
 * <li>claim: glucose_record rows of uid 0 are readings no account owns yet; claim_glucose /
 * claim_upload_pending is "true" while claimed readings wait for their upload</li>
 * <li>sync elapsed time: meter / meter_last_updated_time, yyyyMMddHHmmss of the last meter sync</li>
 * <li>support badge: the marketing, system post and delete-account post unread counts (MyFCMService)</li>
 * <li>pop-ups: the marketing, system post, delete-account post and dms_add_relation show_notify flags
 * (MyFCMService), then the BroadcastMessageManager queue</li>
 * <li>meter info uploaded after binding: meter_bind_upload / (serial), "true" once the server has it</li>
 * <li>meter connection running: meter / meter_syncing, "1" or "0"</li>
 * </ul>
 */
public class MainActivityPresenter implements MainActivityContract.Presenter {

    private static final String TAG = "MainActivityPresenter";
    /** How long a sync the user asked for looks for the meter before onNotFindDevice. */
    static final long SCAN_TIMEOUT = 10_000;
    private static final ParcelUuid METER_SERVICE = ParcelUuid.fromString("0000fee0-0000-1000-8000-00805f9b34fb");
    private static final DateTimeFormatter RECORD_TIME = DateTimeFormatter.ofPattern("uuuuMMddHHmmss")
            .withResolverStyle(ResolverStyle.STRICT);
    /** A reading later than now by more than this, or older than 2000, has an abnormal time. */
    private static final long CLOCK_TOLERANCE_MINUTES = 10;
    private static final int LOG_KEEP_DAYS = 30;
    private static final int REGISTER_POINT = 2;
    private static final int REGISTER_METER_POINT = 3;
    private static final String NEW_FEATURE_SECTION = "new_feature";
    private static final String NEW_FEATURE_SEEN_VERSION = "new_feature_seen_version";
    private static final String CLAIM_SECTION = "claim_glucose";
    private static final String CLAIM_PENDING = "claim_upload_pending";
    private static final String BIND_UPLOAD_SECTION = "meter_bind_upload";
    private static final String METER_SYNCING = "meter_syncing";

    private final MainActivityContract.View mView;
    private final Context mContext;
    private final BluetoothManager mBluetoothManager;
    private final AppExecutors mExecutors;
    private final ConfigurationService mConfig;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private BluetoothLeScannerCompat mScanner;
    private ScanCallback mScanCallback;
    private boolean isScanning;
    private boolean isConnecting;
    private boolean isMeterSyncing;
    private String mMeterSn;
    private String mModelName;
    private String mFirmwareVersion;
    private int mRuidFromMeter;
    private int mTotalFromMeter;
    private BelmerixBleManager mBleManager;
    private MyLifeBleManager mMyLifeBleManager;

    // What the running sync received, touched on the disk executor only.
    private final ArrayList<GlucoseRecordEntity> mCorrectGlucose = new ArrayList<>();
    private final ArrayList<GlucoseRecordEntity> mCorrectKetones = new ArrayList<>();
    private final ArrayList<GlucoseRecordEntity> mErrorTimeGlucose = new ArrayList<>();
    private int mOtherUidCount;
    private int mInvalidTimeCount;
    private int mErrorMeterSnCount;
    // The account's Bluetooth meters when the sync began.
    private List<String> mAccountMeters = Collections.emptyList();

    private final Runnable mScanTimeout = this::onScanTimeout;

    public MainActivityPresenter(MainActivityContract.View view, Context context, BluetoothManager bluetoothManager,
                                 AppExecutors appExecutors) {
        mView = view;
        mContext = context;
        mBluetoothManager = bluetoothManager;
        mExecutors = appExecutors;
        mConfig = SQLiteDatabaseManager.getInstance().provideConfigurationService();
        EventBus.getDefault().register(this);
    }

    private String str(int id) {
        return mContext.getString(id);
    }

    private long accountUid() {
        return Profile.getInstance(mContext).getUid();
    }

    private void log(String message) {
        Logger.appendLog(LoggerType.BLUETOOTH, TAG, message);
    }

    // ---- meter sync -----------------------------------------------------------------------

    /**
     * True when a meter was just paired that the app did not hold before (the account has a
     * Bluetooth meter and deviceExistInApp is false).
     */
    @Override
    public boolean checkIsMeterPair(boolean deviceExistInApp) {
        return !deviceExistInApp && !new MeterDAO(mContext).getAllBlueToothMeterSerial().isEmpty();
    }

    /**
     * Scans for the meters' service and connects to the first advertiser whose name is one of the
     * account's Bluetooth meter serials. keepScanning is the user's own sync request (sync all): it
     * looks for SCAN_TIMEOUT and then reports onNotFindDevice. Otherwise the scan keeps running
     * quietly until a meter shows up or stopScan.
     */
    @Override
    public void startScan(boolean keepScanning) {
        stopScan();
        BluetoothAdapter adapter = mBluetoothManager == null ? null : mBluetoothManager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            mView.onCheckBle(false);
            return;
        }
        List<String> meters = new MeterDAO(mContext).getAllBlueToothMeterSerial();
        mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice device = result.getDevice();
                if (isScanning && device.getName() != null && meters.contains(device.getName())) {
                    stopScan();
                    connect(device);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                log("scan failed " + errorCode);
                isScanning = false;
            }
        };
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setUseHardwareFilteringIfSupported(false).build();
        List<ScanFilter> filters = Collections.singletonList(new ScanFilter.Builder().setServiceUuid(METER_SERVICE).build());
        mScanner = BluetoothLeScannerCompat.getScanner();
        isScanning = true;
        mScanner.startScan(filters, settings, mScanCallback);
        log("scan for " + meters + (keepScanning ? ", sync all" : ""));
        if (keepScanning) {
            mHandler.postDelayed(mScanTimeout, SCAN_TIMEOUT);
        }
    }

    private void onScanTimeout() {
        if (isScanning) {
            stopScan();
            log("meter not found");
            mView.onNotFindDevice();
        }
    }

    @Override
    public void stopScan() {
        mHandler.removeCallbacks(mScanTimeout);
        if (isScanning) {
            isScanning = false;
            try {
                mScanner.stopScan(mScanCallback);
            } catch (IllegalStateException e) {
                // Bluetooth is already off, and the scan with it.
                log("stop scan: " + e.getMessage());
            }
        }
    }

    /**
     * Connects through the manager of the meter's kind: names holding "722" and "(G)" are MyLife
     * meters, which report to the screen's BGMBleManagerListener; all others are Belmerix meters,
     * which report BgmEvents.
     */
    private void connect(BluetoothDevice device) {
        isConnecting = true;
        mMeterSn = device.getName();
        mModelName = null;
        mFirmwareVersion = null;
        mExecutors.diskIO().execute(this::resetResult);
        log("connect " + mMeterSn);
        mView.sendBroadcastStartSyncMeter();

        long uid = accountUid();
        int meterUid = 0;
        for (MeterInfo meter : new MeterDAO(mContext).getAllMeters()) {
            if (meter.getSerialNumber().equals(mMeterSn)) {
                meterUid = meter.getUid();
            }
        }
        boolean isH12 = mConfig.getConfig(str(R.string.config_section_glycemic_goal), str(R.string.is_24_hour_view), "0").equals("0");
        Unit unit = Unit.Companion.getUnit(mConfig.getConfig(str(R.string.config_section_glycemic_goal),
                str(R.string.config_name_glycemic_unit), Unit.MG.toString()));

        if (mMeterSn.contains("722") && mMeterSn.contains("(G)")) {
            BGMBleParameters params = new BGMBleParameters(uid, meterUid, false, mRuidFromMeter, mTotalFromMeter, 0, 0, 0,
                    BGMFLow.SYNC, isH12 ? BGMHoursDisplay._12 : BGMHoursDisplay._24, unit == Unit.MG ? BGMUnit.MG_DL : BGMUnit.MMOL);
            mMyLifeBleManager = new MyLifeBleManager(mContext, myLifeListener());
            mMyLifeBleManager.connect(params, device);
        } else {
            BelmerixBleParameters params = new BelmerixBleParameters.Builder(uid, meterUid, false, isH12,
                    unit == Unit.MG ? BelmerixBleParameters.Unit.MG_DL : BelmerixBleParameters.Unit.MMOL_L).build();
            mBleManager = BelmerixBleManager.getInstance(mContext, params, this::log);
            mBleManager.connect(device);
        }
    }

    /** The screen's listener, told first that the link is gone when the MyLife manager drops it. */
    private BGMBleManagerListener myLifeListener() {
        BGMBleManagerListener screen = (BGMBleManagerListener) mView;
        return (BGMBleManagerListener) Proxy.newProxyInstance(BGMBleManagerListener.class.getClassLoader(),
                new Class<?>[]{BGMBleManagerListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onDisconnected")) {
                        isConnecting = false;
                        mMyLifeBleManager = null;
                    }
                    return method.invoke(screen, args);
                });
    }

    /** Runs before the screen's own subscriber, so a scan the screen restarts sees the link gone. */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = 1)
    public void onBgmEvent(BgmEvent event) {
        if ("com.belmerix.android.ble.disconnected".equals(event.getAction())) {
            isConnecting = false;
            mBleManager = null;
        }
    }

    @Override
    public boolean checkIsConnecting() {
        return isConnecting;
    }

    @Override
    public void checkGps() {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        mView.onCheckGps(locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    @Override
    public void checkBle() {
        BluetoothAdapter adapter = mBluetoothManager == null ? null : mBluetoothManager.getAdapter();
        mView.onCheckBle(adapter != null && adapter.isEnabled());
    }

    @Override
    public void getUserMeter() {
        mView.onGetUserMeter(new MeterDAO(mContext).getAllBlueToothMeterSerial());
    }

    @Override
    public void setSyncMeterConfig(boolean needSyncMeter) {
        mConfig.setConfig(str(R.string.config_section_meter), METER_SYNCING, needSyncMeter ? "1" : "0");
    }

    @Override
    public void setBleSyncDone(boolean isEnd) {
        if (isEnd) {
            isConnecting = false;
            isMeterSyncing = false;
        }
    }

    @Override
    public void setMeterSyncStatus(boolean isSyncOnce) {
        isMeterSyncing = isSyncOnce;
    }

    @Override
    public void setMeterBrandName(String brandName) {
        log("brand " + brandName);
    }

    @Override
    public void setMeterModelName(String modelName) {
        mModelName = modelName;
        updateMeterInfo();
    }

    @Override
    public void setMeterFirmwareVersion(String firmwareVersion) {
        mFirmwareVersion = firmwareVersion;
        updateMeterInfo();
    }

    /** The stored meter takes the model and firmware the meter reports now (a firmware update changes it). */
    private void updateMeterInfo() {
        MeterDAO meterDAO = new MeterDAO(mContext);
        for (MeterInfo stored : meterDAO.getAllMeters()) {
            if (stored.getSerialNumber().equals(mMeterSn)) {
                String model = mModelName != null ? mModelName : stored.getMeterModel();
                String firmware = mFirmwareVersion != null ? mFirmwareVersion : stored.getFirmwareVersion();
                if (model.equals(stored.getMeterModel()) && firmware.equals(stored.getFirmwareVersion())) {
                    return;
                }
                MeterInfo meter = new MeterInfo(stored.getSerialNumber(), stored.getUid());
                meter.setName(stored.getName());
                meter.setRepairDataMode(stored.getRepairDataMode());
                meter.setMeterModel(model);
                meter.setFirmwareVersion(firmware);
                meterDAO.saveMeterInfoByCallback(meter, TAG, () -> log("meter info " + model + " " + firmware));
            }
        }
    }

    @Override
    public void setTotalFromMeter(int totalFromMeter) {
        mTotalFromMeter = totalFromMeter;
    }

    @Override
    public void setRuidFromMeter(int ruidFromMeter) {
        mRuidFromMeter = ruidFromMeter;
    }

    /** Logs how many of the meter's readings the app holds against the total the meter reported. */
    @Override
    public void checkRecordCount(String meterSN) {
        int total = mTotalFromMeter;
        mExecutors.diskIO().execute(() -> {
            try (Cursor cursor = SQLiteDatabaseManager.getInstance().getReadableDatabase().rawQuery(
                    "SELECT COUNT(*) FROM " + GlucoseRecord.TABLE + " WHERE " + GlucoseRecord.METER_SN + " = ?", new String[]{meterSN})) {
                cursor.moveToFirst();
                log(meterSN + " holds " + total + " readings (last ruid " + mRuidFromMeter + "), the app " + cursor.getInt(0));
            }
        });
    }

    @Override
    public void saveQueueRecordToDB(BaseSecurityRecord record) {
        String meterSn = mMeterSn;
        mExecutors.diskIO().execute(() -> sortAndSave(meterSn, record.getUid(), record.getGlucose(), record.getDateTime()));
    }

    /** A MyLife meter holds no account uid, so its readings are the account's. */
    @Override
    public void saveMyLifeRecord(MyLifeGlucoseRecord record) {
        String meterSn = mMeterSn;
        long uid = accountUid();
        mExecutors.diskIO().execute(() -> sortAndSave(meterSn, uid, record.getGlucose(), record.getDateTime()));
    }

    /**
     * Sorts one reading of the running sync: from a meter the account doesn't hold, of another
     * account (the meter holds another uid), with a time that is no date, or with an abnormal time
     * are counted or listed and not saved. A reading taken before the meter held any uid belongs to
     * no account where UID transfer is open (uid 0, to be claimed); elsewhere it is the account's.
     * The rest is saved, not yet uploaded (a ketone meter's as ketone readings).
     */
    private void sortAndSave(String meterSn, long recordUid, int glucose, String dateTime) {
        long account = accountUid();
        if (meterSn == null || !mAccountMeters.contains(meterSn)) {
            mErrorMeterSnCount++;
            return;
        }
        if (recordUid != 0 && recordUid != account) {
            mOtherUidCount++;
            return;
        }
        LocalDateTime time;
        try {
            time = LocalDateTime.parse(dateTime, RECORD_TIME);
        } catch (RuntimeException e) {
            mInvalidTimeCount++;
            return;
        }
        long owner = recordUid == 0 && CountryConfig.getInstance().isOpenUidTransfer() ? 0 : account;
        boolean ketones = MeterDeviceUtils.INSTANCE.isKetoneMeter(meterSn);
        GlucoseRecordEntity entity = new GlucoseRecordEntity(owner, meterSn, glucose, dateTime, ketones ? 1 : 0, 0,
                meterSn + "_" + dateTime, 0);
        if (time.isAfter(LocalDateTime.now().plusMinutes(CLOCK_TOLERANCE_MINUTES)) || time.getYear() < 2000) {
            mErrorTimeGlucose.add(entity);
            return;
        }
        new GlucoseRecordDAO(mContext).saveRecord(entity);
        if (owner != 0) {
            (ketones ? mCorrectKetones : mCorrectGlucose).add(entity);
        }
    }

    private void resetResult() {
        mAccountMeters = new MeterDAO(mContext).getAllBlueToothMeterSerial();
        mCorrectGlucose.clear();
        mCorrectKetones.clear();
        mErrorTimeGlucose.clear();
        mOtherUidCount = 0;
        mInvalidTimeCount = 0;
        mErrorMeterSnCount = 0;
    }

    /**
     * After the readings still being saved: stores the sync time and hands the sync's result to the
     * screen, in the order MainActivity reads it (abnormal-time readings, glucose, ketones, other
     * account's count, invalid-time count, unknown-meter count).
     */
    @Override
    public void getSyncResult() {
        isConnecting = false;
        isMeterSyncing = false;
        mExecutors.diskIO().execute(() -> {
            mConfig.setConfig(str(R.string.config_section_meter), str(R.string.config_name_meter_last_updated_time),
                    LocalDateTime.now().format(RECORD_TIME));
            ArrayList<GlucoseRecordEntity> errorTime = new ArrayList<>(mErrorTimeGlucose);
            ArrayList<GlucoseRecordEntity> glucose = new ArrayList<>(mCorrectGlucose);
            ArrayList<GlucoseRecordEntity> ketones = new ArrayList<>(mCorrectKetones);
            int otherUid = mOtherUidCount;
            int invalidTime = mInvalidTimeCount;
            int errorMeterSn = mErrorMeterSnCount;
            resetResult();
            log("sync result: " + glucose.size() + " saved, " + errorTime.size() + " abnormal time, " + otherUid
                    + " other user, " + invalidTime + " invalid time, " + errorMeterSn + " unknown meter");
            mExecutors.mainThread().execute(() ->
                    mView.onGetSyncResult(errorTime, glucose, ketones, otherUid, invalidTime, errorMeterSn));
        });
    }

    /**
     * Keeps the meter's error log and battery reading, and asks for the low-battery dialog when the
     * reading calls for it. Meters the account doesn't hold are ignored.
     */
    @Override
    public void saveTenErrorAndBatterVoltage(ArrayList<ErrorData> errorDataList, float batteryVoltage, MeterDAO meterDAO,
                                             IErrorRecordDataSource iErrorRecordDataSource, String meterSN) {
        if (!meterDAO.getAllBlueToothMeterSerial().contains(meterSN)) {
            return;
        }
        if (errorDataList != null) {
            for (ErrorData error : errorDataList) {
                iErrorRecordDataSource.save(new ErrorRecord(meterSN, error.getErrorNumber(), error.getGlucose(),
                        error.getCustomerCode(), error.getFormulaCode(), error.getCurrent(), error.getThermal(),
                        error.getDateTime(), 0));
            }
        }
        MeterBatteryEntity battery = new MeterBatteryEntity();
        battery.setVoltage(batteryVoltage);
        new MeterBatteryDAO(mContext).insertMeterBattery(battery);
        if (MeterDeviceUtils.INSTANCE.checkMeterBatteryShowDialog(meterSN, batteryVoltage)) {
            mView.showLowBatteryDialog(MeterInfo.getMeterDisplaySerial(meterSN));
        }
    }

    @Override
    public void getSyncElapsedTime(ElapsedTime meterSyncElapseTime, String defaultSyncTime) {
        try {
            long millis = LocalDateTime.parse(defaultSyncTime, RECORD_TIME).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            mView.onGetSyncElapsedTime(meterSyncElapseTime.getElapsedTimeForDaysAgo(millis));
        } catch (RuntimeException e) {
            mView.onGetSyncElapsedTime("");
        }
    }

    @Override
    public void release() {
        stopScan();
        if (mBleManager != null) {
            mBleManager.disconnect();
            mBleManager = null;
        }
        if (mMyLifeBleManager != null) {
            mMyLifeBleManager.disconnect("");
            mMyLifeBleManager = null;
        }
        mHandler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
    }

    // ---- server sync ----------------------------------------------------------------------

    @Override
    public void syncAllData(SyncAllDataForMainTask task) {
        task.execute();
    }

    @Override
    public void syncRelation(Boolean hasNetwork, NetworkController networkController) {
        if (Boolean.TRUE.equals(hasNetwork)) {
            networkController.relationListSync();
        } else {
            mView.showNoNetToast();
        }
    }

    @Override
    public void healthDataSync() {
        if (!NetworkUtil.getConnectivityEnable(mContext)) {
            mView.showNoNetToast();
            return;
        }
        NetworkController.getInstance().healthDataSyncServer(mConfig.getConfig(str(R.string.config_section_profile),
                str(R.string.config_name_profile_health_data_last_sync_time), ""), 0, false);
    }

    /** Clinic (POCT) readings arrived: the logbook reloads, and with readings stored the list goes to its top. */
    @Override
    public void checkNewPoctData(boolean shouldCountryCheck) {
        if (shouldCountryCheck) {
            mView.showGlucoseView();
        }
        mView.refreshLogbook();
    }

    /** The rewards image of an event: url is saved as directory/fileName. */
    @Override
    public void downloadImage(String url, String directory, String fileName) {
        File file = new File(directory, fileName);
        NetworkController.getInstance().download(url, file, null,
                (done, code) -> Logger.appendLog(LoggerType.API, TAG, "event image " + (done != null ? "saved as " + done : "not downloaded: " + code)));
    }

    /** The account's new comment on a reading (its static key) opens that reading. */
    @Override
    public void checkNewComment(String staticKey) {
        mView.showGlucoseCommentView(Math.max(0, new KeyDAO(mContext).getRecordIdByStaticKey(staticKey)));
    }

    /** Each meter's info goes up once. */
    @Override
    public void checkOnBindMeterInfoUpload(Boolean hasNetwork, NetworkController networkController) {
        if (!Boolean.TRUE.equals(hasNetwork)) {
            return;
        }
        for (MeterInfo meter : new MeterDAO(mContext).getAllMeters()) {
            if (!"true".equals(mConfig.getConfig(BIND_UPLOAD_SECTION, meter.getSerialNumber(), "false"))) {
                networkController.uploadBindMeterInfo(meter, data -> {
                    if (data != null) {
                        mConfig.setConfig(BIND_UPLOAD_SECTION, meter.getSerialNumber(), "true");
                    }
                });
            }
        }
    }

    // ---- notifications ----------------------------------------------------------------------

    /**
     * Shows what the push messages left: each flagged post (delete-account, system, marketing) and
     * a care-team invitation as its dialog, then the oldest unshown message of the queue, once.
     */
    @Override
    public void checkUnShowBroadcast() {
        JsonObject post = takeFlaggedPost(R.string.config_section_delete_account_post, R.string.config_name_delete_account_post_show_notify, 3);
        if (post != null) {
            mView.showDeleteAccountDialog(post.get("title").getAsString(), post.get("content").getAsString());
        }
        post = takeFlaggedPost(R.string.config_section_system_post, R.string.config_name_system_post_show_notify, 2);
        if (post != null) {
            mView.showSystemPostDialog(post.get("title").getAsString(), post.get("content").getAsString());
        }
        post = takeFlaggedPost(R.string.config_section_marketing, R.string.config_name_marketing_show_notify, 0);
        if (post != null) {
            mView.showMarketingMsg(post.get("title").getAsString(), post.get("content").getAsString());
        }
        if (takeFlag(R.string.config_section_dms_add_relation, R.string.config_name_dms_add_relation_show_notify)) {
            mView.showDMSAddRelationDialog();
        }

        JsonObject message = BroadcastMessageManager.getInstance().pollUnShownMessage();
        if (message == null) {
            return;
        }
        String text = message.get("message").getAsString();
        JsonObject payload = message.getAsJsonObject("payload");
        NotificationType type = NotificationType.getNotificationType(payload.has("type") ? payload.get("type").getAsInt() : 0);
        JsonObject data = payload.has("data") && payload.get("data").isJsonArray() && payload.getAsJsonArray("data").size() > 0
                ? payload.getAsJsonArray("data").get(0).getAsJsonObject() : new JsonObject();
        switch (type) {
            case NEW_FOLLOWER:
                mView.showNewFollowerDialog(JsonUtils.INSTANCE.getString(data, "display_name"));
                break;
            case DELETE_FOLLOWER:
                mView.showDeleteFollowerDialog(JsonUtils.INSTANCE.getString(data, "display_name"));
                break;
            case THIRD_PARTY_AUTH:
                mView.showThirdPartyAuthorizationConfirmDialog(text, JsonUtils.INSTANCE.getString(data, "thirdPartyAuthorization"),
                        JsonUtils.INSTANCE.getString(data, "clientId"), JsonUtils.INSTANCE.getString(data, "description"),
                        JsonUtils.INSTANCE.getString(data, "account"), JsonUtils.INSTANCE.getString(data, "isUploadData"));
                break;
            default:
                mView.showNotificationMsg(text);
                break;
        }
    }

    /** True once when the flag is "true"; it is then cleared. */
    private boolean takeFlag(int section, int name) {
        if (!"true".equals(mConfig.getConfig(str(section), str(name), "false"))) {
            return false;
        }
        mConfig.setConfig(str(section), str(name), "false");
        return true;
    }

    /** The newest stored post of the type when its show flag was set, else null. */
    private JsonObject takeFlaggedPost(int section, int name, int type) {
        return takeFlag(section, name) ? newestPost(type) : null;
    }

    private JsonObject newestPost(int type) {
        try (Cursor cursor = SQLiteDatabaseManager.getInstance().getReadableDatabase().rawQuery(
                "SELECT title, content FROM marketing WHERE type = ? ORDER BY _id DESC LIMIT 1", new String[]{String.valueOf(type)})) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            JsonObject post = new JsonObject();
            post.addProperty("title", cursor.getString(0));
            post.addProperty("content", cursor.getString(1));
            return post;
        }
    }

    /** A marketing notification: Malaysia's special campaign shows its newest post; elsewhere the marketing page opens. */
    @Override
    public void checkIsSpecialMalaysiaActivity() {
        if (!"MY".equals(CountryConfig.getInstance().getIso2())) {
            mView.showMarkingWebView();
            return;
        }
        JsonObject post = newestPost(0);
        if (post != null) {
            mView.showSpecialMalaysiaMarketingDialog(post.get("title").getAsString(), post.get("content").getAsString(), R.string.i_got_it);
        }
    }

    /** Unread posts of the support tab: the marketing, system and delete-account post counts. */
    @Override
    public void updateSupportBadge() {
        long count = unread(R.string.config_section_marketing, R.string.config_name_marketing_unread_count)
                + unread(R.string.config_section_system_post, R.string.config_name_system_post_unread_count)
                + unread(R.string.config_section_delete_account_post, R.string.config_name_delete_account_post_unread_count);
        mView.showSupportBadge(count > 0, count);
    }

    private long unread(int section, int name) {
        try {
            return Long.parseLong(mConfig.getConfig(str(section), str(name), "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Uploads the push token MyFCMService stored while it isn't synced; without a token, the log goes
     * to the team instead.
     */
    @Override
    public void checkNotificationToken(Context context, NetworkController networkController, IDatabaseManager iDatabaseManager) {
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String token = preferences.getString(context.getString(R.string.notification_token), "");
        if (token.isEmpty()) {
            mView.uploadLogToSlack();
            return;
        }
        if (preferences.getBoolean(context.getString(R.string.notification_token_is_synced), false)
                || !NetworkUtil.getConnectivityEnable(context)) {
            return;
        }
        networkController.uploadNotificationToken(token, data -> {
            if (data != null) {
                preferences.edit().putBoolean(context.getString(R.string.notification_token_is_synced), true).apply();
            }
        });
    }

    // ---- start-up checks ------------------------------------------------------------------

    @Override
    public void checkPrivacyPolicy() {
        if (!"true".equals(mConfig.getConfig(str(R.string.config_section_profile), str(R.string.config_name_privacy_policy_accepted), "false"))) {
            mView.showPrivacyPolicyView();
        }
    }

    @Override
    public void checkLifeSchedule() {
        if (mConfig.getConfig(str(R.string.config_section_profile), str(R.string.config_name_life_schedule), "").isEmpty()) {
            mView.showLifeScheduleView();
        }
    }

    /** Once per app version: the version's new feature (an empty version name has none). */
    @Override
    public void checkNewFeature() {
        String version = GP920Application.getInstance().getVersionName();
        if (version.isEmpty() || version.equals(mConfig.getConfig(NEW_FEATURE_SECTION, NEW_FEATURE_SEEN_VERSION, ""))) {
            return;
        }
        mConfig.setConfig(NEW_FEATURE_SECTION, NEW_FEATURE_SEEN_VERSION, version);
        mView.showNewFeatureDialog(new NewFeatureVersionData(version, str(R.string.new_feature_content), NewFeatureIntentTarget.DEFAULT));
    }

    /** The account's data lives on the server it was stored with; another server type means logging out. */
    @Override
    public void checkServerTransfer() {
        String current = CountryConfig.getInstance().getServerType().toString();
        String stored = mConfig.getConfig(str(R.string.config_section_profile), str(R.string.config_name_server_type), "");
        if (stored.isEmpty()) {
            mConfig.setConfig(str(R.string.config_section_profile), str(R.string.config_name_server_type), current);
        } else if (!stored.equals(current)) {
            mView.showLogoutDialog();
        }
    }

    @Override
    public void checkInitUmengOnlyCN() {
        if (BuildConfigUtils.isChina()) {
            mView.initUmengCrashlytics();
        }
    }

    /** Drops the log lines older than LOG_KEEP_DAYS. */
    @Override
    public void checkExpiredLog() {
        String oldest = LocalDate.now().minusDays(LOG_KEEP_DAYS).toString();
        mExecutors.diskIO().execute(() -> {
            File[] files = Logger.logDirectory().listFiles();
            for (File file : files == null ? new File[0] : files) {
                try {
                    List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
                    List<String> kept = lines.stream()
                            .filter(line -> !line.matches("\\d{4}-\\d{2}-\\d{2}.*") || line.substring(0, 10).compareTo(oldest) >= 0)
                            .collect(Collectors.toList());
                    if (kept.size() < lines.size()) {
                        Files.write(file.toPath(), kept, StandardCharsets.UTF_8);
                    }
                } catch (IOException e) {
                    log("log " + file.getName() + ": " + e.getMessage());
                }
            }
        });
    }

    /** After the life schedule is set: the account's registration reward, when the server has one. */
    @Override
    public void checkIsRegister(boolean isShownRegisterFinishToast) {
        if (!isShownRegisterFinishToast || !NetworkUtil.getConnectivityEnable(mContext)) {
            return;
        }
        NetworkController.getInstance().registerPoint(REGISTER_POINT, data -> {
            int points = data == null ? 0 : JsonUtils.INSTANCE.getInt(data.getAsJsonObject(), "points");
            if (points > 0) {
                mExecutors.mainThread().execute(() -> mView.onCheckRegister(String.valueOf(points)));
            }
        });
    }

    /** The reward for registering a meter, when the server has one. */
    @Override
    public void showRegisterMeterHasCoupon() {
        if (!NetworkUtil.getConnectivityEnable(mContext)) {
            return;
        }
        NetworkController.getInstance().registerPoint(REGISTER_METER_POINT, data -> {
            int points = data == null ? 0 : JsonUtils.INSTANCE.getInt(data.getAsJsonObject(), "points");
            if (points > 0) {
                mExecutors.mainThread().execute(() -> mView.showRegisterDialog(
                        mContext.getString(R.string.point_confirm_you_get_reward_points, String.valueOf(points))));
            }
        });
    }

    /** Readings whose time or key never got stored are of no use: they go. */
    @Override
    public void deleteGlucoseIncomplete() {
        mExecutors.diskIO().execute(() -> SQLiteDatabaseManager.getInstance().getWritableDatabase().delete(GlucoseRecord.TABLE,
                GlucoseRecord.RECORD_TIME + " IS NULL OR length(" + GlucoseRecord.RECORD_TIME + ") <> 14 OR "
                        + GlucoseRecord.STATIC_KEY + " IS NULL OR " + GlucoseRecord.STATIC_KEY + " = ''", null));
    }

    // ---- claim of readings no account owns (UID transfer) ---------------------------------

    /** Only with the network (a claim is uploaded at once). */
    @Override
    public void checkGlucoseUndefinedClaimStatus(Boolean hasNetwork) {
        if (!Boolean.TRUE.equals(hasNetwork)) {
            return;
        }
        mExecutors.diskIO().execute(() -> {
            List<GlucoseRecordEntity> undefined = undefinedGlucose();
            getGlucoseChooseMeterClaimList(String.valueOf(accountUid()), !undefined.isEmpty(), undefined);
        });
    }

    private List<GlucoseRecordEntity> undefinedGlucose() {
        List<GlucoseRecordEntity> list = new ArrayList<>();
        try (Cursor cursor = SQLiteDatabaseManager.getInstance().getReadableDatabase().rawQuery(
                "SELECT * FROM " + GlucoseRecord.TABLE + " WHERE " + GlucoseRecord.UID + " = 0", null)) {
            while (cursor.moveToNext()) {
                list.add(GlucoseRecordEntity.fromCursor(cursor));
            }
        }
        return list;
    }

    /** The meters (serial → readings) the undefined readings came from, for the user to choose. */
    @Override
    public void getGlucoseChooseMeterClaimList(String uid, boolean isMeterHasUndefineGlucose, List<GlucoseRecordEntity> glucoseList) {
        if (!isMeterHasUndefineGlucose) {
            return;
        }
        Map<String, Integer> meters = new TreeMap<>();
        for (GlucoseRecordEntity entity : glucoseList) {
            meters.merge(entity.getMeterSn(), 1, Integer::sum);
        }
        mExecutors.mainThread().execute(() -> mView.showChooseClaimMeterDialog(glucoseList, meters));
    }

    /** isFailed true keeps the readings for another upload; false gives them up (they are deleted). */
    @Override
    public void setGlucoseClaimStatus(List<GlucoseRecordEntity> unDefinedGlucoseList, Boolean isFailed) {
        if (Boolean.TRUE.equals(isFailed)) {
            mConfig.setConfig(CLAIM_SECTION, CLAIM_PENDING, "true");
            mExecutors.mainThread().execute(mView::showClaimFailDialog);
            return;
        }
        mExecutors.diskIO().execute(() -> {
            SQLiteDatabase db = SQLiteDatabaseManager.getInstance().getWritableDatabase();
            for (GlucoseRecordEntity entity : unDefinedGlucoseList) {
                db.delete(GlucoseRecord.TABLE, GlucoseRecord.STATIC_KEY + " = ? AND " + GlucoseRecord.UID + " = 0",
                        new String[]{entity.getStaticKey()});
            }
            mExecutors.mainThread().execute(mView::refreshLogbook);
        });
    }

    /**
     * The undefined readings of the chosen meters become the account's and are uploaded; the
     * others are given up.
     */
    @Override
    public void queryClaimGlucoseByMeterSn(String uid, boolean hasNetwork, List<String> unDefinedGluUDList) {
        mExecutors.diskIO().execute(() -> {
            List<GlucoseRecordEntity> givenUp = new ArrayList<>();
            SQLiteDatabase db = SQLiteDatabaseManager.getInstance().getWritableDatabase();
            for (GlucoseRecordEntity entity : undefinedGlucose()) {
                if (unDefinedGluUDList.contains(entity.getMeterSn())) {
                    ContentValues values = new ContentValues();
                    values.put(GlucoseRecord.UID, Long.parseLong(uid));
                    values.put(GlucoseRecord.IS_SYNCED, 0);
                    db.update(GlucoseRecord.TABLE, values, GlucoseRecord.STATIC_KEY + " = ?", new String[]{entity.getStaticKey()});
                } else {
                    givenUp.add(entity);
                }
            }
            setGlucoseClaimStatus(givenUp, false);
            mConfig.setConfig(CLAIM_SECTION, CLAIM_PENDING, "true");
            supplementUploadClaimGlucose(uid, hasNetwork);
        });
    }

    /**
     * While claimed readings wait: uploads the account's readings not yet on the server; no network
     * or a failure asks to try again.
     */
    @Override
    public void supplementUploadClaimGlucose(String uid, boolean hasNetwork) {
        if (!"true".equals(mConfig.getConfig(CLAIM_SECTION, CLAIM_PENDING, "false"))) {
            return;
        }
        if (!hasNetwork) {
            mExecutors.mainThread().execute(mView::showClaimFailDialog);
            return;
        }
        UploadGlucoseRecordQueue.Companion.getInstance().uploadLocalEntityListHaveNotSync(success -> {
            if (success) {
                mConfig.setConfig(CLAIM_SECTION, CLAIM_PENDING, "false");
                mExecutors.mainThread().execute(mView::refreshLogbook);
            } else {
                mExecutors.mainThread().execute(mView::showClaimFailDialog);
            }
        });
    }
}
