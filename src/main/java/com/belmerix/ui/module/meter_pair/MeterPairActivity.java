/*
 * Runs the screen that finds, pairs, syncs and registers a Bluetooth glucose meter, then returns
 * to the main screen. A tap on search first checks runtime permissions, then location and
 * Bluetooth state, and then starts a scan with a rotating radar image. Found devices go to a list
 * dialog, whose choice starts a server bind check. The server's reply arrives by broadcast and
 * leads to a connection, then bonding instructions, a paired dialog, a syncing view, a database
 * save, an upload and a timed progress wheel. Pairing progress arrives both as broadcasts and as
 * listener callbacks, and both drive the same UI methods and the shared boolean flags that onStop
 * reads. The receivers exist only after onCreate and are registered only between onStart and
 * onStop, so events sent while the screen is stopped are lost.
 */
package com.belmerix.ui.module.meter_pair;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.belmerix.GP920Application;
import com.belmerix.R;
import com.belmerix.ble.bgm.BGMBleManagerListener;
import com.belmerix.ble.bgm.mylife.model.MyLifeGlucoseRecord;
import com.belmerix.customerservice.ui.CustomerServiceActivity;
import com.belmerix.database.IDatabaseManager;
import com.belmerix.gp920beta.database.SQLiteDatabaseManager;
import com.belmerix.gp920beta.database.dao.ConnectionsDAO;
import com.belmerix.gp920beta.database.dao.GlucoseRecordDAO;
import com.belmerix.gp920beta.database.dao.MeterBatteryDAO;
import com.belmerix.gp920beta.database.dao.MeterDAO;
import com.belmerix.gp920beta.dialog.MeterDeviceListDialog;
import com.belmerix.gp920beta.dialog.PairedSuccessfullyDialog;
import com.belmerix.gp920beta.networks.NetworkController;
import com.belmerix.gp920beta.utilities.PhoneHelper;
import com.belmerix.gp920beta.utilities.Profile;
import com.belmerix.ui.module.ble_error_dialog.BleErrorDialog;
import com.belmerix.ui.module.ju_bao.JuBaoActivity;
import com.belmerix.ui.module.main.MainActivity;
import com.belmerix.ui.module.registerNotBluetoothMeter.RegisterNotBluetoothMeterActivity;
import com.belmerix.ui.module.support.web_view.SupportWebViewActivity;
import com.belmerix.ui.module.verify_original_phone_number.VerifyOriginalPhoneNumberActivity;
import com.belmerix.utils.CountryConfig;
import com.belmerix.utils.InputHelper;
import com.belmerix.utils.Logger;
import com.belmerix.utils.LoggerType;
import com.belmerix.utils.TabType;
import com.belmerix.utils.UploadLogToSlack;
import com.belmerix.utils.crashAnalytics.CrashlyticsPackage;
import com.belmerix.utils.dialog.SubTitleDialog;
import com.belmerix.widget.ProgressWheel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Acts as the view half of a presenter pair: clicks and broadcasts call into mPresenter, and
 * results come back through the contract's view methods such as onCheckBle, onScanFinish and
 * onMeterInsertSuccessful.
 */
public class MeterPairActivity extends AppCompatActivity implements MeterPairContract.View, View.OnClickListener, BGMBleManagerListener, EasyPermissions.PermissionCallbacks {
    private static String INIT_METER_BIND = "1";
    private static String INIT_METER_DISCOUNT = "0";
    private static final String TAG = MeterPairActivity.class.getSimpleName();
    /**
     * Request codes handed to EasyPermissions; onPermissionsDenied reacts the same way whichever
     * code was denied.
     */
    private static final int PERMISSION_CODE_BLUETOOTH = 631;
    private static final int PERMISSION_CODE_LOCATION = 632;
    private IDatabaseManager databaseManager;
    private BluetoothDevice bluetoothDevice;
    private MeterPairContract.Presenter mPresenter;
    private BroadcastReceiver mBleReceiver, mApiReceiver;
    /**
     * Filled only by showMoveAccountDialog, so that onCheckAccountClean can later pass the other
     * account and device to the verification screen; both stay empty until then.
     */
    private String account = "", device = "";
    /**
     * isScanning is set when a scan starts and cleared when one is stopped, and it gates the
     * bind-check reply. isConnected follows the connected and sync-finish events and tells onStop
     * whether to disconnect. isPairFinish, set on model name, makes onStop keep the pairing view.
     * isSyncFinish decides whether a later disconnect counts as a failure. isFromMeterPair stays
     * true and is only forwarded to the main screen.
     */
    private boolean isOpenBle, isOpenGps, isScanning, isSyncFinish, isConnected, isPairFinish, isFromMeterPair, isJustLogin;
    /**
     * isShowMoveFailDialog comes from the launch intent; isShowBattery holds the presenter's
     * answer after saving error codes and voltage, and is forwarded to the main screen.
     */
    private boolean isShowMoveFailDialog, isShowBattery;
    private TextView textTitle, textSubTitle, textDescription, textPressMainKey, textFooter, textNoBlueTooth, mTVPercentage;
    private TextView mTVMeterPairNotFindMeterText;
    private ImageView imgMeterPairRadar, imgMeterPairRadarMeter, imgMeterPairStatusFace, imgMeterPairBLEMeter;
    private Button btnSearch, btnTryAgain;
    private Group groupSearch, groupPair, groupUpdating, groupNotFindMeter;
    private ConstraintLayout constraintRootView;
    private ProgressWheel mUpdateWheel;
    /**
     * Stays null until the first pair-finish event, which is why the disconnect paths and onStop
     * check it before dismissing.
     */
    private PairedSuccessfullyDialog mPairFinishDialog;
    /**
     * Device name taken from the error-code and battery broadcast and forwarded to the main
     * screen; it stays empty if that broadcast never arrives.
     */
    private String meterSn = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: ");
        setContentView(R.layout.activity_meter_pair);
        CrashlyticsPackage.INSTANCE.setCurrentScreen(this, TAG);
        // Runs after setContentView because initView looks up views by id, and before onStart
        // because onStart registers the receivers that init creates.
        init();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart: ");
        // Registered as not exported, so other apps cannot send these custom actions here; system
        // broadcasts such as Bluetooth and location changes are still delivered.
        registerReceiver(mBleReceiver, getBleIntentFilter(), RECEIVER_NOT_EXPORTED);
        registerReceiver(mApiReceiver, getApiIntentFilter(), RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: ");
        Logger.appendLog(LoggerType.Debug, "MeterPairDeviceDialogShow", "=========== onPause ===========");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop: ");
        Logger.appendLog(LoggerType.Debug, "MeterPairDeviceDialogShow", "=========== onStop ===========");

        // Pairs with the registration in onStart; broadcasts sent while the screen is stopped are
        // not queued.
        unregisterReceiver(mBleReceiver);
        unregisterReceiver(mApiReceiver);

        // A running scan is stopped when the screen is hidden. If the meter has already reported
        // its model name, only the search group is hidden; otherwise the whole screen goes back to
        // its starting state.
        if (isScanning) {
            isScanning = false;
            mPresenter.stopScan();
            if (isPairFinish) {
                groupSearch.setVisibility(View.INVISIBLE);
            } else {
                showInitView();
            }
        }
        // An open connection is dropped and the bond of bluetoothDevice is checked. That field is
        // set only by the bind-check success broadcast. The paired dialog is closed so the user
        // returns to the starting view.
        if (isConnected) {
            isConnected = false;
            mPresenter.disconnect();
            mPresenter.checkDeviceBonded(bluetoothDevice);
            if (mPairFinishDialog != null) {
                mPairFinishDialog.dismiss();
            }
            showInitView();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: ");
    }

    private void init() {
        // The presenter is built with this activity and the application's shared database manager,
        // the same one kept in databaseManager below.
        mPresenter = new MeterPairPresenter(this, this, GP920Application.getDatabaseManager());
        isOpenBle = false;
        isOpenGps = false;
        isSyncFinish = false;
        isScanning = false;
        isConnected = false;
        isPairFinish = false;
        isFromMeterPair = true;
        databaseManager = GP920Application.getDatabaseManager();
        // Both extras default to false. justLogin hides the no-Bluetooth entrance and is passed
        // back to the main screen; showMoveFailDialog opens the move-failure dialog once the views
        // exist.
        isJustLogin = getIntent().getBooleanExtra("justLogin", false);
        isShowMoveFailDialog = getIntent().getBooleanExtra("showMoveFailDialog", false);
        initView();
        initReceiver();
    }

    private void initView() {
        constraintRootView = findViewById(R.id.cl_MeterPair_RootView);
        textTitle = findViewById(R.id.tv_MeterPair_Title);
        textSubTitle = findViewById(R.id.tv_MeterPair_SubTitle);
        textDescription = findViewById(R.id.tv_MeterPair_Description);
        textPressMainKey = findViewById(R.id.tv_MeterPair_PressMainKey);
        textFooter = findViewById(R.id.tv_MeterPair_Footer);
        // The footer's label doubles as its state: onClick compares the shown text with the
        // not_now and pair_later strings to choose an action. It is underlined through an HTML <u>
        // tag.
        textFooter.setText(HtmlCompat.fromHtml("<u>" + getString(R.string.not_now) + "</u>", HtmlCompat.FROM_HTML_MODE_LEGACY));
        textFooter.setOnClickListener(this);
        mTVMeterPairNotFindMeterText = findViewById(R.id.tv_MeterPair_NotFindMeterText);
        mTVMeterPairNotFindMeterText.setText(HtmlCompat.fromHtml("<u>" + getString(R.string.pair_later) + "</u>", HtmlCompat.FROM_HTML_MODE_LEGACY));
        mTVMeterPairNotFindMeterText.setOnClickListener(this);
        mTVPercentage = findViewById(R.id.tv_MeterPair_Percentage);
        imgMeterPairRadar = findViewById(R.id.img_MeterPair_Radar);
        imgMeterPairRadarMeter = findViewById(R.id.img_MeterPair_Radar_Meter);
        imgMeterPairStatusFace = findViewById(R.id.img_MeterPair_StatusFace);
        imgMeterPairBLEMeter = findViewById(R.id.img_MeterPair_Pair_Meter);
        btnSearch = findViewById(R.id.btn_MeterPair_Search);
        btnSearch.setOnClickListener(this);
        btnTryAgain = findViewById(R.id.btn_MeterPair_TryAgain);
        btnTryAgain.setOnClickListener(this);
        groupPair = findViewById(R.id.group_MeterPair_Pair);
        groupSearch = findViewById(R.id.group_MeterPair_Search);
        groupUpdating = findViewById(R.id.group_Meterpair_Updating);
        groupNotFindMeter = findViewById(R.id.group_MeterPair_NotFindMeter);
        mUpdateWheel = findViewById(R.id.pw_MeterPair_Updating);
        textNoBlueTooth = findViewById(R.id.textMeterPairNoBlueTooth);
        textNoBlueTooth.setText(HtmlCompat.fromHtml("<u>" + getString(R.string.not_bluetooth_entrance_text) + "</u>", HtmlCompat.FROM_HTML_MODE_LEGACY));
        textNoBlueTooth.setOnClickListener(this);
        // The no-Bluetooth entrance is shown only under the rules in
        // setRegisterWarrantyNoBluetoothEntrance; it starts hidden or visible as the layout sets
        // it.
        setRegisterWarrantyNoBluetoothEntrance();
        // This sits at the end of initView because the dialog needs the activity's views and
        // resources ready.
        if (isShowMoveFailDialog) {
            showMoveFailDialog();
        }
    }

    private void initReceiver() {
        // Handles radio state changes and pairing progress: both Android system broadcasts and the
        // app's own BLE actions listed in getBleIntentFilter.
        mBleReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // A null or empty action is ignored, so the switch never sees null, which would
                // throw on a String switch.
                if (action != null && !action.isEmpty()) {
                    switch (action) {
                        case LocationManager.PROVIDERS_CHANGED_ACTION:
                            // Turning location on or off only asks the presenter to check again;
                            // the new value reaches isOpenGps through onCheckGps.
                            mPresenter.checkGPS();
                            onAppendBleLog("Ble Receiver -> PROVIDERS_CHANGED_ACTION");
                            break;
                        case BluetoothAdapter.ACTION_STATE_CHANGED: {
                            // A missing extra gives -1, and every state other than STATE_ON,
                            // including turning on or turning off, counts as closed.
                            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                            boolean isBleOpen = state == BluetoothAdapter.STATE_ON;
                            isOpenBle = isBleOpen;
                            onAppendBleLog("Ble Receiver -> ACTION_STATE_CHANGED isOpenBle " + isOpenBle);
                            break;
                        }
                        case "com.belmerix.gp920.meter_pair_activity_init":
                            showInitView();
                            break;
                        // The device list dialog sends this when the user picks try again, so
                        // rescanning matches the TryAgain button without the analytics event.
                        case "com.belmerix.gp920.meter_pair_activity_search_again":
                            isScanning = true;
                            mPresenter.startScan();
                            showScanAnimation();
                            onAppendBleLog("Ble Receiver -> ACTION_METER_PAIR_ACTIVITY_SEARCH_AGAIN");
                            break;
                        case "com.belmerix.android.ble.connected":
                            isConnected = true;
                            break;
                        case "com.belmerix.android.ble.ble_bonding": {
                            // The bonding broadcast must carry the device extra; its name picks
                            // the instruction image in onBonding.
                            BluetoothDevice device = intent.getParcelableExtra("bluetooth_device");
                            onBonding(device.getName());
                            onAppendBleLog("Ble Receiver -> BLE_BONDING deviceName " + device);
                            break;
                        }
                        case "com.belmerix.android.ble.ble_pair_finish":
                            onPairFinish();
                            onAppendBleLog("Ble Receiver -> BLE_PAIR_FINISH ");
                            break;
                        case "com.belmerix.android.ble.get_model_name": {
                            String modelName = intent.getStringExtra("model_name");
                            mPresenter.setMeterModelName(modelName);
                            // The model name marks pairing as done and switches the screen to the
                            // syncing view.
                            onGetModelName();
                            onAppendBleLog("Ble Receiver -> GET_MODEL_NAME modelName " + modelName);
                            break;
                        }
                        case "com.belmerix.android.ble.get_error_code": {
                            int errorCode = intent.getIntExtra("error_code", 0);
                            boolean isWriteUidFailed = intent.getBooleanExtra("write_uid_failed", false);
                            // Only error code 133 opens the error dialog, and only when the UID
                            // write did not fail; a UID write failure is handled by the
                            // disconnected branch with its own dialog.
                            if (errorCode == 133 && !isWriteUidFailed) {
                                showBleErrorDialog();
                            }
                            onAppendBleLog("Ble Receiver -> GET_ERROR_CODE errorCode " + errorCode);
                            break;
                        }
                        case "com.belmerix.android.ble.get_brand_name": {
                            String brandName = intent.getStringExtra("brand_name");
                            mPresenter.setMeterBrandName(brandName);
                            onAppendBleLog("Ble Receiver -> GET_BRAND_NAME brandName " + brandName);
                            break;
                        }
                        case "com.belmerix.android.ble.get_firmware_version": {
                            String firmwareVersion = intent.getStringExtra("firmware_version");
                            mPresenter.setMeterFirmwareVersion(firmwareVersion);
                            onAppendBleLog("Ble Receiver -> GET_FIRMWARE_VERSION firmwareVersion " + firmwareVersion);
                            break;
                        }
                        case "com.belmerix.android.ble.meter_sync_finish":
                            // isSyncFinish is set before the save so that the disconnect that may
                            // follow is not treated as a pairing failure. The repair-mode flag
                            // defaults to false. The save result returns through
                            // onMeterInsertSuccessful or onMeterInsertFailed.
                            isConnected = false;
                            isSyncFinish = true;
                            boolean repairMode = intent.getBooleanExtra("bluetooth_open_repair_mode", false);
                            mPresenter.saveMeterToDB(repairMode);
                            onAppendBleLog("Ble Receiver -> METER_SYNC_FINISH Save in DB ");
                            break;
                        case "com.belmerix.android.ble.get_ten_error_code_and_battery_voltage":
                            // Battery voltage defaults to 0 when the extra is missing. The device
                            // extra must be present because its name becomes meterSn and is also
                            // passed to the presenter.
                            ArrayList meterErrorRecordList = intent.getParcelableArrayListExtra("ten_error_code");
                            float batteryVoltage = intent.getFloatExtra("battery_voltage", 0);
                            BluetoothDevice device = intent.getParcelableExtra("bluetooth_device");
                            meterSn = device.getName();
                            // The presenter stores the error records and voltage and returns
                            // whether the main screen should show a battery notice.
                            isShowBattery = mPresenter.saveTenErrorAndBatterVoltage(meterErrorRecordList, batteryVoltage, new MeterBatteryDAO(context), databaseManager.provideErrorRecordDataSource(), device.getName());
                            onAppendBleLog("Ble Receiver -> GET_TEN_ERROR_CODE_AND_BATTERY_VOLTAGE Save in DB ");
                            break;
                        case "com.belmerix.android.ble.disconnected":
                            boolean hasError = intent.getBooleanExtra("has_error_in_pair", false);
                            BluetoothDevice deviceDisconnected = intent.getParcelableExtra("bluetooth_device");
                            boolean isWriteUidFailed = intent.getBooleanExtra("write_uid_failed", false);
                            // The paired dialog is closed on every disconnect, whatever the cause.
                            if (mPairFinishDialog != null)
                                mPairFinishDialog.dismiss();
                            // A failed UID write shows the not-owner dialog and resets the screen.
                            // The generic disconnect dialog and the log upload are skipped in this
                            // case.
                            if (isWriteUidFailed) {
                                showMeterWriteErrorDialog();
                                showInitView();
                                onAppendBleLog("Ble Receiver -> DISCONNECTED isWriteUuidFailed ");
                            } else {
                                if (hasError) {
                                    // A pair error uploads the app log in the background with a
                                    // fixed message and this class's tag.
                                    new UploadLogToSlack(context, "\u85cd\u7259\u914d\u5c0d\u7570\u5e38, Class Tag " + TAG, false).start();
                                }
                                // The error dialog appears when there was an error, or when the
                                // link dropped before sync finished. A clean disconnect after sync
                                // leaves the screen alone, so the update progress keeps running.
                                if (hasError || !isSyncFinish) {
                                    mPresenter.checkDeviceBonded(deviceDisconnected);
                                    showBluetoothDisconnectedDialog();
                                    showInitView();
                                }
                            }
                            onAppendBleLog("Ble Receiver -> DISCONNECTED hasError " + hasError);
                            break;
                        default:
                            break;
                    }
                }
            }
        };
        // Handles the server's answers to the bind check and the serial upload, as listed in
        // getApiIntentFilter.
        mApiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null && !action.isEmpty()) {
                    switch (action) {
                        case "com.belmerix.gp920.meter_check_denied":
                            showInitView();
                            break;
                        case "com.belmerix.gp920.meter_check_success":
                            // A bind-check success that arrives after scanning was stopped, for
                            // example by onStop or by the footer, is dropped. This return leaves
                            // onReceive and no connection is made.
                            if (!isScanning) {
                                return;
                            }
                            CrashlyticsPackage.INSTANCE.logEvent(context, "meter_syncing", null);
                            bluetoothDevice = intent.getParcelableExtra("device");
                            // The device uid defaults to 0 when missing; both the device and the
                            // uid are handed to the presenter to connect.
                            int meterUid = intent.getIntExtra("deviceUid", 0);
                            mPresenter.connect(bluetoothDevice, meterUid);
                            break;
                        case "com.belmerix.gp920.meter_check_ban":
                            goToChinaCustomerServer();
                            break;
                        case "com.belmerix.gp920.upload_meter_sn_tied_by_others":
                            boolean enableMove = intent.getBooleanExtra("enableMove", false);
                            // Moving the meter from its current owner is offered only when the
                            // server allows it and the region is Taiwan; otherwise a toast reports
                            // that another account holds it. In either case the screen resets.
                            if (enableMove && CountryConfig.getInstance().isTaiwan()) {
                                String account = intent.getStringExtra("account");
                                String device = intent.getStringExtra("device");
                                showMoveAccountDialog(account, device);
                            } else {
                                Toast.makeText(context, getString(R.string.meter_by_others_tied_order), Toast.LENGTH_SHORT).show();
                            }
                            showInitView();
                            break;
                        case "com.belmerix.gp920.upload_meter_sn_success":
                            // A successful serial upload is followed by a warranty query.
                            mPresenter.queryMeterWarranty();
                            break;
                        default:
                            break;
                    }
                }
            }
        };
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions turns the raw result into the onPermissionsGranted or
        // onPermissionsDenied callback below.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Nothing continues on its own after a grant; the user taps search again, and the next
     * permission or state check runs then.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Once a permission is permanently denied, the system dialog can no longer appear, so the
        // user is sent to the app settings screen instead. Any other denial only shows an
        // explanation.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this)
                    .setTitle(R.string.setting)
                    .setRationale(R.string.bluetooth_with_locate_premission)
                    .build()
                    .show();
        } else {
            showPermissionDialog();
        }
    }

    private String[] permsLocation = {Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * BLUETOOTH_SCAN and BLUETOOTH_CONNECT exist only from Android 12, which is why onClick
     * requests them only on that level and above.
     */
    private String[] permsBlueTooth = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_MeterPair_Search:
                // A scan left running from an earlier tap is stopped before the checks. isScanning
                // is not cleared here; startScan sets it again.
                if (isScanning) {
                    mPresenter.stopScan();
                }

                // Bluetooth permissions are requested first and location second. Each request
                // returns early, so one tap asks for at most one group.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !EasyPermissions.hasPermissions(this, permsBlueTooth)) {
                    requestPermission(permsBlueTooth, PERMISSION_CODE_BLUETOOTH);
                    return;
                }
                if (!EasyPermissions.hasPermissions(this, permsLocation)) {
                    requestPermission(permsLocation, PERMISSION_CODE_LOCATION);
                    return;
                }

                getDevice();
                break;
            case R.id.btn_MeterPair_TryAgain:
                showInitView();
                CrashlyticsPackage.INSTANCE.logEvent(this, "searching_meter_retry", null);
                isScanning = true;
                mPresenter.startScan();
                showScanAnimation();
                break;
            case R.id.tv_MeterPair_Footer:
                // The footer's shown label picks the action. With not_now, the screen returns to
                // main. With pair_later, scanning stops, the BLE layer is told by broadcast to
                // disconnect, and the screen resets.
                String btnText = ((TextView) v).getText().toString();
                if (btnText.equals(getString(R.string.not_now))) {
                    backToMainActivity();
                    break;
                }
                if (btnText.equals(getString(R.string.pair_later)) || btnText.equals(getString(R.string.not_now))) {
                    isScanning = false;
                    mPresenter.stopScan();
                    sendBroadcast(new Intent("com.belmerix.android.ble.disconnect"));
                    showInitView();
                }
                break;
            case R.id.tv_MeterPair_NotFindMeterText:
                showInitView();
                break;
            case R.id.textMeterPairNoBlueTooth:
                // Opens the registration flow for meters without Bluetooth and closes this screen,
                // so back does not return here.
                RegisterNotBluetoothMeterActivity.Companion.intent(this);
                finish();
                break;
            default:
                break;
        }
    }

    private void requestPermission(String[] perms, int code) {
        EasyPermissions.requestPermissions(this, getString(R.string.bluetooth_with_locate_premission), code, perms);
    }

    /**
     * The checks run first because the flags tested below are the ones onCheckBle and onCheckGps
     * set. Location is prompted before Bluetooth, and scanning starts only when both are on.
     */
    private void getDevice() {
        mPresenter.checkBle();
        mPresenter.checkGPS();
        if (!isOpenGps) {
            showGpsDialog();
        } else if (!isOpenBle) {
            showBleDialog();
        } else {
            startScan();
        }
    }

    private void startScan() {
        CrashlyticsPackage.INSTANCE.logEvent(this, "searching_meter", null);
        isScanning = true;
        mPresenter.startScan();
        showScanAnimation();
    }

    /**
     * CLEAR_TOP together with NEW_TASK reuses an existing main screen and removes activities above
     * it. The extras carry login state, pairing origin, the battery notice and the meter name.
     * Launches from settings also open the About Me tab.
     */
    private void backToMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("justLogin", isJustLogin);
        intent.putExtra("fromMeterPair", isFromMeterPair);
        intent.putExtra("showBattery", isShowBattery);
        intent.putExtra("meterSn", meterSn);
        if (getIntent().getBooleanExtra("sendFromSetting", false)) {
            intent.putExtra("TAB_TYPE", TabType.ABOUT_ME);
        }
        startActivity(intent);
        overridePendingTransition(R.anim.anim_push_right_out, R.anim.anim_push_right_in);
        finish();
    }

    private void showBleDialog() {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The system asks the user to turn Bluetooth on. The new state reaches isOpenBle through
        // the ACTION_STATE_CHANGED branch of the BLE receiver.
        startActivityForResult(intent, 11);
    }

    private void showGpsDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.bluetooth_with_locate_premission)
                .setPositiveButton(R.string.setting, (dialogInterface, i) -> {
                    // The location settings screen opens; when the user returns, a provider change
                    // makes the BLE receiver check GPS again.
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Only explains why permissions are needed; OK does nothing, and the next search tap asks
     * again.
     */
    private void showPermissionDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.bluetooth_with_locate_premission)
                .setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                })
                .show();
    }

    private void showScanAnimation() {
        textTitle.setText(R.string.searching_for_meter);
        textSubTitle.setText(R.string.keep_the_meter_close_to_your_phone);
        textFooter.setText(HtmlCompat.fromHtml("<u>" + getString(R.string.not_now) + "</u>", HtmlCompat.FROM_HTML_MODE_LEGACY));
        groupSearch.setVisibility(View.INVISIBLE);
        imgMeterPairRadarMeter.setVisibility(View.VISIBLE);
        hideRegisterNoBluetooth();
        imgMeterPairRadar.setVisibility(View.VISIBLE);
        // The radar turns around its own centre from 0 to 360 degrees at a constant speed, 1300 ms
        // per turn, without end. It is stopped by clearAnimation in showInitView, onBonding,
        // onSyncFinish or showNotFindMeterView.
        RotateAnimation rotateAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setDuration(1300);
        imgMeterPairRadar.startAnimation(rotateAnimation);
    }

    @Override
    public void onCheckBle(boolean isOpenBle) {
        this.isOpenBle = isOpenBle;
    }

    @Override
    public void onCheckGps(boolean isOpenGps) {
        this.isOpenGps = isOpenGps;
    }

    @Override
    public void onScanFinish(ArrayList<BluetoothDevice> bluetoothDeviceList) {
        if (bluetoothDeviceList.size() == 0) {
            CrashlyticsPackage.INSTANCE.logEvent(this, "not_found_meter", null);
            showNotFindMeterView();
        } else {
            CrashlyticsPackage.INSTANCE.logEvent(this, "found_meter", null);
            MeterDeviceListDialog dialog = new MeterDeviceListDialog(bluetoothDeviceList, this);
            dialog.setOnSuccess(device -> { NetworkController.getInstance().meterBindCheck(device); return null; });
            dialog.setTryAgain(() -> { sendBroadcast(new Intent("com.belmerix.gp920.meter_pair_activity_search_again")); return null; });
            dialog.setBtnCancel(() -> { showInitView(); return null; });
            dialog.setMeterSnWrong(() -> { onMeterPairMessage(R.string.meter_sn_wrong); return null; });
            dialog.setNetWrong(() -> { onMeterPairMessage(R.string.please_check_net_or_wait_later_try); return null; });
            dialog.setBanMeterSn(() -> { goToChinaCustomerServer(); return null; });
            dialog.show(getSupportFragmentManager(), "MeterDeviceListDialog");
        }
    }

    @Override
    public void onMeterInsertSuccessful() {
        // The stored meter is registered to the account on the server; its answer comes to the API receiver.
        mPresenter.uploadMeter();
        // The progress view starts right after the upload request, without waiting for the server
        // reply.
        onSyncFinish();
    }

    @Override
    public void onMeterInsertFailed() {
        onMeterPairMessage(R.string.pair_fail);
    }

    /**
     * Shows a short toast and then resets the screen; it is used for pair failures and for errors
     * reported by the device list dialog.
     */
    private void onMeterPairMessage(int message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        showInitView();
    }

    private void onBonding(String deviceName) {
        textTitle.setText(R.string.found_meter);
        // The subtitle is the link_to text followed by a space and the device name.
        textSubTitle.setText(String.format(getString(R.string.link_to) + " %s", deviceName));
        String lastFourWord = getString(R.string.when_the_meter_shows_ble);
        Spannable span = new SpannableString(lastFourWord);
        // Colours the three characters just before the last one. For a 20-character string,
        // indices 16 to 18 are coloured and index 19 is not. The string must have at least four
        // characters or setSpan throws.
        span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.enterprise_springgreen)), lastFourWord.length() - 4, lastFourWord.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textDescription.setText(span);
        imgMeterPairRadar.clearAnimation();
        imgMeterPairRadar.setVisibility(View.INVISIBLE);
        imgMeterPairRadarMeter.setVisibility(View.INVISIBLE);
        // The checks run in order and the first substring match wins. A name containing both 722
        // and G gets the gm722 image and the instruction text replaces the coloured span. A name
        // with 722 but no G falls through to the 772 image. A name matching none gets the 333
        // image.
        if (deviceName.contains("782")) {
            imgMeterPairBLEMeter.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_meter_782_press));
        } else if (deviceName.contains("572") || deviceName.contains("772") || deviceName.contains("712") || deviceName.contains("702")) {
            imgMeterPairBLEMeter.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_meter_772_press));
        } else if (deviceName.contains("722") && deviceName.contains("G")) {
            imgMeterPairBLEMeter.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_meter_gm722_press));
            textDescription.setText(R.string.please_follow_this_instructions);
            textPressMainKey.setText("");
        } else if (deviceName.contains("722")) {
            imgMeterPairBLEMeter.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_meter_772_press));
        } else {
            imgMeterPairBLEMeter.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_meter_333_press));
        }
        groupPair.setVisibility(View.VISIBLE);
    }

    private void onPairFinish() {
        // The footer is disabled and hidden from the paired dialog onwards; showInitView enables
        // it and shows it again.
        textFooter.setEnabled(false);
        textFooter.setVisibility(View.INVISIBLE);
        mPairFinishDialog = new PairedSuccessfullyDialog(this);
        // The dialog cannot be dismissed by the user. It closes when the model name arrives, on a
        // disconnect, or in onStop.
        mPairFinishDialog.setCancelable(false);
        if (mPairFinishDialog.getWindow() != null)
            mPairFinishDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = mPairFinishDialog.getWindow().getAttributes();
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        params.y = 380;
        mPairFinishDialog.show();
    }

    private void onGetModelName() {
        // isPairFinish makes onStop hide only the search group rather than reset the screen. The
        // radar image is swapped for the syncing icon, and the same spin as the scan is restarted
        // on it.
        isPairFinish = true;
        mPairFinishDialog.dismiss();
        textTitle.setText(getString(R.string.meter_is_syncing));
        textSubTitle.setText(getString(R.string.keep_the_meter_close_to_your_phone));
        groupPair.setVisibility(View.INVISIBLE);
        imgMeterPairRadarMeter.setVisibility(View.VISIBLE);
        imgMeterPairRadar.setVisibility(View.VISIBLE);
        imgMeterPairRadar.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_syncing));
        RotateAnimation rotateAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setDuration(1300);
        imgMeterPairRadar.startAnimation(rotateAnimation);
    }

    private void onSyncFinish() {
        CrashlyticsPackage.INSTANCE.logEvent(this, "meter_sync_finish", null);
        imgMeterPairRadar.clearAnimation();
        imgMeterPairRadar.setVisibility(View.INVISIBLE);
        groupUpdating.setVisibility(View.VISIBLE);
        textTitle.setText(getString(R.string.updating_your_meter));
        // The wheel has a rim and bar width of 7 and a radius of 200, with transparent contour and
        // text. It starts at 0 and is then advanced by startUpdating.
        mUpdateWheel.setRimWidth(7);
        mUpdateWheel.setRimColor(ContextCompat.getColor(this, R.color.enterprise_lightgray));
        mUpdateWheel.setBarWidth(7);
        mUpdateWheel.setBarColor(ContextCompat.getColor(this, R.color.enterprise_lightcyan));
        mUpdateWheel.setCircleRadius(200);
        mUpdateWheel.setContourColor(ContextCompat.getColor(this, R.color.transparency_100));
        mUpdateWheel.setTextColor(ContextCompat.getColor(this, R.color.transparency_100));
        mUpdateWheel.setProgress(0);
        startUpdating();
    }

    private void setRegisterWarrantyNoBluetoothEntrance() {
        // The entrance becomes visible only for users who did not just log in and only in the
        // Taiwan region. This method never hides it; hideRegisterNoBluetooth does that when a scan
        // starts.
        if (!isJustLogin && CountryConfig.getInstance().isTaiwan()) {
            textNoBlueTooth.setVisibility(View.VISIBLE);
        }
    }

    private void hideRegisterNoBluetooth() {
        textNoBlueTooth.setVisibility(View.GONE);
    }

    private void goToChinaCustomerServer() {
        // Opens customer service with the account from the stored profile.
        CustomerServiceActivity.Companion.intent(this, Profile.getInstance(this).getAccount());
    }

    private void showBluetoothDisconnectedDialog() {
        SubTitleDialog.Builder builder = new SubTitleDialog.Builder(this, R.style.CareBaseDialogStyle);
        // The title fills the string's placeholder with the literal text [1].
        builder.setTitle(String.format(getString(R.string.meter_connect_fail_with_num), "[1]"));
        builder.setMessage(R.string.can_not_binding, Gravity.CENTER);
        builder.setNegativeButton(R.string.connect_customer_server, (dialog, which) -> {
            JuBaoActivity.intent(this);
            return null;
        });
        builder.setPositiveButton(R.string.dialog_back_choose, null);
        builder.show();
    }

    private void showBleErrorDialog() {
        BleErrorDialog bleDialog = new BleErrorDialog(this, getString(R.string.ble_error_133_content));
        // Closing either error dialog resets the screen to its starting state.
        bleDialog.setOnDismissListener(dialogInterface -> showInitView());
        bleDialog.show();
    }

    private void showMeterWriteErrorDialog() {
        BleErrorDialog bleDialog = new BleErrorDialog(this, getString(R.string.not_meter_owner));
        bleDialog.setOnDismissListener(dialogInterface -> showInitView());
        bleDialog.show();
    }

    private void showMoveAccountDialog(String account, String device) {
        // The fields are kept so that onCheckAccountClean can still reach them after the
        // presenter's asynchronous check.
        this.account = account;
        this.device = device;
        String tell = new PhoneHelper(this).formatMaskPhoneNumber(account, true);
        String profileTell = new PhoneHelper(this).formatMaskPhoneNumber(Profile.getInstance(this).getAccount(), false);
        new AlertDialog.Builder(this)
                .setTitle(R.string.move_account)
                .setMessage(String.format(getString(R.string.need_check_meter_yourself), tell, profileTell))
                .setNegativeButton(R.string.dialog_back_choose, null)
                .setPositiveButton(R.string.next, (dialog, which) -> {
                    // Next asks the presenter to check the local meter, glucose and connection
                    // data. The result comes back through onCheckAccountClean or
                    // showAccountNotCleanDialog.
                    mPresenter.checkAccountClean(new MeterDAO(MeterPairActivity.this), new GlucoseRecordDAO(MeterPairActivity.this), ConnectionsDAO.getInstance(MeterPairActivity.this));
                })
                .create().show();
    }

    @Override
    public void onCheckAccountClean() {
        // Opens phone-number verification with the account and device saved by
        // showMoveAccountDialog.
        VerifyOriginalPhoneNumberActivity.Companion.intent(this, account, device);
    }

    @Override
    public void showAccountNotCleanDialog() {
        String profileTell = new PhoneHelper(this).formatMaskPhoneNumber(Profile.getInstance(this).getAccount(), false);
        new AlertDialog.Builder(this)
                .setTitle(R.string.account_info_move_mistake)
                .setMessage(String.format(getString(R.string.account_has_meter_info), profileTell))
                .setNegativeButton(R.string.connect_customer_server, (dialog, which) -> {
                    JuBaoActivity.intent(this);
                })
                .setPositiveButton(R.string.dialog_back_choose, null)
                .show();
    }

    private void showMoveFailDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.move_account_fail)
                .setMessage(getString(R.string.please_check_net_or_wait_later_try))
                .setNegativeButton(R.string.connect_customer_server, (dialog, which) -> {
                    // In the Taiwan region the user is sent to JuBaoActivity; elsewhere the
                    // support web page from the country configuration opens with the service
                    // title.
                    if (CountryConfig.getInstance().isTaiwan()) {
                        JuBaoActivity.intent(this);
                    } else {
                        Intent webViewIntent = new Intent(this, SupportWebViewActivity.class);
                        webViewIntent.putExtra("WEB_URL", CountryConfig.getInstance().getSupportURL());
                        webViewIntent.putExtra("WEB_TITLE", getString(R.string.service));
                        startActivity(webViewIntent);
                    }
                })
                .setPositiveButton(HtmlCompat.fromHtml("<b>" + getString(R.string.try_later) + "</b>", HtmlCompat.FROM_HTML_MODE_LEGACY), null)
                .create().show();
    }

    private void startUpdating() {
        CrashlyticsPackage.INSTANCE.logEvent(this, "meter_update", null);
        // Runs 1500 ms with a tick every 10 ms. The percentage is the elapsed share, truncated:
        // with 900 ms left, 600 ms have passed, giving 40 % and a wheel of 360 × 40 / 100 = 144
        // degrees.
        new CountDownTimer(1500, 10) {
            @Override
            public void onTick(long millisUntilFinished) {
                long millisIncrease = (1500 - millisUntilFinished);
                int percentage = (int) ((millisIncrease / 1500.0f) * 100.0f);
                // When the language is Egypt, formatting uses the English locale, so the digits
                // follow English rather than the device's default locale.
                if (InputHelper.isLanguageIsEgypt()) {
                    mTVPercentage.setText(String.format(Locale.ENGLISH, "%d %%", percentage));
                } else {
                    mTVPercentage.setText(String.format(Locale.getDefault(), "%d %%", percentage));
                }
                mUpdateWheel.setProgress(360 * percentage / 100);
            }

            @Override
            public void onFinish() {
                // Ticks may stop short of 100, so the finish forces 100 % and a full 360-degree
                // wheel before the ready view.
                if (InputHelper.isLanguageIsEgypt()) {
                    mTVPercentage.setText(String.format(Locale.ENGLISH, "%d %%", 100));
                } else {
                    mTVPercentage.setText(String.format(Locale.getDefault(), "%d %%", 100));
                }
                mUpdateWheel.setProgress(360);
                showMeterReadyView();
            }
        }.start();
    }

    private void showMeterReadyView() {
        CrashlyticsPackage.INSTANCE.logEvent(this, "meter_ready", null);
        groupUpdating.setVisibility(View.INVISIBLE);
        imgMeterPairRadarMeter.setVisibility(View.INVISIBLE);
        // The cast needs the root background to be a TransitionDrawable, as showInitView sets it.
        // The 500 ms transition then fades to its second layer.
        TransitionDrawable drawable = (TransitionDrawable) constraintRootView.getBackground();
        drawable.startTransition(500);
        textTitle.setText(getString(R.string.meter_is_ready));
        textSubTitle.setText(getString(R.string.care_is_guarding_you));
        imgMeterPairStatusFace.setVisibility(View.VISIBLE);
        imgMeterPairStatusFace.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_happy));
        // Records in the configuration store that the first meter pairing has completed.
        SQLiteDatabaseManager.getInstance().provideConfigurationService().setConfig(getString(R.string.config_section_meter_pair), getString(R.string.config_section_meter_pair_first_pair), "true");

        // The ready view stays for 2500 ms; then the presenter compares meters and the screen
        // returns to main.
        new Handler().postDelayed(() -> {
            mPresenter.compareMeter();
            backToMainActivity();
        }, 2500);
    }

    private void showInitView() {
        // A fresh drawable is set each time, so any earlier transition starts again from its first
        // layer. The method can run any number of times and is the common reset used by every
        // error and cancel path.
        constraintRootView.setBackground(ContextCompat.getDrawable(this, R.drawable.transition_meter_pair_background));
        groupSearch.setVisibility(View.VISIBLE);
        textFooter.setVisibility(View.VISIBLE);
        groupPair.setVisibility(View.INVISIBLE);
        groupUpdating.setVisibility(View.INVISIBLE);
        groupNotFindMeter.setVisibility(View.INVISIBLE);
        imgMeterPairRadar.clearAnimation();
        imgMeterPairRadar.setVisibility(View.INVISIBLE);
        imgMeterPairRadarMeter.setVisibility(View.INVISIBLE);
        imgMeterPairStatusFace.setVisibility(View.INVISIBLE);
        textTitle.setText(R.string.have_a_bluetooth_meter);
        textSubTitle.setText("");
        textFooter.setEnabled(true);
        textFooter.setText(HtmlCompat.fromHtml("<u>" + getString(R.string.not_now) + "</u>", HtmlCompat.FROM_HTML_MODE_LEGACY));
        setRegisterWarrantyNoBluetoothEntrance();
    }

    /**
     * These 14 actions must match the cases in mBleReceiver; a case whose action is missing here
     * is never reached.
     */
    private IntentFilter getBleIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction("com.belmerix.gp920.meter_pair_activity_init");
        intentFilter.addAction("com.belmerix.gp920.meter_pair_activity_search_again");
        intentFilter.addAction("com.belmerix.android.ble.connected");
        intentFilter.addAction("com.belmerix.android.ble.ble_bonding");
        intentFilter.addAction("com.belmerix.android.ble.ble_pair_finish");
        intentFilter.addAction("com.belmerix.android.ble.get_brand_name");
        intentFilter.addAction("com.belmerix.android.ble.get_model_name");
        intentFilter.addAction("com.belmerix.android.ble.get_firmware_version");
        intentFilter.addAction("com.belmerix.android.ble.meter_sync_finish");
        intentFilter.addAction("com.belmerix.android.ble.get_ten_error_code_and_battery_voltage");
        intentFilter.addAction("com.belmerix.android.ble.get_error_code");
        intentFilter.addAction("com.belmerix.android.ble.disconnected");
        return intentFilter;
    }

    /**
     * These five actions match the cases in mApiReceiver.
     */
    private IntentFilter getApiIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.belmerix.gp920.meter_check_success");
        intentFilter.addAction("com.belmerix.gp920.meter_check_denied");
        intentFilter.addAction("com.belmerix.gp920.meter_check_ban");
        intentFilter.addAction("com.belmerix.gp920.upload_meter_sn_tied_by_others");
        intentFilter.addAction("com.belmerix.gp920.upload_meter_sn_success");
        return intentFilter;
    }

    private void showNotFindMeterView() {
        // Replaces the transition background with a plain colour; showInitView puts the transition
        // drawable back.
        constraintRootView.setBackgroundColor(ContextCompat.getColor(this, R.color.enterprise_lightblack));
        textTitle.setText(R.string.can_not_find_bluetooth_meter);
        textSubTitle.setText("");
        textFooter.setVisibility(View.INVISIBLE);
        imgMeterPairRadar.clearAnimation();
        imgMeterPairRadar.setVisibility(View.INVISIBLE);
        imgMeterPairRadarMeter.setVisibility(View.INVISIBLE);
        imgMeterPairStatusFace.setVisibility(View.VISIBLE);
        imgMeterPairStatusFace.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_unhappy));
        groupNotFindMeter.setVisibility(View.VISIBLE);
    }

    private void onAppendBleLog(String log) {
        // Every log line goes through the presenter rather than being written here.
        mPresenter.onAppendBleLogInMain(log);
    }

    @Override
    public void onGetModelName(String modelName) {
        mPresenter.setMeterModelName(modelName);
        onGetModelName();
        onAppendBleLog("Ble Receiver -> GET_MODEL_NAME modelName " + modelName);
    }

    @Override
    public void onGetFirmwareVersion(String firmwareVersion) {
        mPresenter.setMeterFirmwareVersion(firmwareVersion);
        onAppendBleLog("Ble Receiver -> GET_FIRMWARE_VERSION firmwareVersion " + firmwareVersion);
    }

    @Override
    public void onMeterSyncFinish() {
        isConnected = false;
        mPresenter.saveMeterToDB(false);
        onAppendBleLog("Ble Receiver -> METER_SYNC_FINISH Save in DB ");
    }

    @Override
    public void onConnected() {
        isConnected = true;
    }

    @Override
    public void onGetGlucoseRecord(MyLifeGlucoseRecord glucoseRecord) {

    }

    @Override
    public void onGetTransTotal(int transTotal) {

    }

    @Override
    public void onBondingRequired(BluetoothDevice device) {
        onBonding(device.getName());
    }

    @Override
    public void onPairingRequestReceived(BluetoothDevice device, int variant) {

    }

    @Override
    public void onBonded(BluetoothDevice device) {
        onPairFinish();
    }

    @Override
    public void onDisconnected(String error) {
        // Only a non-empty error resets the screen; error must be non-null. The paired dialog is
        // closed in both cases.
        if (!error.isEmpty()) {
            showInitView();
        }
        if (mPairFinishDialog != null)
            mPairFinishDialog.dismiss();
    }

    @Override
    public void onLogged(String log) {
        onAppendBleLog(log);
    }
}
