/*
 * Runs the app's main screen: a bottom bar of five tabs whose fragments share one container, a
 * toolbar for adding readings or starting a meter sync, a sliding Bluetooth sync status bar, and a
 * notification banner the user can drag away. onCreate calls init(), which builds the presenter
 * before any view, fragment or startup check uses it. onStart registers the EventBus subscriber
 * and the broadcast receiver, then asks the presenter for the user's meters. From there
 * onGetUserMeter, onCheckBle and onCheckGps run in a chain: a non-empty meter list leads to the
 * Bluetooth check, Bluetooth on leads to the GPS check, and GPS on leads to startScanMeter.
 * BgmEvent events and BGMBleManagerListener callbacks then drive the status bar and the
 * presenter's sync state. A pending logout (isNeedLogout) sends the user to the launcher screen,
 * and onDestroy then wipes local data.
 */
package com.belmerix.ui.module.main;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belmerix.BuildConfig;
import com.belmerix.GP920Application;
import com.belmerix.R;
import com.belmerix.ble.bgm.BGMBleManagerListener;
import com.belmerix.ble.bgm.belmerix.model.BaseSecurityRecord;
import com.belmerix.ble.bgm.mylife.model.MyLifeGlucoseRecord;
import com.belmerix.customerservice.cs.CustomerServiceManager;
import com.belmerix.customerservice.ui.CustomerServiceActivity;
import com.belmerix.event.BgmEvent;
import com.belmerix.event.MatterMostEvent;
import com.belmerix.event.NetworkEvent;
import com.belmerix.executor.AppExecutors;
import com.belmerix.gp920beta.LifeScheduleActivity;
import com.belmerix.gp920beta.TermsAndConditionsActivity;
import com.belmerix.gp920beta.authorization.AccountStatus;
import com.belmerix.gp920beta.authorization.UploadGlucoseRecordQueue;
import com.belmerix.gp920beta.authorization.tasks.SyncAllDataForMainTask;
import com.belmerix.gp920beta.ble.SyncCompletedController;
import com.belmerix.gp920beta.database.dao.MeterDAO;
import com.belmerix.gp920beta.database.tables.GlucoseRecord;
import com.belmerix.gp920beta.dialog.PointConfirmDialog;
import com.belmerix.gp920beta.dialog.SyncCompletedDialogCallback;
import com.belmerix.gp920beta.models.GlucoseRecordEntity;
import com.belmerix.gp920beta.networks.NetworkController;
import com.belmerix.gp920beta.utilities.DateFormatTools;
import com.belmerix.gp920beta.utilities.ElapsedTime;
import com.belmerix.gp920beta.utilities.EntriesAlgorithm;
import com.belmerix.gp920beta.utilities.NetworkUtil;
import com.belmerix.gp920beta.utilities.Profile;
import com.belmerix.ui.module.base.BaseActivity;
import com.belmerix.ui.module.bodySign.BodySignFragment;
import com.belmerix.ui.module.entries.EntriesFragment;
import com.belmerix.ui.module.follower.FollowersActivity;
import com.belmerix.ui.module.glucoseResultInformation.GlucoseResultInformationActivity;
import com.belmerix.ui.module.inputBloodPressure.InputBloodPressureActivity;
import com.belmerix.ui.module.inputHba1c.InputHbA1cActivity;
import com.belmerix.ui.module.launcherScreen.LauncherScreenActivity;
import com.belmerix.ui.module.logBook.LogBookFragment;
import com.belmerix.ui.module.meFragment.MeFragment;
import com.belmerix.ui.module.newGlucose.NewGlucoseResultActivity;
import com.belmerix.ui.module.overView.beforeOverView.BeforeOverViewFragment;
import com.belmerix.ui.module.relation.RelationActivity;
import com.belmerix.ui.module.reward.RightestRewardsActivity;
import com.belmerix.ui.module.support.SupportFragment;
import com.belmerix.ui.module.support.supportChannelWebView.SupportChannelWebViewActivity;
import com.belmerix.utils.AlertDialogUtils;
import com.belmerix.utils.AppVersionUtils;
import com.belmerix.utils.BuildConfigUtils;
import com.belmerix.utils.ClearDB;
import com.belmerix.utils.CountryConfig;
import com.belmerix.utils.CustomerUtils;
import com.belmerix.utils.EinsteinCustomer;
import com.belmerix.utils.GIFTransnationalUtils;
import com.belmerix.utils.InputHelper;
import com.belmerix.utils.Logger;
import com.belmerix.utils.LoggerType;
import com.belmerix.utils.NewFeatureIntentTarget;
import com.belmerix.utils.NotificationType;
import com.belmerix.utils.ServerType;
import com.belmerix.utils.SlackTools;
import com.belmerix.utils.SupportChannel;
import com.belmerix.utils.TabType;
import com.belmerix.utils.UploadLogToSlack;
import com.belmerix.utils.crashAnalytics.CrashlyticsPackage;
import com.belmerix.utils.dialog.ClaimMeterDialog;
import com.belmerix.utils.dialog.IOSDialog;
import com.belmerix.utils.dialog.NewFeatureBottomDialog;
import com.belmerix.utils.dialog.NewFeatureBottomDialogCallback;
import com.belmerix.utils.dialog.SubTitleDialog;
import com.belmerix.utils.dialog.ThaiLabelDialog;
import com.belmerix.utils.mixpanel.MixPanelHelper;
import com.belmerix.utils.model.NewFeatureVersionData;
import com.belmerix.widget.LoadingViewDialog;
import com.belmerix.widget.LoadingWindow;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Unit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

public class MainActivity extends BaseActivity
        implements MainActivityContract.View, View.OnClickListener, View.OnTouchListener, BGMBleManagerListener,
        EasyPermissions.PermissionCallbacks, SyncCompletedDialogCallback, NewFeatureBottomDialogCallback {

    /**
     * Intent extra and saved-state key that carries the TabType to open. initParam and onNewIntent
     * read it, and onSaveInstanceState and onRestoreInstanceState store and restore it.
     */
    public static final String MAIN_TAB_TYPE = "TAB_TYPE";
    public static final String BEFORE_OVER_VIEW_TAG = "BeforeOverViewFragment";
    /**
     * Static and mutable: empty until initFragment or showMainLogBookPage sets it to
     * BEFORE_OVER_VIEW_TAG, and then shared by every instance in the process. showMainLogBookPage
     * looks up the overview fragment by this value.
     */
    public static String OVERVIEW_TAG = "";
    public static final String LOGBOOK_TAG = "LogBookFragment";
    public static final String SUPPORT_TAG = "SupportFragment";
    public static final String ME_TAG = "MeFragment";
    public static final String BODY_SIGN_TAG = "BodySignFragment";

    private static final String TAG = "MainActivity";
    /**
     * Request code for the system enable-Bluetooth prompt; onActivityResult matches it only to
     * clear isShowBleDialog so the prompt can be shown again.
     */
    private static final int BLE_REQUEST_CODE = 426;
    /**
     * Passed when opening blood pressure entry from either menu; a RESULT_OK with this code makes
     * onActivityResult switch to the body sign tab.
     */
    private static final int BODY_SIGN_REQUEST_CODE = 31;
    /**
     * Round trip for the install-unknown-apps permission screen; onActivityResult installs the
     * downloaded APK on RESULT_OK and otherwise opens the permission dialog again on Android O and
     * later.
     */
    private static final int INSTALL_PACKAGE_REQUEST_CODE = 939;
    /**
     * Result code for LifeScheduleActivity; RESULT_OK leads to checkIsRegister(true) followed by
     * the relation QR code check.
     */
    private static final int LIFE_SCHEDULE_REQUEST_CODE = 233;
    /**
     * Passed to the non-China in-app update check; onActivityResult logs a cancel and reports
     * result code 1 as a failed update.
     */
    private static final int UPDATE_APP_REQUEST_CODE = 139;

    private AVLoadingIndicatorView statusLoading;
    private ImageView imgOverView, imgLogbook, imgBodySign, imgSupport, imgAboutMe;
    /**
     * All five bottom labels, built in initView; initBottomNavigation greys every one before the
     * page method highlights the selected tab, so the order has no effect.
     */
    private TextView[] mTVBottomNavigation;
    private TextView textOverView, textLogBook, textBodySign, textSupport, textAboutMe;
    private TextView textStatusMsg, textSupportTitle;
    private ImageView imgAddConversation;
    private TextView textNotificationMsg;
    private TextView textSyncElapsedTime;
    private TextView textProgressPercent;
    private ConstraintLayout mStatusBarView;
    private ConstraintLayout mNotificationBarView;
    private TextView textSupportUnread;
    private Group mGroupSupportBadge;
    /**
     * Main fragment container; its goneTopMargin is set to 0 for About Me, and
     * hideSupportTitle(false) restores it from containerGoneMarginTop.
     */
    private FrameLayout container;

    private MainActivityContract.Presenter mPresenter;

    /**
     * Selected tab that switchFragment dispatches on. MAIN_LOGBOOK, the default when the intent
     * has none, maps to the overview page and not to the logbook.
     */
    private TabType mTabType;
    /**
     * Fragment currently shown. Every show*Page method hides it in the same transaction that shows
     * the next one, so it must be reassigned after each switch; initFragment sets the first value.
     */
    private Fragment mCurrentFragment;
    /**
     * Notification type from the int extra "broadcastType". showLogBookPage, showAboutMePage and
     * getNotificationType set it back to DEFAULT once they have acted on it, so each notification
     * is handled once.
     */
    private NotificationType mNotificationType;
    private Handler mHandler;
    private BroadcastReceiver mReceiver;
    private FragmentManager mFragmentManger;
    /**
     * Serials of the user's Bluetooth meters, set only by onGetUserMeter; the Bluetooth state
     * receiver and startScanMeter read its size to decide whether scanning makes sense.
     */
    private ArrayList<String> mMeterList;
    /**
     * The container's gone-top margin from the layout, captured in initView so
     * hideSupportTitle(false) can restore it after the About Me tab has set the margin to 0.
     */
    private int containerGoneMarginTop;
    /**
     * Raw screen Y positions for dragging the notification bar in onTouch: dragStartY is fixed at
     * finger-down and lastY advances with each move.
     */
    private int lastY, dragStartY;
    /**
     * Mode of the most recent startScanMeter call; a pending first-pair flag forces it to true.
     */
    private boolean isSyncAll;
    /**
     * Guard allowing one notification banner at a time. showNotificationMsg sets it, and
     * mCheckNotificationRunnable clears it 700 ms after the banner starts to hide.
     */
    private boolean isBroadcastInShow;
    /**
     * Last known GPS state, written only by onCheckGps; startScanMeter refuses to scan while it is
     * false.
     */
    private boolean isOpenGps;
    /**
     * Last known Bluetooth state, written by onCheckBle and the adapter-state receiver;
     * startScanMeter and the sync buttons refuse to scan while it is false.
     */
    private boolean isOpenBle;
    /**
     * Limits the server maintenance toast to one per activity instance; only initParam sets it
     * back to false.
     */
    private boolean isShowServerMaintenanceToast;
    /**
     * Throttles the server-status error toast: once one is shown, further ones are dropped for
     * 2000 ms.
     */
    private boolean isFailConnectSignal;
    /**
     * Set while the system Bluetooth-enable prompt is open, so repeated onCheckBle(false) calls do
     * not stack prompts.
     */
    private boolean isShowBleDialog;
    /**
     * Set while the GPS explanation dialog is open; both of its buttons clear it.
     */
    private boolean isShowGpsDialog;
    /**
     * Debounce for both sync buttons: a press clears it and a Handler sets it again 2500 ms later,
     * so presses inside that window are ignored.
     */
    private boolean meterSyncButtonCanPress;

    private View syncDataToolBar;
    private View addHealthDataView;
    private View syncHealthDataView;

    /**
     * Loading window shown after the user accepts the re-login dialog. The Slack send success or
     * failure event dismisses it, clears it and broadcasts the token-discard finish action.
     */
    private LoadingWindow tokenErrorLoadingWindow;
    private LoadingViewDialog loadingViewDialog = null;

    /**
     * Download progress dialog, created by showDownloadDialog and dismissed by either download
     * callback.
     */
    private AlertDialog progressDialog;

    private ProgressBar downloadProgress;
    /**
     * Counts Bluetooth disconnects reported with a pairing error. The log upload fires once the
     * count before incrementing exceeds 2: the first three errors see 0, 1 and 2 and are skipped,
     * and the fourth and each later one upload.
     */
    private int uploadCount = 0;
    private CountryConfig countryConfig;

    private ThaiLabelDialog thaiLabelDialog = null;

    private ClaimMeterDialog claimMeterDialog = null;

    private MixPanelHelper mixPanelHelper = null;

    /**
     * Keeps the re-login dialog from stacking; cleared when either Slack send result arrives.
     */
    private boolean isShowErrorServer;

    /**
     * Number of records the meter announced for this transfer. It comes from the ruid/total
     * BgmEvent or from onGetTransTotal and is passed to the sync-completed dialog.
     */
    private int transTotal;
    /**
     * Number of records received so far, set from syncing events or counted up in
     * onGetGlucoseRecord; it serves as the numerator of the progress percentage.
     */
    private int transCount;
    /**
     * Non-null only while a full data sync started by startSyncAllDataForMainTask runs; the
     * sync-complete network event unregisters and clears it.
     */
    private SyncAllDataForMainTask syncAllDataForMainTask;
    private boolean showBattery;
    /**
     * When true, startSyncAllDataForMainTask does nothing and onDestroy wipes preferences and the
     * database. The profile config, the "logout" extra, the token-discard event and the logout
     * dialogs set it.
     */
    private boolean isNeedLogout;
    /**
     * Location permission checked before every scan; startScanMeter requests it under
     * PERMISSION_CODE_LOCATION.
     */
    private final String[] permsLocation = { Manifest.permission.ACCESS_FINE_LOCATION };

    /**
     * Runtime Bluetooth permissions, which only exist from Android 12 (S); checked only on that
     * level or higher.
     */
    private final String[] permsBlueTooth = { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT };

    /**
     * Notification permission, requested only on Android 13 (TIRAMISU) and later.
     */
    private final String[] permsNotification = { Manifest.permission.POST_NOTIFICATIONS };

    private AppVersionUtils appVersionUtils;
    /**
     * Extra "justLogin" from the launching intent. It blocks startSyncAllDataForMainTask and
     * checkFromMeterPairNotLogin, and any click in onClick clears it.
     */
    private boolean justLogin;
    private boolean isFromMeterPair;

    /**
     * Set only when the new-feature sheet is dismissed toward the care center. showAboutMePage
     * passes it to MeFragment as the "justLogin" argument.
     */
    private boolean fromNewFeature = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before init(), because initView looks every view up by id.
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: ");
        setContentView(R.layout.activity_main);
        init();
    }

    /**
     * Order matters: initParam creates the presenter and countryConfig, which initView reads;
     * initFragment needs the views and mTabType; checkFCM may call switchFragment, which hides the
     * mCurrentFragment set by initFragment; initCheckLogout needs the isNeedLogout computed in
     * initParam.
     */
    private void init() {
        initParam();
        initView();
        initFragment();
        initReceiver();
        checkFCM();
        checkAppVersion();
        checkVersionEliminateDialog();
        initSyncAllDataConfig();
        checkServerTransfer();
        checkShowNewFeature();
        checkShowThaiLabel();
        initCustomerService();
        initCheckLogout();
        initMixPanel();
    }

    @Override
    public void initParam() {
        // Everything below calls mPresenter, so the presenter has to be built first; it receives
        // this activity as both context and view, plus the system BluetoothManager and the shared
        // executors.
        mPresenter = new MainActivityPresenter(this,
                this,
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE),
                AppExecutors.getInstance());
        isOpenBle = false;
        isOpenGps = false;

        isShowServerMaintenanceToast = false;
        isFailConnectSignal = false;
        isBroadcastInShow = false;
        isShowBleDialog = false;
        isShowGpsDialog = false;
        meterSyncButtonCanPress = true;
        countryConfig = CountryConfig.getInstance();
        mHandler = new Handler();
        mFragmentManger = getSupportFragmentManager();
        // Null when the intent carries no tab type; the check below falls back to MAIN_LOGBOOK,
        // the overview page.
        mTabType = (TabType) getIntent().getSerializableExtra(MAIN_TAB_TYPE);
        // Read before the startup checks so initCheckLogout and startSyncAllDataForMainTask see
        // it.
        isNeedLogout = getNeedLogout();
        if (mTabType == null) {
            mTabType = TabType.MAIN_LOGBOOK;
        }
        this.appVersionUtils = AppVersionUtils.INSTANCE;
        // Maps the int extra "broadcastType" to a NotificationType; a missing extra yields
        // DEFAULT's own value, so the type is DEFAULT.
        mNotificationType = NotificationType.getNotificationType(getIntent().getIntExtra("broadcastType",
                NotificationType.DEFAULT.getValue()));

        String eventCode = getIntent().getStringExtra("EVENT_CODE");
        String eventData = getIntent().getStringExtra("EVENT_DATA");

        this.justLogin = getIntent().getBooleanExtra("justLogin", false);
        // Tags crash reports with the signed-in user's uid.
        CrashlyticsPackage.INSTANCE.setUserId(Profile.getInstance(this).getUid().toString());

        mPresenter.checkNotificationToken(this, networkController, databaseManager);

        mPresenter.checkLifeSchedule();
        mPresenter.checkPrivacyPolicy();

        mPresenter.checkExpiredLog();
        mPresenter.checkInitUmengOnlyCN();

        // Opens the rewards screen when the launch intent carries an event code.
        checkEvent(eventCode, eventData);

        // Removes incomplete glucose records before any sync logic below runs.
        mPresenter.deleteGlucoseIncomplete();

        // Only in countries with uid transfer enabled: re-checks glucose records without a claim
        // status and uploads claimed glucose again with the current uid and connectivity.
        if (countryConfig.isOpenUidTransfer()) {
            mPresenter.checkGlucoseUndefinedClaimStatus(checkHaveNetworkToShowToast());
            mPresenter.supplementUploadClaimGlucose(Profile.getInstance(this).getUid().toString(),
                    NetworkUtil.getConnectivityEnable(this));
        }
    }

    @Override
    public void checkRelationQRCode() {
        String isFromRelationQRCode = configurationService.getConfig(getString(R.string.config_section_from_relation_qrcode),
                getString(R.string.config_name_from_relation_qrcode_key),
                "false");
        boolean isFromRelationQRCodeBool = Boolean.parseBoolean(isFromRelationQRCode);
        if (isFromRelationQRCodeBool) {
            goToRelationActivity();
            configurationService.setConfig(getString(R.string.config_section_from_relation_qrcode),
                    getString(R.string.config_name_from_relation_qrcode_key),
                    "false");
        }
    }

    private void goToRelationActivity() {
        // Parses the relation auth data stored in config into a raw Map and forwards it as a
        // Serializable extra; CLEAR_TOP reuses an existing RelationActivity instance and drops the
        // activities above it.
        Map authDataMap = getRelationDataFromConfig();
        Logger.INSTANCE.appendLog(LoggerType.Debug, "APP Link",
                "MainActivity authDataMap =>  " + authDataMap);
        Intent intent = new Intent(this, RelationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("position", "Relation");
        intent.putExtra("RELATION_DATA_MAP", (Serializable) authDataMap);
        startActivity(intent);
    }

    private Map getRelationDataFromConfig() {
        // "NONE" is the fallback when no relation auth data has been stored; whatever string is
        // found goes straight to Gson as JSON.
        String authData = configurationService.getConfig(getString(R.string.config_section_relation_auth),
                getString(R.string.config_name_relation_auth_key),
                "NONE");
        return (new Gson()).fromJson(authData, Map.class);
    }

    private void checkEvent(String eventCode, String eventData) {
        // A null or empty event code opens nothing; a non-empty code is forwarded with its event
        // data, which may be null.
        if (eventCode != null && eventCode.length() > 0) {
            Intent intent = new Intent();
            intent.setClass(this, RightestRewardsActivity.class);
            intent.putExtra("EVENT_CODE", eventCode);
            intent.putExtra("EVENT_DATA", eventData);
            startActivity(intent);
        }
    }

    @Override
    public void initView() {
        container = findViewById(R.id.frameLayout_Main_Container);
        textSupportTitle = findViewById(R.id.textMainActivityToolBarElapsedSupportTitle);
        imgAddConversation = findViewById(R.id.imgMainActivityToolBarElapsedAddConversation);
        // Starts with the support title and add-conversation icon hidden; only the support
        // screen's own calls show them.
        hideSupportTitle(true);

        statusLoading = findViewById(R.id.loadingIndicator_Main_Status_Loading);
        textStatusMsg = findViewById(R.id.tv_Main_Status_Message);
        textNotificationMsg = findViewById(R.id.textMainNotificationMessage);

        mStatusBarView = findViewById(R.id.constraint_layout_main_status_root);
        mNotificationBarView = findViewById(R.id.constraintMainNotificationRoot);

        // Lets the user drag the notification banner; hideNotificationBar removes this listener
        // and showNotificationMsg attaches it again.
        mNotificationBarView.setOnTouchListener(this);

        syncDataToolBar = findViewById(R.id.includeMainActivityToolBar);
        syncDataToolBar.findViewById(R.id.imgMainActivityToolBarManualAdd).setOnClickListener(this);
        syncDataToolBar.findViewById(R.id.imgMainActivityToolBarSyncMeter).setOnClickListener(this);
        textSyncElapsedTime = syncDataToolBar.findViewById(R.id.textMainActivityToolBarElapsedTime);

        ConstraintLayout.LayoutParams containerLayoutParams = (ConstraintLayout.LayoutParams) container.getLayoutParams();
        // Saved before anything changes the margin, so hideSupportTitle(false) can put the layout
        // value back.
        containerGoneMarginTop = containerLayoutParams.goneTopMargin;

        addHealthDataView = findViewById(R.id.includeMainActivityAddHealthData);
        // Both overlay menus start hidden; while either is shown, isMenuViewIsShown blocks tab
        // switches and the status bar.
        addHealthDataView.setVisibility(View.GONE);
        findViewById(R.id.imgIncludeAddHealthDataClose).setOnClickListener(this);
        findViewById(R.id.imgIncludeAddDataHealthGlucose).setOnClickListener(this);
        findViewById(R.id.textIncludeAddDataHealthGlucose).setOnClickListener(this);
        findViewById(R.id.imgIncludeAddHealthDataBloodPressure).setOnClickListener(this);
        findViewById(R.id.textIncludeAddHealthDataBloodPressure).setOnClickListener(this);

        // The HbA1c entry is made visible and clickable only for these four countries; elsewhere
        // it keeps the layout's visibility and has no click listener.
        if (countryConfig.isTaiwan() || countryConfig.isAustralia() || countryConfig.isUnitedStates() || countryConfig
                .isPuertoRico()) {
            AppCompatImageView imgIncludeAddHealthDataHbA1c = findViewById(R.id.imgIncludeAddHealthDataHbA1c);
            imgIncludeAddHealthDataHbA1c.setOnClickListener(this);
            imgIncludeAddHealthDataHbA1c.setVisibility(View.VISIBLE);
            AppCompatTextView textIncludeAddHealthDataHbA1c = findViewById(R.id.textIncludeAddHealthDataHbA1c);
            textIncludeAddHealthDataHbA1c.setOnClickListener(this);
            textIncludeAddHealthDataHbA1c.setVisibility(View.VISIBLE);
        }

        syncHealthDataView = findViewById(R.id.includeMainActivitySyncHealthData);
        syncHealthDataView.setVisibility(View.GONE);
        findViewById(R.id.imgIncludeSyncHealthDataClose).setOnClickListener(this);
        findViewById(R.id.imgIncludeSyncDataHealthGlucose).setOnClickListener(this);
        findViewById(R.id.textIncludeSyncDataHealthGlucose).setOnClickListener(this);
        findViewById(R.id.imgIncludeSyncHealthDataBloodPressure).setOnClickListener(this);
        findViewById(R.id.textIncludeSyncHealthDataBloodPressure).setOnClickListener(this);

        imgOverView = findViewById(R.id.img_Main_Bottom_Navigation_OverView);
        imgLogbook = findViewById(R.id.img_Main_Bottom_Navigation_Logbook);
        imgBodySign = findViewById(R.id.img_Main_Bottom_Navigation_Bodysign);
        imgSupport = findViewById(R.id.img_Main_Bottom_Navigation_Support);
        imgAboutMe = findViewById(R.id.img_Main_Bottom_Navigation_AboutMe);

        textOverView = findViewById(R.id.tv_Main_Bottom_Navigation_OverView);
        textLogBook = findViewById(R.id.tv_Main_Bottom_Navigation_LogBook);
        textBodySign = findViewById(R.id.tv_Main_Bottom_Navigation_Bodysign);
        textSupport = findViewById(R.id.tv_Main_Bottom_Navigation_Support);
        textAboutMe = findViewById(R.id.tv_Main_Bottom_Navigation_AboutMe);

        textOverView.setOnClickListener(this);
        textLogBook.setOnClickListener(this);
        textBodySign.setOnClickListener(this);
        textSupport.setOnClickListener(this);
        textAboutMe.setOnClickListener(this);

        // Only the labels are clickable; the icons change look but have no listener of their own.
        mTVBottomNavigation = new TextView[]{ textLogBook, textBodySign, textSupport, textAboutMe, textOverView };

        textSupportUnread = findViewById(R.id.tv_Main_Bottom_Navigation_Support_Unread);
        mGroupSupportBadge = findViewById(R.id.group_Main_Bottom_Navigation_Support_Unread);

        // The body sign tab, icon and label, appears only when the health data page is enabled for
        // the country.
        imgBodySign.setVisibility(countryConfig.isOpenHealthDataPage() ? View.VISIBLE : View.GONE);
        textBodySign.setVisibility(countryConfig.isOpenHealthDataPage() ? View.VISIBLE : View.GONE);

        // China builds relabel the support tab.
        if (BuildConfigUtils.isChina()) {
            textSupport.setText(R.string.service);
        }
    }

    private void initFragment() {
        // Shown by default; only the About Me start hides it.
        syncDataToolBar.setVisibility(View.VISIBLE);
        Fragment f;
        // Only ABOUT_ME starts on MeFragment; every other tab type starts on the overview fragment
        // with the overview tab highlighted, while mTabType keeps the requested value.
        if (mTabType == TabType.ABOUT_ME) {
            ConstraintLayout.LayoutParams containerLayoutParams = (ConstraintLayout.LayoutParams) container.getLayoutParams();
            // With the toolbar GONE, a zero gone-top margin lets the container start at the top of
            // the screen.
            containerLayoutParams.goneTopMargin = 0;
            syncDataToolBar.setVisibility(View.GONE);
            textAboutMe.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.enterprise_blue));
            imgAboutMe.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_me_selected));
            f = new MeFragment();
            // commit() runs later, so the fragment cannot be found by tag until the main thread
            // handles the transaction.
            mFragmentManger.beginTransaction().add(R.id.frameLayout_Main_Container, f, ME_TAG).commit();
        } else {
            textOverView.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.enterprise_blue));
            imgOverView.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_overview_selected));
            f = new BeforeOverViewFragment();
            // The tag has to be set before the add so that showMainLogBookPage finds this fragment
            // by it later.
            OVERVIEW_TAG = BEFORE_OVER_VIEW_TAG;
            mFragmentManger.beginTransaction().add(R.id.frameLayout_Main_Container, f, OVERVIEW_TAG).commit();
        }
        // Recorded so the first tab switch hides the starting fragment.
        mCurrentFragment = f;
    }

    private boolean getNeedLogout() {
        // True when the profile's stored log-out flag parses as true or the launching intent has
        // "logout" set to true.
        return Boolean.parseBoolean(configurationService.getConfig(getString(R.string.config_section_profile),
                getString(R.string.config_name_log_out),
                "false")) || getIntent().getBooleanExtra("logout", false);
    }

    private void initReceiver() {

        // Created here but registered only from onStart to onStop, so adapter, location and upload
        // broadcasts are handled only while the screen is started.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Broadcasts without an action are ignored.
                if (action == null || action.isEmpty()) {
                    return;
                }

                switch (action) {
                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                        // A missing EXTRA_STATE reads as 0, which is no adapter state, so the code
                        // below treats it as Bluetooth off.
                        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                        // Stops the scan once, at the moment the adapter starts turning off while
                        // it was on.
                        if (isOpenBle && state == BluetoothAdapter.STATE_TURNING_OFF) {
                            isOpenBle = false;
                            mPresenter.stopScan();
                        }
                        // Only STATE_ON counts as on; turning-on and turning-off both leave the
                        // flag false.
                        isOpenBle = state == BluetoothAdapter.STATE_ON;
                        // When Bluetooth comes on and the user has meters, the GPS check runs
                        // again; GPS on then continues through onCheckGps to startScanMeter.
                        if (isOpenBle && mMeterList.size() > 0) {
                            mPresenter.checkGps();
                        }
                        break;

                    case LocationManager.PROVIDERS_CHANGED_ACTION:
                        // Any change of location providers re-runs the GPS check, so turning GPS
                        // on in settings can start the scan.
                        mPresenter.checkGps();
                        break;

                    case "com.belmerix.gp920.pair_glucose_upload_finish":
                        // After the pairing glucose upload finishes, glucose records still without
                        // a claim status are looked up again.
                        mPresenter.checkGlucoseUndefinedClaimStatus(checkHaveNetworkToShowToast());
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Runs on the main thread and dispatches on the event's action string; actions with no case
     * are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBgmEvent(BgmEvent bgmEvent) {
        String action = bgmEvent.getAction();
        switch (action) {
            case "action_start_scan":
                // The sync-all flag comes from the event's intent and defaults to false, meaning
                // an incremental scan.
                startScanMeter(bgmEvent.getIntent()
                        .getBooleanExtra("com.belmerix.android.ble.get_start_action_sync_all", false));
                break;
            case "com.belmerix.android.ble.connecting":
                // Shows the "connecting" bar and records in the presenter's config that a meter
                // sync is in progress.
                showBleStatusBar();
                mPresenter.setSyncMeterConfig(true);
                break;
            case "com.belmerix.android.ble.disconnected":
                boolean hasError = bgmEvent.getIntent()
                        .getBooleanExtra("has_error_in_pair", false);
                // A missing extra defaults to true (permission granted), so only an explicit false
                // shows the pairing-permission help dialog and ends the sync without fetching
                // results.
                boolean hasPermission = bgmEvent.getIntent().getBooleanExtra("bonding_permission",
                        true);

                if (!hasPermission) {
                    showPairFailUnClickPermission();
                    hideBleStatusBar();
                    return;
                }

                // A pairing error starts an incremental scan again rather than fetching results;
                // uploadCount decides whether the log is also uploaded.
                if (hasError) {
                    startScanMeter(false);
                    if (uploadCount > 2) {
                        UploadLogToSlack uploadLogToSlack = new UploadLogToSlack(this,
                                "藍牙配對異常, Class Tag " + TAG,
                                false);
                        uploadLogToSlack.start();
                    }
                    uploadCount++;
                } else {
                    // A clean disconnect marks the sync done and asks the presenter for the
                    // results shown in onGetSyncResult.
                    mPresenter.setBleSyncDone(true);
                    mPresenter.getSyncResult();
                }
                break;
            case "com.belmerix.android.ble.syncing":
                // Percent defaults to 0.0 and the received count to 0 when the meter sends no
                // value; the bar shows the percent rounded to whole numbers.
                double percent = bgmEvent.getIntent().getDoubleExtra("percent", 0.0);
                transCount = bgmEvent.getIntent().getIntExtra("trans_count_from_meter", 0);
                mPresenter.setMeterSyncStatus(true);
                showBleStatusPercent(percent);
                break;
            case "com.belmerix.android.ble.meter_sync_finish":
                // Same steps as onMeterSyncFinish: show "complete", clear the presenter's sync
                // status and config, then broadcast refreshes for the overview and logbook.
                showBleStatusFinish();
                mPresenter.setMeterSyncStatus(false);
                mPresenter.setSyncMeterConfig(false);
                refreshOverview();
                refreshLogbook();
                break;
            case "com.belmerix.android.ble.get_brand_name":
                String brandName = bgmEvent.getIntent().getStringExtra("brand_name");
                mPresenter.setMeterBrandName(brandName);
                break;
            case "com.belmerix.android.ble.get_model_name":

                String modelName = bgmEvent.getIntent().getStringExtra("model_name");
                mPresenter.setMeterModelName(modelName);
                break;
            case "com.belmerix.android.ble.get_firmware_version":
                String firmwareVersion = bgmEvent.getIntent().getStringExtra("firmware_version");
                mPresenter.setMeterFirmwareVersion(firmwareVersion);
                break;
            case "com.belmerix.android.ble.get_glucose":
                // Each received glucose record is handed to the presenter to be queued and saved.
                BaseSecurityRecord record = bgmEvent.getIntent()
                        .getParcelableExtra("glucose_value");
                mPresenter.saveQueueRecordToDB(record);
                break;
            case "com.belmerix.android.ble.get_ten_error_code_and_battery_voltage":
                // Saves the meter's error codes and battery voltage (default 0.0f) together with
                // the meter DAO, the error-record data source and the name of the sending device.
                ArrayList errorCodes = bgmEvent.getIntent()
                        .getParcelableArrayListExtra("ten_error_code");
                float batteryVoltage = bgmEvent.getIntent().getFloatExtra("battery_voltage", 0.0f);
                BluetoothDevice device = bgmEvent.getIntent().getParcelableExtra("bluetooth_device");
                mPresenter.saveTenErrorAndBatterVoltage(errorCodes,
                        batteryVoltage,
                        new MeterDAO(this),
                        databaseManager.provideErrorRecordDataSource(),
                        device.getName());
                break;
            case "com.belmerix.android.ble.check_record_count":
                // The presenter checks the record count for the meter with this device name.
                BluetoothDevice bluetoothDevice = bgmEvent.getIntent().getParcelableExtra("bluetooth_device");
                mPresenter.checkRecordCount(bluetoothDevice.getName());
                break;

            case "com.belmerix.android.ble.get_ruid_and_total_from_meter":
                // Both meter counters default to 0; transTotal is also kept here for the
                // sync-completed dialog.
                int ruidFormMeter = bgmEvent.getIntent().getIntExtra("ruid_from_meter", 0);
                int totalFormMeter = bgmEvent.getIntent().getIntExtra("total_from_meter", 0);
                transTotal = bgmEvent.getIntent().getIntExtra("trans_total_from_meter", 0);
                mPresenter.setRuidFromMeter(ruidFormMeter);
                mPresenter.setTotalFromMeter(totalFormMeter);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetworkEvent(NetworkEvent networkEvent) {
        String action = networkEvent.getAction();

        Log.d(TAG, "onNetworkEvent: " + action);

        switch (action) {
            case "com.belmerix.gp920.send_reincarnation_failed":
                // A failed token renewal shows the re-login dialog once; see
                // showErrorServerTokenDialog.
                showErrorServerTokenDialog();
                break;

            case "com.belmerix.gp920.slack_send_success":
            case "com.belmerix.gp920.slack_send_fail":
                // Success and failure of the Slack send both end the token-error flow; the finish
                // broadcast goes out only when the loading window was still open, so a second
                // result does not send it again.
                isShowErrorServer = false;
                if (tokenErrorLoadingWindow != null) {
                    tokenErrorLoadingWindow.onDismissLoadingWindow();
                    tokenErrorLoadingWindow = null;
                    sendBroadcast(new Intent("com.belmerix.gp920.discard_token_finish"));
                }
                break;

            case "com.belmerix.gp920.action_refresh_logbook":
            case "com.belmerix.gp920.receive_update_result_inside_detail":
            case "com.belmerix.gp920.single_record_upload_success":
            case "com.belmerix.gp920.delete_record_success":
            case "com.belmerix.gp920.sync_glycemic_goal_complete":
                // These five record and goal changes all update the "last synced" label in the
                // toolbar.
                refreshSyncElapsedTime();
                break;

            case "com.belmerix.gp920.action_refresh_overview":
                // An overview refresh event leads to a logbook refresh broadcast.
                refreshLogbook();
                break;

            case "com.belmerix.gp920.check_server_status_wrong":
                Log.d(TAG, "Is Fail Connect Signal: " + isFailConnectSignal);
                // At most one toast per 2 s; events inside that window are dropped, not queued.
                if (!isFailConnectSignal) {
                    Toast.makeText(MainActivity.this, networkEvent.getIntent().getStringExtra("errMsg"), Toast.LENGTH_SHORT)
                            .show();
                    isFailConnectSignal = true;
                    mHandler.postDelayed(() -> isFailConnectSignal = false, 2000);
                }
                break;

            case "com.belmerix.gp920.delete_record_fail":
                // Shows the server's error message for a failed delete.
                Toast.makeText(MainActivity.this, networkEvent.getIntent().getStringExtra("errMsg"), Toast.LENGTH_SHORT)
                        .show();
                break;

            case "com.belmerix.gp920.redeem_event_image_download_start":
                // Source, destination and file name for the reward event image come straight from
                // the event and are passed to the presenter.
                String from = networkEvent.getIntent().getStringExtra("from");
                String to = networkEvent.getIntent().getStringExtra("to");
                String filename = networkEvent.getIntent().getStringExtra("filename");
                mPresenter.downloadImage(from, to, filename);
                break;

            case "com.belmerix.gp920.download_comment_finish":
                // Asks for the comment count notice with the user's uid, the current date and the
                // fixed value 120.
                networkController.commentCountNotice(Profile.getInstance(MainActivity.this).getUid(),
                        DateFormatTools.getCurrentDate(),
                        120);
                break;

            case "com.belmerix.gp920.discard_token_finish":
                // Logout sequence: marking isNeedLogout makes onDestroy wipe local data; chat is
                // closed, pending requests cancelled, customer service logged out, then the
                // launcher opens in a cleared task, which finishes this activity, and the
                // analytics identity is reset.
                isNeedLogout = true;
                EinsteinCustomer.INSTANCE.closeEinstein(this);
                cancelAllAPI();
                CustomerServiceManager.INSTANCE.logout();
                intentToLauncherScreenActivity();
                if (mixPanelHelper != null) {
                    mixPanelHelper.reset();
                }
                break;

            case "com.belmerix.gp920.remote_server_in_maintenance":
                // Only the first maintenance event of this activity instance shows a toast.
                if (!isShowServerMaintenanceToast) {
                    Toast.makeText(getApplicationContext(), getString(R.string.server_maintenance), Toast.LENGTH_SHORT)
                            .show();
                    isShowServerMaintenanceToast = true;
                }
                break;

            case "com.belmerix.gp920.sync_main_all_data_complete":
                // After a full data sync the meter list is loaded again, which restarts the
                // permission, Bluetooth, GPS and scan chain; the task's own EventBus registration
                // is released and the reference cleared so getIsSyncing returns false.
                mPresenter.getUserMeter();
                if (syncAllDataForMainTask != null) {
                    syncAllDataForMainTask.unRegisterEventBus();
                    syncAllDataForMainTask = null;
                }
                break;

            case "com.belmerix.gp920.receive_notification_inapp":
                // While a banner is on screen the event is ignored; mCheckNotificationRunnable
                // asks for unshown broadcasts after the banner hides.
                if (isBroadcastInShow) {
                    return;
                }
                mPresenter.checkUnShowBroadcast();
                break;

            case "com.belmerix.gp920.find_new_app_version_for_cn":
                // China builds get update offers through this event. Confirming opens the progress
                // dialog and downloads the APK, reporting through the three callbacks; the lambda
                // returns null to meet the Kotlin Unit return type.
                String version = networkEvent.getIntent().getStringExtra("VERSION");
                String downloadLink = networkEvent.getIntent().getStringExtra("APK_LINK");
                appVersionUtils.showAppUpdateDialog(this, false,
                        () -> {
                            // download APK
                            showDownloadDialog();
                            appVersionUtils.downloadAPK(MainActivity.this,
                                    version,
                                    downloadLink,
                                    this::onDownloadSuccess,
                                    this::onDownloadFail,
                                    this::onDownloadProgress);
                            return null;
                        });
                break;
        }
    }

    /**
     * Online, the token is discarded on the server with the UUID from BuildConfigUtils; offline,
     * the finish broadcast is sent at once so the app logs out without waiting on the server.
     */
    private void initCheckLogout() {
        if (isNeedLogout) {
            if (NetworkUtil.getConnectivityEnable(this)) {
                NetworkController.getInstance().discardToken(BuildConfigUtils.getInstance().getModifyRandomUUID());
            } else {
                sendBroadcast(new Intent("com.belmerix.gp920.discard_token_finish"));
            }
        }
    }

    /**
     * Resets the stored full-sync flag to "0" each time the activity is created.
     */
    private void initSyncAllDataConfig() {
        configurationService.setConfig(getString(R.string.config_section_sync_data),
                getString(R.string.config_name_sync_data_syncing),
                "0");
        Logger.INSTANCE.appendLog(LoggerType.Debug, "API_Lot_Warning", "reset " + getString(R.string.config_name_sync_data_syncing));
    }

    private void initMixPanel() {
        // The helper must be initialised before user properties are set; onGetSyncResult and the
        // logout event both use it later.
        mixPanelHelper = MixPanelHelper.Companion.getInstance(this);
        mixPanelHelper.init();
        mixPanelHelper.setUserProperties();
    }

    /**
     * Builds a non-cancelable dialog from a layout; the decor view is given as parent only for
     * layout params (attach is false), and progress starts at 0 so the percent label reads 0
     * before the first callback.
     */
    private void showDownloadDialog() {
        View downloadView = LayoutInflater.from(this)
                .inflate(R.layout.custom_progress_dialog,
                        (ViewGroup) getWindow().getDecorView(),
                        false);

        downloadProgress = downloadView.findViewById(R.id.progressBarProgressDialogProgress);
        downloadProgress.setProgress(0);

        textProgressPercent = downloadView.findViewById(R.id.textProgressDialogPercent);
        textProgressPercent.setText(getString(R.string.downloading_progress, 0));
        progressDialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setView(downloadView)
                .create();
        AlertDialogUtils.INSTANCE.showWithScreenWidth(this, progressDialog);
    }

    @Override
    public void showChooseClaimMeterDialog(List<GlucoseRecordEntity> listEntities, Map<String, Integer> meterList) {
        if (claimMeterDialog != null && claimMeterDialog.isShowing()) {
            claimMeterDialog.dismiss();
        }
        claimMeterDialog = new ClaimMeterDialog.Builder(this, R.style.CareBaseDialogStyle)
                .setTitle(R.string.choose_meter_claim_glucose)
                .setList(meterList)
                .setCancelable(false)
                .setNegativeButton(R.string.give_up_save, (dialog, integer) -> {
                    mPresenter.setGlucoseClaimStatus(listEntities, false);
                    return null;
                })
                .setPositiveButton(R.string.confirm_save, (dialog, integer, list) -> {
                    onLogged("claimMeterList = " + list);
                    mPresenter.queryClaimGlucoseByMeterSn(Profile.getInstance(this).getUid().toString(),
                            checkHaveNetworkToShowToast(),
                            list);
                    return null;
                })
                .show();
    }

    /**
     * On Android O and later without install permission, asks for it first; the answer comes back
     * to onActivityResult under INSTALL_PACKAGE_REQUEST_CODE, which then installs. Returns null
     * because the Kotlin caller expects Unit.
     */
    private Unit onDownloadSuccess(File apkFile) {
        progressDialog.dismiss();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !appVersionUtils.hasInstallPermission(getPackageManager())) {
            appVersionUtils.openInstallPermissionDialog(this, INSTALL_PACKAGE_REQUEST_CODE);
        } else {
            appVersionUtils.installAPK(this);
        }
        return null;
    }

    /**
     * Closes the dialog and reports the download error code to Umeng; no retry is offered here.
     */
    private Unit onDownloadFail(Integer errorCode) {
        progressDialog.dismiss();
        MobclickAgent.reportError(this, "S3 Download Fail Error Code: " + errorCode);
        return null;
    }

    private Unit onDownloadProgress(Integer progress) {
        // Updates the bar and the percent label with the same value, e.g. 37 gives a bar at 37 and
        // the label filled with 37.
        downloadProgress.setProgress(progress);
        textProgressPercent.setText(getString(R.string.downloading_progress, progress));
        return null;
    }

    private void showErrorServerTokenDialog() {
        // Shown at most once at a time and never while finishing. OK shows a loading window and
        // uploads a log with a message; the Slack send result event later dismisses the window and
        // continues the logout.
        if (!isFinishing() && !isShowErrorServer) {
            isShowErrorServer = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.re_login)
                    .setMessage(R.string.error_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                        tokenErrorLoadingWindow = new LoadingWindow();
                        tokenErrorLoadingWindow.showAsDropDown(getWindow().getDecorView(), 0, 0);
                        new UploadLogToSlack(this, "Token 轉生失敗，讓使用者登出！", true).start();
                    });
            AlertDialogUtils.INSTANCE.showWithScreenWidth(this, builder);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMatterMostEvent(MatterMostEvent event) {
        String action = event.getAction();
        switch (action) {
            // Only the team unread count action is handled; the presenter recomputes the support
            // badge.
            case "com.belmerix.gp920.update_team_unread_count":
                Log.d(TAG, "onMatterMostEvent: ");
                mPresenter.updateSupportBadge();
                break;
        }
    }

    private void showBleStatusBar() {
        // While an overlay menu is open the bar is forced hidden instead of shown.
        if (isMenuViewIsShown()) {
            mStatusBarView.setVisibility(View.GONE);
            return;
        }
        mStatusBarView.setBackgroundColor(ContextCompat.getColor(this, R.color.enterprise_blue));
        statusLoading.setVisibility(View.GONE);
        textStatusMsg.setText(R.string.connecting);
        // The "connecting" text uses 24sp, while the red warning states use 19sp.
        textStatusMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        mStatusBarView.setVisibility(View.VISIBLE);

        // Slides the bar in from 300 px above over 700 ms; fillAfter keeps it at the final
        // position once the animation ends.
        TranslateAnimation animation = new TranslateAnimation(0f, 0f, -300f, 0f);
        animation.setDuration(700L);
        animation.setFillAfter(true);
        mStatusBarView.startAnimation(animation);
    }

    private void showBleStatusPercent(double percent) {
        if (isMenuViewIsShown()) {
            return;
        }
        // If the bar was not up yet, for example when no connecting event came first, it slides in
        // here with the same animation.
        if (mStatusBarView.getVisibility() != View.VISIBLE) {
            mStatusBarView.setVisibility(View.VISIBLE);
            TranslateAnimation animation = new TranslateAnimation(0f, 0f, -300f, 0f);
            animation.setDuration(700L);
            animation.setFillAfter(true);
            mStatusBarView.startAnimation(animation);
        }
        mStatusBarView.setBackgroundColor(ContextCompat.getColor(this, R.color.enterprise_blue));
        statusLoading.setVisibility(View.VISIBLE);
        // Egyptian language settings format with an English locale so the number uses Western
        // digits; elsewhere the device locale is used. "%.0f" rounds half up, so 42.6 shows as 43
        // followed by a percent sign.
        if (InputHelper.isLanguageIsEgypt()) {
            textStatusMsg.setText(String.format(Locale.ENGLISH, "%s %.0f %%", getString(R.string.syncing), percent));
        } else {
            textStatusMsg.setText(String.format(Locale.getDefault(), "%s %.0f %%", getString(R.string.syncing), percent));
        }
    }

    @Override
    public void showBleStatusFinish() {
        // Ignored while an overlay menu is open.
        if (isMenuViewIsShown()) {
            return;
        }
        if (mStatusBarView.getVisibility() != View.VISIBLE) {
            mStatusBarView.setVisibility(View.VISIBLE);
            TranslateAnimation animation = new TranslateAnimation(0f, 0f, -300f, 0f);
            animation.setDuration(700L);
            animation.setFillAfter(true);
            mStatusBarView.startAnimation(animation);
        }
        // After 1000 ms the bar shows "complete" and the elapsed-time label updates; after 1500 ms
        // it starts sliding out, so "complete" is visible for about half a second.
        mHandler.postDelayed(() -> {
            mStatusBarView.setBackgroundColor(ContextCompat.getColor(this, R.color.enterprise_blue));
            statusLoading.setVisibility(View.GONE);
            textStatusMsg.setText(R.string.complete);
            refreshSyncElapsedTime();
        }, 1000);

        mHandler.postDelayed(this::hideBleStatusBar, 1500);
    }

    @Override
    public void onGetSyncElapsedTime(String elapsedTime) {
        // An empty or null time shows the "no data" text.
        if (TextUtils.isEmpty(elapsedTime)) {
            textSyncElapsedTime.setText(R.string.there_is_no_data);
        } else {
            textSyncElapsedTime.setText(elapsedTime);
        }
    }

    @Override
    public void showThirdPartyAuthorizationConfirmDialog(String message,
                                                         String thirdPartyAuthorization, String clientId,
                                                         String description, String account, String isUploadData) {
        // Not cancelable; OK opens the terms screen with TARGET 944, the description and a map of
        // the authorization, client id, account and upload choice. There is no cancel button.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(R.string.ok, (dialog, which) -> {

                    Intent intent = new Intent(this, TermsAndConditionsActivity.class);
                    Map<String, String> authDataMap = new HashMap<>();
                    authDataMap.put("Authorization", thirdPartyAuthorization);
                    authDataMap.put("clientId", clientId);
                    authDataMap.put("account", account);
                    authDataMap.put("isUploadData", isUploadData);
                    intent.putExtra("TARGET", 944);
                    intent.putExtra("DESCRIPTION", description);
                    intent.putExtra("AUTH_DATA_MAP", (Serializable) authDataMap);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                })
                .setCancelable(false);
        AlertDialogUtils.INSTANCE.showWithScreenWidth(this, builder);
    }

    @Override
    public void hideBleStatusBar() {
        Log.d(TAG, "hideBleStatusBar: " + mStatusBarView.getVisibility());
        // Does nothing when the bar is not visible. The slide-out lasts 700 ms, and only after
        // those 700 ms is the bar set GONE and any top margin reset, so the animation is not cut
        // short.
        if (mStatusBarView.getVisibility() == View.VISIBLE) {
            TranslateAnimation animation = new TranslateAnimation(0f, 0f, 0f, -300f);
            animation.setDuration(700L);
            animation.setFillAfter(false);
            mStatusBarView.startAnimation(animation);
            mHandler.postDelayed(() -> {
                mStatusBarView.setVisibility(View.GONE);
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) mStatusBarView.getLayoutParams();
                params.topMargin = 0;
                mStatusBarView.setLayoutParams(params);
            }, 700);
        }
    }

    @Override
    public void showNewFeatureDialog(@NonNull NewFeatureVersionData versionData) {
        String tag = NewFeatureBottomDialog.Companion.getTAG();
        // Shown only when no fragment with the sheet's tag exists, so repeated calls do not stack
        // sheets.
        if (mFragmentManger.findFragmentByTag(tag) == null) {
            NewFeatureBottomDialog.Companion.newInstance(versionData)
                    .show(mFragmentManger, tag);
        }
    }

    private boolean isMenuViewIsShown() {
        // isShown is true only when the view and all its ancestors are visible.
        return addHealthDataView.isShown() || syncHealthDataView.isShown();
    }

    private void switchFragment() {
        // No switch happens while either overlay menu is open; mTabType keeps whatever the caller
        // set before calling.
        if (isMenuViewIsShown()) {
            return;
        }

        // Greys every tab first; the chosen page method then highlights its own tab.
        initBottomNavigation();

        switch (mTabType) {
            case MAIN_LOGBOOK:
                showMainLogBookPage();
                break;
            case LOGBOOK:
                showLogBookPage();
                break;
            case BODYSIGN:
                showBodySignPage();
                break;
            case SUPPORT:
                showSupportPage();
                break;
            case ABOUT_ME:
                showAboutMePage();
                break;
        }
        // Logs the selected tab name as an analytics event.
        CrashlyticsPackage.INSTANCE.logEvent(this, mTabType.toString(), null);
    }

    private void initBottomNavigation() {
        for (TextView textView : mTVBottomNavigation) {
            textView.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.enterprise_darkgray));
        }
        imgOverView.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_overview_normal));
        imgLogbook.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_logbook_main_normal));
        imgBodySign.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_body_sign));
        imgSupport.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_support_normal));
        imgAboutMe.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_me_normal));
    }

    /**
     * The MAIN_LOGBOOK tab type shows the overview fragment.
     */
    public void showMainLogBookPage() {
        syncDataToolBar.setVisibility(View.VISIBLE);

        textOverView.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.enterprise_blue));
        imgOverView.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_overview_selected));

        // The fragment is added once and afterwards only hidden and shown, so its state survives
        // tab changes. The state-loss-tolerant commits allow the switch after onSaveInstanceState.
        Fragment f = mFragmentManger.findFragmentByTag(OVERVIEW_TAG);
        if (f == null) {
            f = new BeforeOverViewFragment();
            OVERVIEW_TAG = BEFORE_OVER_VIEW_TAG;
            mFragmentManger.beginTransaction()
                    .hide(mCurrentFragment)
                    .add(R.id.frameLayout_Main_Container, f, OVERVIEW_TAG)
                    .commitAllowingStateLoss();
        } else {
            mFragmentManger.beginTransaction().hide(mCurrentFragment).show(f).commitAllowingStateLoss();
        }
        mCurrentFragment = f;
    }

    /**
     * Shows the logbook tab and handles a pending clinic chat notification.
     */
    public void showLogBookPage() {
        syncDataToolBar.setVisibility(View.VISIBLE);

        textLogBook.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.enterprise_blue));
        imgLogbook.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_logbook_main_selected));
        Fragment f = mFragmentManger.findFragmentByTag(LOGBOOK_TAG);
        if (f == null) {
            f = new LogBookFragment();
            // Creation commits at once (commitNow) so that callers such as changeGlucoseFragment
            // and the 9331 result can find the fragment by LOGBOOK_TAG right after switchFragment
            // returns.
            mFragmentManger.beginTransaction()
                    .hide(mCurrentFragment)
                    .add(R.id.frameLayout_Main_Container, f, LOGBOOK_TAG)
                    .commitNowAllowingStateLoss();
        } else {
            mFragmentManger.beginTransaction().hide(mCurrentFragment).show(f).commitAllowingStateLoss();
        }

        mCurrentFragment = f;

        // A clinic chat notification with a STATIC_KEY asks the presenter to check new comments
        // for it and then clears the notification type. Without a key it returns early and the
        // type is kept.
        if (mNotificationType == NotificationType.MATTER_MOST_CLINIC) {
            String tag = getIntent().getStringExtra("STATIC_KEY");
            if (TextUtils.isEmpty(tag)) {
                return;
            }
            mPresenter.checkNewComment(tag);
            mNotificationType = NotificationType.DEFAULT;
        }
    }

    /**
     * Same add-once, then hide/show pattern as the other tabs, with the toolbar visible.
     */
    private void showBodySignPage() {
        syncDataToolBar.setVisibility(View.VISIBLE);

        textBodySign.setTextColor(ContextCompat.getColor(this, R.color.enterprise_blue));
        imgBodySign.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_body_sign_selected));
        Fragment f = mFragmentManger.findFragmentByTag(BODY_SIGN_TAG);
        if (f == null) {
            f = new BodySignFragment();
            mFragmentManger.beginTransaction()
                    .hide(mCurrentFragment)
                    .add(R.id.frameLayout_Main_Container, f, BODY_SIGN_TAG)
                    .commitAllowingStateLoss();
        } else {
            mFragmentManger.beginTransaction().hide(mCurrentFragment).show(f).commitAllowingStateLoss();
        }

        mCurrentFragment = f;
    }

    private void showSupportPage() {
        // The support tab hides the sync toolbar.
        syncDataToolBar.setVisibility(View.GONE);
        textSupport.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.enterprise_blue));
        imgSupport.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_support_selected));

        Fragment f = mFragmentManger.findFragmentByTag(SUPPORT_TAG);
        if (f == null) {
            f = new SupportFragment();
            mFragmentManger.beginTransaction()
                    .hide(mCurrentFragment)
                    .add(R.id.frameLayout_Main_Container, f, SUPPORT_TAG)
                    .commitAllowingStateLoss();
        } else {
            // Reshowing uses commit(), which, unlike the other tabs' reshow, does not allow state
            // loss.
            mFragmentManger.beginTransaction().hide(mCurrentFragment).show(f).commit();
        }

        mCurrentFragment = f;
        // A clinic chat notification names the team and channel whose conversation to open.
        if (getIntent().hasExtra("TEAM_ID")) {
            ((SupportFragment) f).findCareTeam(getIntent().getStringExtra("TEAM_ID"), getIntent().getStringExtra("CHANNEL_ID"));
        }
    }

    /**
     * true hides both the title and the add-conversation icon; false shows only the title and
     * restores the container's gone margin, and the icon stays under showAddConversation's
     * control.
     */
    public void hideSupportTitle(boolean status) {
        if (status) {
            textSupportTitle.setVisibility(View.GONE);
            imgAddConversation.setVisibility(View.GONE);
        } else {
            textSupportTitle.setVisibility(View.VISIBLE);
            ConstraintLayout.LayoutParams containerLayoutParams = (ConstraintLayout.LayoutParams) container.getLayoutParams();
            containerLayoutParams.goneTopMargin = containerGoneMarginTop;
        }
    }

    public void setAddConversationOnClickListener(View.OnClickListener onClickListener) {
        // The add-conversation icon gets no listener in this class; it gets only the one passed
        // here.
        imgAddConversation.setOnClickListener(onClickListener);
    }

    /**
     * Only toggles the icon's visibility; it has no effect on the title.
     */
    public void showAddConversation(boolean show) {
        if (show) {
            imgAddConversation.setVisibility(View.VISIBLE);
        } else {
            imgAddConversation.setVisibility(View.GONE);
        }
    }

    private void showAboutMePage() {

        // About Me has no toolbar, so the gone-top margin goes to 0 and the container reaches the
        // top.
        ConstraintLayout.LayoutParams containerLayoutParams = (ConstraintLayout.LayoutParams) container.getLayoutParams();
        containerLayoutParams.goneTopMargin = 0;

        syncDataToolBar.setVisibility(View.GONE);
        textAboutMe.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.enterprise_blue));
        imgAboutMe.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_me_selected));

        Fragment meFragment = mFragmentManger.findFragmentByTag(ME_TAG);
        if (meFragment == null) {
            meFragment = new MeFragment();
            // The fragment receives fromNewFeature as its "justLogin" argument, both when created
            // and when reshown.
            Bundle bundle = new Bundle();
            bundle.putBoolean("justLogin", fromNewFeature);
            meFragment.setArguments(bundle);
            // commitNow, as for the logbook: onNewIntent switches twice (checkFCM, then again), and
            // the second switch must find this fragment, which holds the notification notice.
            mFragmentManger.beginTransaction()
                    .hide(mCurrentFragment)
                    .add(R.id.frameLayout_Main_Container, meFragment, ME_TAG)
                    .commitNowAllowingStateLoss();
        } else {
            Bundle bundle = new Bundle();
            bundle.putBoolean("justLogin", fromNewFeature);
            meFragment.setArguments(bundle);
            mFragmentManger.beginTransaction().hide(mCurrentFragment).show(meFragment).commitAllowingStateLoss();
        }
        mCurrentFragment = meFragment;
        // A clinic relationship notification tells MeFragment to show its notice, then the type is
        // cleared so it is shown once.
        if (mNotificationType == NotificationType.CLINIC_RELATIONSHIP) {
            ((MeFragment) meFragment).setNotification(true);
            mNotificationType = NotificationType.DEFAULT;
        }
    }

    /**
     * Turns the pending notification type into a tab or screen. Some cases only set mTabType; in
     * onNewIntent the switchFragment that follows then applies it.
     */
    private void checkFCM() {
        switch (mNotificationType) {
            case NEW_POCT_DATA:
                // With a logbook fragment already present, it jumps to the entries sub-page and
                // tells the presenter whether any entries exist before the current UTC time; the
                // tab itself is not switched in that branch.
                mTabType = TabType.LOGBOOK;
                Fragment f = mFragmentManger.findFragmentByTag(LOGBOOK_TAG);
                if (f != null) {
                    LogBookFragment fragment = (LogBookFragment) f;
                    fragment.switchToEntriesFragment();

                    EntriesAlgorithm.getInstance()
                            .queryFirstEntriesHistoryItem(DateFormatTools.getCurrentUTC(), glucoseRecordList -> {
                                if (glucoseRecordList != null && glucoseRecordList.size() > 0) {
                                    mPresenter.checkNewPoctData(true);
                                } else {
                                    mPresenter.checkNewPoctData(false);
                                }
                            });
                } else {
                    switchFragment();
                }
                break;
            case A1C_DATA:
                mTabType = TabType.LOGBOOK;
                switchFragment();
                break;
            case CLINIC_RELATIONSHIP:
                mTabType = TabType.ABOUT_ME;
                switchFragment();
                break;
            case MATTER_MOST_CLINIC:
                // A clinic chat without a STATIC_KEY opens support; one with a key opens the
                // logbook, where showLogBookPage checks the comment.
                if (InputHelper.isEmpty(getIntent().getStringExtra("STATIC_KEY"))) {
                    mTabType = TabType.SUPPORT;
                } else {
                    mTabType = TabType.LOGBOOK;
                }
                switchFragment();
                break;
            case MARKETING_EVENT:
                mPresenter.checkIsSpecialMalaysiaActivity();
                break;
            case CONTROL_CHANNEL:
                SupportChannelWebViewActivity.intent(this, SupportChannel.Status.ControlChannel.getIndex(), false);
                break;
            case GLUCOSE_ARTICLE_RULE:
                mTabType = TabType.SUPPORT;
                break;
            case HEALTH_DATA:
                // The health data sync and body sign tab apply only when the country enables that
                // page; otherwise switchFragment runs with the tab unchanged.
                if (CountryConfig.getInstance().isOpenHealthDataPage()) {
                    mPresenter.healthDataSync();
                    mTabType = TabType.BODYSIGN;
                }
                switchFragment();
                break;
            case NEW_FOLLOWER:
                mTabType = TabType.ABOUT_ME;
                switchFragment();
                // Opens About Me first, then the followers screen.
                FollowersActivity.Companion.intentForResult(this);
                break;
            case DMS_ADD_RELATION:
                goToRelationActivity();
                break;
            default:
                break;
        }
    }

    @Override
    public void showMarkingWebView() {
        SupportChannelWebViewActivity.intent(this, SupportChannel.Status.Marketing.getIndex(), false);
    }

    @Override
    public void startSyncAllDataForMainTask() {

        Logger.INSTANCE.appendLog(LoggerType.Debug, "API_Lot_Warning", "ready SyncAllDataForMainTask");

        // On China builds a fresh login syncs relations first, even though the full sync below is
        // then skipped.
        if (justLogin && BuildConfigUtils.isChina()) {
            mPresenter.syncRelation(NetworkUtil.getConnectivityEnable(this), networkController);
        }

        // Skipped right after login, while a full sync is already running in memory or according
        // to config, or when logout is pending; each condition is logged so the reason can be
        // traced.
        if (justLogin || getIsSyncing() || isNeedLogout || checkConfigIsSyncing()) {

            Logger.INSTANCE.appendLog(LoggerType.Debug, "API_Lot_Warning", "ing SyncAllDataForMainTask, justLogin = " + justLogin);
            Logger.INSTANCE.appendLog(LoggerType.Debug, "API_Lot_Warning", "ing SyncAllDataForMainTask, getIsSyncing = " + getIsSyncing());
            Logger.INSTANCE.appendLog(LoggerType.Debug, "API_Lot_Warning", "ing SyncAllDataForMainTask, isNeedLogout = " + isNeedLogout);
            Logger.INSTANCE.appendLog(LoggerType.Debug, "API_Lot_Warning", "ing SyncAllDataForMainTask, checkConfigIsSyncing = " + checkConfigIsSyncing());

            return;
        }

        Logger.INSTANCE.appendLog(LoggerType.Debug, "API_Lot_Warning", "start SyncAllDataForMainTask");

        // The task is marked as syncing in config and registered on EventBus before the presenter
        // runs it; the sync-complete network event unregisters it.
        syncAllDataForMainTask = new SyncAllDataForMainTask(this, false);
        syncAllDataForMainTask.setSyncAllConfig(true);
        syncAllDataForMainTask.registerEventBus();
        mPresenter.syncAllData(syncAllDataForMainTask);
    }

    @Override
    public void sendBroadcastStartSyncMeter() {
        // Sends the connecting action as a system broadcast.
        sendBroadcast(new Intent("com.belmerix.android.ble.connecting"));
    }

    @Override
    public void uploadLogToSlack() {
        // Uploads the missing-token log only when a network is available.
        if (checkHaveNetworkToShowToast()) {
            UploadLogToSlack uploadLogToSlack = new UploadLogToSlack(MainActivity.this, "無法取得 firebase token", false);
            uploadLogToSlack.start();
        }
    }

    @Override
    public void initUmengCrashlytics() {
        // Sets up Umeng crash reporting.
        CrashlyticsPackage.INSTANCE.initUmengPermission(this);
    }

    @Override
    public void showNoNetToast() {
        Toast.makeText(this, R.string.please_check_connection, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.d(TAG, "onNewIntent: mTabType " + mTabType);

        setIntent(intent);
        TabType type = (TabType) getIntent().getSerializableExtra(MAIN_TAB_TYPE);
        this.isFromMeterPair = getIntent().getBooleanExtra("fromMeterPair", false);
        this.showBattery = getIntent().getBooleanExtra("showBattery", false);
        final String meterSn = getIntent().getStringExtra("meterSn");

        String notificationTag = intent.getStringExtra("notification_tag");
        // A non-empty "notification_tag" is passed on to the chat bot check.
        if (notificationTag != null && !notificationTag.isEmpty()) {
            EinsteinCustomer.INSTANCE.checkChatBotEinsteinIntent(this, notificationTag);
        }

        // The battery dialog shows the meter serial from the "meterSn" extra.
        if (showBattery) {
            showLowBatteryDialog(meterSn);
        }

        if (isFromMeterPair) {
            checkFromMeterPairNotLogin();
        }

        // The tab switches only when the new intent names a different tab. The page methods then
        // still see the previous mNotificationType, because the new one is read below.
        if (type != null && type != mTabType) {
            mTabType = type;
            switchFragment();
            Log.d(TAG, "onNewIntent: mTabType " + mTabType);
        }

        mNotificationType = NotificationType.getNotificationType(intent.getIntExtra("broadcastType",
                NotificationType.DEFAULT.getValue()));

        checkRelationQRCode();

        // Without a notification type nothing more happens. Otherwise the notification is
        // dispatched, the page is switched again, and the meter list reloads to restart the scan
        // chain.
        if (mNotificationType == NotificationType.DEFAULT) {
            return;
        }

        checkFCM();
        switchFragment();
        mPresenter.getUserMeter();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG, "onRestart: ");
    }

    @Override
    protected void onStart() {
        // Registrations made here are undone in onStop.
        super.onStart();
        Log.d(TAG, "onStart: ");
        EinsteinCustomer.INSTANCE.setActivityStatus(this, true);
        EventBus.getDefault().register(this);

        // RECEIVER_NOT_EXPORTED blocks the app-defined actions from other apps, while system
        // broadcasts such as the Bluetooth state still arrive.
        registerReceiver(mReceiver, getIntentFilter(), RECEIVER_NOT_EXPORTED);

        // Each start reloads the meter list, which runs the permission, Bluetooth, GPS and scan
        // checks again.
        mPresenter.getUserMeter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Where the country uses ZenDesk, the badge poll starts; mCheckCommentRunnable posts
        // itself again every two minutes until onPause removes it.
        if (countryConfig.isZenDesk()) {
            mHandler.post(mCheckCommentRunnable);
        }
        mPresenter.checkUnShowBroadcast();
        mPresenter.updateSupportBadge();
        // Runs each time the screen returns: unshown broadcasts, the support badge, pending meter
        // binding uploads and the elapsed-time label.
        checkOnBindMeterInfoUpload();
        refreshSyncElapsedTime();

        checkNotificationPermission();
    }

    private void checkNotificationPermission() {
        // Stored as "true" until the user declines, after which
        // setConfigCancelPermissionNotification stores "false" and the request is never made
        // again. It applies only on Android 13 and later, when the permission is still missing.
        String notificationConfig = configurationService.getConfig(getString(R.string.config_section_request_permission),
                getString(R.string.config_name_notification_permission),
                "true");
        boolean noPermissionButAllowRequest = Boolean.parseBoolean(notificationConfig);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!EasyPermissions.hasPermissions(this, permsNotification) && noPermissionButAllowRequest) {
                requestPermission(permsNotification, PERMISSION_CODE_NOTIFICATIONS, getString(R.string.notification_permission));
            }
        }
    }

    private void refreshSyncElapsedTime() {
        // Reads the last meter sync time from config, "" when none; the presenter turns it into
        // the label text passed to onGetSyncElapsedTime.
        String lastSyncTime = configurationService.getConfig(getString(R.string.config_section_meter),
                getString(R.string.config_name_meter_last_updated_time),
                "");
        mPresenter.getSyncElapsedTime(new ElapsedTime(this), lastSyncTime);
    }

    private IntentFilter getIntentFilter() {
        // The custom token-discard action is in the filter, but the receiver's switch has no case
        // for it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        filter.addAction("com.belmerix.gp920.discard_token_finish");
        filter.addAction("com.belmerix.gp920.pair_glucose_upload_finish");
        return filter;
    }

    private boolean checkBlueToothPermission() {
        // True means the permission is missing; below Android 12 it always returns false, since
        // those runtime permissions do not exist there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !EasyPermissions.hasPermissions(this, permsBlueTooth);
    }

    /**
     * Runs through guards in order, each of which logs and returns: a connection already in
     * progress; incremental scans on the China or China-stage server; no meters; missing Bluetooth
     * permission (Android 12+), which triggers a request; missing location permission, which
     * triggers a request; Bluetooth off; GPS off.
     */
    public void startScanMeter(boolean isSyncAll) {
        if (mPresenter.checkIsConnecting()) {
            onLogged("連線中，無法掃描");
            return;
        }

        this.isSyncAll = isSyncAll;

        // On CHINA or CHINA_STAGE servers only sync-all scans continue; for example
        // startScanMeter(false) from onCheckGps stops here, while the toolbar's
        // startScanMeter(true) goes on.
        if (!isSyncAll && countryConfig.getServerType() == ServerType.CHINA) {
            return;
        }

        if (!isSyncAll && countryConfig.getServerType() == ServerType.CHINA_STAGE) {
            return;
        }

        if (mMeterList.size() == 0) {
            onLogged("Local DB 內沒有藍牙 Meter");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !EasyPermissions.hasPermissions(this, permsBlueTooth)) {
            onLogged("使用者藍牙權限是否給予： false");

            onLogged("要求使用者給予藍牙權限");
            requestPermission(permsBlueTooth, PERMISSION_CODE_BLUETOOTH, getString(R.string.bluetooth_with_locate_premission));
            return;
        }

        if (!EasyPermissions.hasPermissions(this, permsLocation)) {
            onLogged("使用者 GPS 權限是否給予： false");

            onLogged("要求使用者給予 GPS 權限");
            requestPermission(permsLocation, PERMISSION_CODE_LOCATION, getString(R.string.bluetooth_with_locate_premission));
            return;
        }

        if (!isOpenBle) {
            onLogged("使用者藍牙開啟狀態： false");
            return;
        }

        if (!isOpenGps) {
            onLogged("使用者 GPS 開啟狀態： false");
            return;
        }

        onLogged("使用者 GPS 權限是否給予： true\n使用者藍牙權限是否給予： true");
        onLogged("使用者 GPS 開啟狀態： true \n使用者藍牙開啟狀態： true");

        // A pending first-pair flag, default "false", turns this scan into sync-all and is reset
        // to "false", so only the first scan after pairing is affected.
        String isFirstPair = configurationService.getConfig(getString(R.string.config_section_meter_pair),
                getString(R.string.config_section_meter_pair_first_pair),
                "false");

        boolean isFirstPairBool = Boolean.parseBoolean(isFirstPair);
        if (isFirstPairBool) {
            this.isSyncAll = true;
            isSyncAll = true;
            configurationService.setConfig(getString(R.string.config_section_meter_pair),
                    getString(R.string.config_section_meter_pair_first_pair),
                    "false");
        }

        onLogged("========== 首頁 開始掃描裝置 ==========");
        // The presenter receives the final mode, which may have been forced to true above.
        mPresenter.startScan(isSyncAll);
    }

    /**
     * Request codes for EasyPermissions requests; onPermissionsGranted and onPermissionsDenied
     * tell the three kinds apart by these values.
     */
    private static final int PERMISSION_CODE_BLUETOOTH = 631;
    private static final int PERMISSION_CODE_LOCATION = 632;
    private static final int PERMISSION_CODE_NOTIFICATIONS = 633;

    /**
     * Builds an EasyPermissions request with the given rationale text and OK/Cancel buttons;
     * results come back through onRequestPermissionsResult.
     */
    private void requestPermission(String[] perms, int requestCode, String message) {
        EasyPermissions.requestPermissions(new PermissionRequest.Builder(this, requestCode, perms).setRationale(message)
                .setPositiveButtonText(R.string.ok)
                .setNegativeButtonText(R.string.cancel)
                .build());
    }

    private void showBleDialog() {
        // The system enable-Bluetooth prompt is launched once; onActivityResult with
        // BLE_REQUEST_CODE clears the flag, and the adapter-state receiver notices if the user
        // turns Bluetooth on.
        if (isShowBleDialog) {
            return;
        }
        isShowBleDialog = true;
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), BLE_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions turns the raw result into onPermissionsGranted and onPermissionsDenied
        // calls.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Granted Bluetooth or location permission reloads the meter list, which asks for the next
        // missing permission or moves on to the Bluetooth check; a granted notification permission
        // needs no action.
        if (requestCode == PERMISSION_CODE_BLUETOOTH || requestCode == PERMISSION_CODE_LOCATION) {
            Log.d(TAG, "onPermissionsGranted: PERMISSION_CODE_LOCATION" + requestCode);
            mPresenter.getUserMeter();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Picks the explanation text by request code: notification text for notifications, the
        // Bluetooth-and-location text for the rest.
        String content = requestCode == PERMISSION_CODE_NOTIFICATIONS ? getString(R.string.notification_permission)
                : getString(R.string.bluetooth_with_locate_premission);
        // Permanent denial leads to the app settings dialog, and for notifications it also stops
        // future requests; an ordinary denial shows an explanation whose OK stops future
        // notification requests.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            if (requestCode == PERMISSION_CODE_NOTIFICATIONS) {
                setConfigCancelPermissionNotification();
                Logger.INSTANCE.appendLog(LoggerType.Debug,
                        "MainActivity",
                        "Cancel request notification permission");
            }
            moveToSettingOpenPermission(content);
        } else {
            showPermissionDialog(requestCode, content);
        }
    }

    private void moveToSettingOpenPermission(String content) {
        // Shows EasyPermissions' dialog that leads to the app's settings page, with the given
        // explanation.
        new AppSettingsDialog.Builder(this).setTitle(R.string.setting).setRationale(content).build().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("onActivityResult", "" + requestCode + resultCode);
        // Dispatches by request code; results for codes with no branch are ignored.
        if (requestCode == BLE_REQUEST_CODE) {
            isShowBleDialog = false;
        } else if (requestCode == 892) {
            // Opens the returned team and channel only when the support fragment is the one
            // showing.
            if (resultCode == RESULT_OK && mCurrentFragment.getTag().equals(SUPPORT_TAG)) {
                ((SupportFragment) mCurrentFragment).findCareTeam(data.getStringExtra("TEAM_ID"),
                        data.getStringExtra("CHANNEL_ID"));
            }
        } else if (requestCode == BODY_SIGN_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                mTabType = TabType.BODYSIGN;
                switchFragment();
            }
        } else if (requestCode == UPDATE_APP_REQUEST_CODE) {
            switch (resultCode) {
                case RESULT_CANCELED:
                    Log.d("RESULT_CANCELED  :", "更新拒絕或取消" + resultCode);
                    break;
                // in-app update failed
                case 1:
                    Log.d("RESULT_IN_APP_FAILED:", "更新失敗" + resultCode);
                    SlackTools.getInstance()
                            .sendAppMessageFromSlack("MainActivity", "onActivityResult: Update flow failed!");
                    break;
            }
        } else if (requestCode == INSTALL_PACKAGE_REQUEST_CODE) {
            // Without install permission on Android O and later, the permission dialog opens
            // again, so the user is asked until they grant it.
            if (resultCode == RESULT_OK) {
                appVersionUtils.installAPK(this);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    appVersionUtils.openInstallPermissionDialog(this, INSTALL_PACKAGE_REQUEST_CODE);
                }
            }
        } else if (requestCode == 9331) {
            // On success, switches to the logbook tab and its HbA1c sub-page; the fragment is
            // looked up after switchFragment and skipped if it is missing.
            if (resultCode == RESULT_OK) {
                mTabType = TabType.LOGBOOK;
                switchFragment();

                final LogBookFragment logBookFragment = (LogBookFragment) mFragmentManger.findFragmentByTag(LOGBOOK_TAG);
                if (logBookFragment != null) {
                    logBookFragment.switchToHbA1cFragment();
                }
            }
        } else if (requestCode == LIFE_SCHEDULE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // A completed life schedule leads to checkIsRegister(true), then the relation QR
                // code check.
                mPresenter.checkIsRegister(true);

                checkRelationQRCode();
            }
        } else if (requestCode == 4007) {

            if (resultCode == RESULT_OK) {

                // A successful result switches to About Me unless that tab is already selected.
                if (mTabType != TabType.ABOUT_ME) {
                    mTabType = TabType.ABOUT_ME;
                    switchFragment();
                }
            }
        }
    }

    private void showGpsDialog() {
        // One dialog at a time; both buttons clear the flag. The settings button opens location
        // settings, and turning GPS on there reaches the receiver's provider-change case.
        if (isShowGpsDialog) {
            return;
        }
        isShowGpsDialog = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(R.string.bluetooth_with_locate_premission)
                .setPositiveButton(R.string.setting, (dialog, which) -> {
                    isShowGpsDialog = false;
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> isShowGpsDialog = false);
        AlertDialogUtils.INSTANCE.showWithScreenWidth(this, builder);
    }

    private void showPermissionDialog(int requestCode, String content) {
        // For notifications, OK both closes the dialog and stores the decline so the permission is
        // not requested again; for other codes OK only closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(content)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    if (requestCode == PERMISSION_CODE_NOTIFICATIONS) {
                        setConfigCancelPermissionNotification();
                        Logger.INSTANCE.appendLog(LoggerType.Debug,
                                "MainActivity",
                                "Cancel request notification permission");
                    }
                });
        AlertDialogUtils.INSTANCE.showWithScreenWidth(this, builder);
    }

    private void setConfigCancelPermissionNotification() {
        // Stores "false" under the notification permission config read by
        // checkNotificationPermission.
        configurationService.setConfig(getString(R.string.config_section_request_permission),
                getString(R.string.config_name_notification_permission),
                "false");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: ");

        // Stops the support badge poll started in onResume.
        if (countryConfig.isZenDesk()) {
            mHandler.removeCallbacks(mCheckCommentRunnable);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop: ");
        // Leaving the screen stops any scan, hides the status bar, clears the sync status and
        // config, marks chat as inactive and broadcasts a disconnect; it then drops the EventBus
        // and receiver registrations made in onStart.
        if (isOpenBle) {
            mPresenter.stopScan();
        }

        if (mStatusBarView.getVisibility() == View.VISIBLE) {
            hideBleStatusBar();
        }

        mPresenter.setMeterSyncStatus(false);
        mPresenter.setSyncMeterConfig(false);

        EinsteinCustomer.INSTANCE.setActivityStatus(this, false);

        sendBroadcast(new Intent("com.belmerix.android.ble.disconnect"));

        EventBus.getDefault().unregister(this);
        unregisterReceiver(mReceiver);
        stopLoadingViewDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: ");

        // Local data is wiped only when a logout is pending; the presenter is released in every
        // case.
        if (isNeedLogout) {
            cleanDBLogout();
        }

        EinsteinCustomer.INSTANCE.closeEinstein(this);

        mPresenter.release();
    }

    /**
     * Wipes local state on logout and closes the app's activity stack.
     */
    public void cleanDBLogout() {
        //清資料
        SharedPreferences mPreference = getApplicationContext().getSharedPreferences(this.getPackageName(),
                Context.MODE_PRIVATE);
        // Clears the preferences file named after the package; apply() writes it in the
        // background.
        mPreference.edit().clear().apply();

        new ClearDB(this);

        // reset account status
        AccountStatus.clearInstance();
        // Resets AccountStatus and creates a new instance with an empty value.
        AccountStatus.getInstance("");

        // Finishes this activity and every activity below it in the task with the same affinity.
        finishAffinity();
    }

    private void intentToLauncherScreenActivity() {
        Intent intent = new Intent(this, LauncherScreenActivity.class);
        intent.putExtra("classTag", "MainActivity");
        // NEW_TASK with CLEAR_TASK replaces the whole task, finishing this activity; the
        // "classTag" extra tells the launcher the caller was MainActivity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Saves the selected tab so a recreated activity can return to it.
        outState.putSerializable(MAIN_TAB_TYPE, mTabType);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        TabType type = (TabType) savedInstanceState.getSerializable(MAIN_TAB_TYPE);
        // A restored tab different from the current one is applied with switchFragment; a saved
        // null tab is also assigned when it differs.
        if (type != mTabType) {
            mTabType = type;
            switchFragment();
        }
    }

    @Override
    public void onCheckBle(boolean status) {
        isOpenBle = status;
        if (!status) {
            showBleDialog();
        } else {
            mPresenter.checkGps();
        }
    }

    @Override
    public void onCheckGps(boolean status) {
        isOpenGps = status;
        if (!status) {
            showGpsDialog();
        } else {
            startScanMeter(false);
        }
    }

    @Override
    public void onGetUserMeter(ArrayList<String> meterList) {
        mMeterList = meterList;
        if (meterList.size() > 0) {
            if (checkBlueToothPermission()) {
                requestPermission(permsBlueTooth,
                        PERMISSION_CODE_BLUETOOTH,
                        getString(R.string.bluetooth_with_locate_premission));
            } else {
                mPresenter.checkBle();
            }
        }
    }

    private void checkAppVersion() {
        // Runs only in release builds with a network. China builds check through the network
        // controller with a fixed version string; others start the in-app update flow with
        // UPDATE_APP_REQUEST_CODE.
        if (BuildConfigUtils.isRelease()) {
            if (!checkHaveNetworkToShowToast()) {
                return;
            }
            if (BuildConfig.IS_CHINA) {
                appVersionUtils.checkAppVersion(networkController, "2.0.25");
            } else {
                appVersionUtils.checkAppVersion(this, UPDATE_APP_REQUEST_CODE);
            }
        }
    }

    @Override
    public void showSupportBadge(boolean show, long count) {
        if (show) {
            mGroupSupportBadge.setVisibility(View.VISIBLE);
            textSupportUnread.setText(String.valueOf(count));
        } else {
            mGroupSupportBadge.setVisibility(View.GONE);
        }
    }

    @Override
    public void showGlucoseView() {
        Fragment entriesFragment = mFragmentManger.findFragmentByTag("EntriesFragment");
        if (entriesFragment != null) {
            ((EntriesFragment) entriesFragment).readingsScrollToTop();
        }
    }

    @Override
    public void showGlucoseCommentView(int glucoseId) {
        // An id of 0 means no record, so nothing opens.
        if (glucoseId == 0) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra(GlucoseRecord.ID, glucoseId);
        intent.setClass(this, GlucoseResultInformationActivity.class);
        startActivity(intent);
    }

    @Override
    public void showLifeScheduleView() {
        Intent intent = new Intent();
        intent.putExtra("isRegister", true);
        intent.setClass(this, LifeScheduleActivity.class);
        startActivityForResult(intent, LIFE_SCHEDULE_REQUEST_CODE);
    }

    @Override
    public void showPrivacyPolicyView() {
        Logger.INSTANCE.appendLog(LoggerType.Debug, "API_Lot_Warning", "showPrivacyPolicyView");

        Intent intent = new Intent();
        intent.putExtra("isCheckPrivacy", true);
        intent.putExtra("TARGET", 368);
        intent.setClass(this, TermsAndConditionsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        finish();
    }

    @Override
    public void showLowBatteryDialog(String meterSn) {

        SubTitleDialog.Builder builder = new SubTitleDialog.Builder(this, R.style.CareBaseDialogStyle);
        builder.setTitle(R.string.low_battery);
        builder.setMessage(String.format(getString(R.string.device_change_battery), meterSn), Gravity.CENTER);
        builder.setPositiveButton(R.string.i_got_it, null);
        builder.show();
    }

    @Override
    public void onGetSyncResult(ArrayList<GlucoseRecordEntity> errorEntityGlucose,
                                ArrayList<GlucoseRecordEntity> correctEntityGlucose,
                                ArrayList<GlucoseRecordEntity> correctEntityKetones,
                                int noRoleDataCount,
                                int errorTimeDataCount,
                                int errorMeterSnDataCount) {

        // A dialog appears only when a list is non-empty or records of other users exist; time and
        // serial error counts alone do not trigger it. For example, 0 records with
        // errorTimeDataCount 3 takes the else branch, which hides the bar and starts an
        // incremental scan again.
        if (errorEntityGlucose.size() != 0 || correctEntityGlucose.size() != 0 || correctEntityKetones.size() != 0 || noRoleDataCount != 0) {
            SyncCompletedController controller = new SyncCompletedController(this,
                    new SyncCompletedController.SyncCompletedListener() {
                        @Override
                        public void changeGlucoseFragment() {
                            // Both listener methods switch to the logbook tab and then pick a
                            // sub-page. showLogBookPage commits a new fragment at once, so the
                            // lookup right after can find it.
                            mTabType = TabType.LOGBOOK;
                            switchFragment();

                            final LogBookFragment logBookFragment = (LogBookFragment) mFragmentManger.findFragmentByTag(LOGBOOK_TAG);
                            if (logBookFragment != null) {
                                logBookFragment.switchToEntriesFragment();
                            }
                        }

                        @Override
                        public void changeKetonesFragment() {
                            mTabType = TabType.LOGBOOK;
                            switchFragment();

                            final LogBookFragment logBookFragment = (LogBookFragment) mFragmentManger.findFragmentByTag(LOGBOOK_TAG);
                            if (logBookFragment != null) {
                                logBookFragment.switchToKetonesFragment();
                            }
                        }
                    });
            controller.setErrorTimeEntities(errorEntityGlucose);
            controller.setCorrectGlucoseEntities(correctEntityGlucose);
            controller.setCorrectKetonesEntities(correctEntityKetones);
            controller.setOtherUidCount(noRoleDataCount);

            controller.setInvalidTimeDataCount(errorTimeDataCount);
            controller.setErrorMeterSnDataCount(errorMeterSnDataCount);

            controller.setTransTotal(transTotal);
            controller.setTransCount(transCount);

            // After the dialog, local records that have not synced yet are uploaded. The analytics
            // count leaves out ketones: 5 correct, 1 error and 2 other-user records report "8".
            controller.showSyncCompletedDialog();
            UploadGlucoseRecordQueue.Companion.getInstance().uploadLocalEntityListHaveNotSync();
            mixPanelHelper.triggerSyncGlucose(MixPanelHelper.MixPanelEvent.SyncGlucose,
                    String.valueOf(correctEntityGlucose.size() + errorEntityGlucose.size() + noRoleDataCount));

        } else {
            if (mStatusBarView.getVisibility() == View.VISIBLE) {
                hideBleStatusBar();
            }
            startScanMeter(false);
        }
        // Both refreshes are broadcast on every result, with or without the dialog.
        refreshLogbook();
        refreshOverview();
    }

    private void showPairFailUnClickPermission() {
        // Explains the failed pairing with a GIF from GIFTransnationalUtils.
        int pairImgPermission = GIFTransnationalUtils.INSTANCE.getPairPermissionTeachGif();
        SubTitleDialog.Builder builder = new SubTitleDialog.Builder(this,
                R.style.CareBaseDialogStyle).setTitle(R.string.pair_fail)
                .setSubTitle(R.string.pair_fail_sub_title, Gravity.LEFT)
                .setMessage(R.string.pair_fail_permission_content, Gravity.LEFT)
                .setPositiveButton(R.string.i_got_it, null)
                .setGif(pairImgPermission);
        builder.show();
    }

    private void showBleIsNotOpen() {
        // Red warning bar at 19sp: slides in like the others and starts sliding out after 1500 ms.
        mStatusBarView.setVisibility(View.VISIBLE);
        mStatusBarView.setBackgroundColor(ContextCompat.getColor(this, R.color.enterprise_red));
        statusLoading.setVisibility(View.GONE);
        textStatusMsg.setText(R.string.turn_bluetooth_on_for_meter_syncing);
        textStatusMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);

        TranslateAnimation animation = new TranslateAnimation(0f, 0f, -300f, 0f);
        animation.setDuration(700L);
        animation.setFillAfter(true);
        mStatusBarView.startAnimation(animation);
        mHandler.postDelayed(this::hideBleStatusBar, 1500);
    }

    @Override
    public void onNotFindDevice() {
        // Red "keep the meter close" bar; it appears without the slide-in and starts hiding after
        // 2000 ms.
        mStatusBarView.setVisibility(View.VISIBLE);
        mStatusBarView.setBackgroundColor(ContextCompat.getColor(this, R.color.enterprise_red));
        statusLoading.setVisibility(View.GONE);
        textStatusMsg.setText(R.string.keep_the_meter_close_to_your_phone_syncBar);
        textStatusMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        mHandler.postDelayed(this::hideBleStatusBar, 2000);
    }

    @Override
    public void onCheckRegister(String point) {
        String message = getString(R.string.point_confirm_you_get_reward_points, point);
        if (countryConfig.isPoint()) {
            CrashlyticsPackage.INSTANCE.logEvent(this, "OOBE_生活作息_註冊點數", null);
            new PointConfirmDialog(this, getString(R.string.coupon_register_meter_dialog), message, this, 2).show();
        }
    }

    @Override
    public void showRegisterDialog(String point) {
        // Same check as onCheckRegister, but passes the point string as the message and 3 as the
        // last argument.
        if (countryConfig.isPoint()) {
            new PointConfirmDialog(this, getString(R.string.coupon_register_meter_dialog), point, this, 3).show();
        }
    }

    @Override
    public void showNotificationMsg(final String msg) {
        Log.d(TAG, "showNotificationMsg: " + msg);
        if (!isBroadcastInShow) {
            isBroadcastInShow = true;
            showNotificationBar(msg);
            mNotificationBarView.setOnTouchListener(this);
            mHandler.postDelayed(mHideNotificationRunnable, 5700);
        }
    }

    @Override
    public void showSystemPostDialog(String title, String message) {
        Log.d("notificationShow", "main case: ");
        // Skipped while the activity is finishing; the dialog is not cancelable and has a single
        // dismiss button.
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.i_got_it), null);
            AlertDialogUtils.INSTANCE.showWithScreenWidth(this, builder);
        }
    }

    @Override
    public void showSpecialMalaysiaMarketingDialog(String title, String content, int positive) {
        // Same pattern as showSystemPostDialog, with the button text given as a string resource
        // id.
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title)
                    .setMessage(content)
                    .setCancelable(false)
                    .setPositiveButton(getString(positive), null);
            AlertDialogUtils.INSTANCE.showWithScreenWidth(this, builder);
        }
    }

    @Override
    public void showNewFollowerDialog(@NonNull String nickname) {
        // Shows the follower's nickname as the message with a single OK button.
        new IOSDialog.Builder(this, R.style.CareBaseDialogStyle)
                .setTitle(getString(R.string.new_follower_notification_title))
                .setMessage(nickname)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    @Override
    public void showDeleteFollowerDialog(@NonNull String nickname) {
        new SubTitleDialog.Builder(this, R.style.CareBaseDialogStyle).setTitle(getString(R.string.delete_follower_notification_title))
                .setMessage(nickname, Gravity.CENTER)
                .setPositiveButton(R.string.i_got_it, null)
                .show();
    }

    @Override
    public void showMarketingMsg(String title, String message) {
        // Refreshes the support conversations first when that tab is showing; "go to check" opens
        // the marketing web view and "later" just closes.
        if (mCurrentFragment instanceof SupportFragment) {
            SupportFragment supportFragment = (SupportFragment) mCurrentFragment;
            supportFragment.refreshConversations();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.later, null)
                .setNegativeButton(R.string.go_to_check, ((dialog, which) -> showMarkingWebView()));
        AlertDialogUtils.INSTANCE.showWithScreenWidth(this, builder);
    }

    @Override
    public void showDeleteAccountDialog(String title, String message) {
        SubTitleDialog.Builder builder = new SubTitleDialog.Builder(this, R.style.CareBaseDialogStyle);
        builder.setTitle(title);
        builder.setMessage(message, Gravity.CENTER);
        // Acknowledging a deleted account runs the logout flow: mark the logout, discard the token
        // (or broadcast the finish when offline), log out of customer service and open the
        // launcher.
        builder.setPositiveButton(R.string.i_got_it, (dialog, integer) -> {
            isNeedLogout = true;
            initCheckLogout();
            CustomerServiceManager.INSTANCE.logout();
            intentToLauncherScreenActivity();
            return null;
        });
        builder.show();
    }

    @Override
    public void showDMSAddRelationDialog() {
        // The invitation text is filled with the "name" entry of the stored relation data.
        Map authDataMap = getRelationDataFromConfig();
        String message = String.format(Locale.getDefault(),
                getString(R.string.care_team_invitation_message),
                authDataMap.get("name"));
        SubTitleDialog.Builder builder = new SubTitleDialog.Builder(this, R.style.CareBaseDialogStyle);
        builder.setTitle(getString(R.string.care_team_invitation_title));
        builder.setMessage(message, Gravity.CENTER);
        builder.setPositiveButton(R.string.navigate_to_care_team_now, (dialog, integer) -> {
            goToRelationActivity();
            return null;
        });
        builder.setNegativeButton(R.string.not_now, (dialog, integer) -> null);
        builder.show();
    }

    @Override
    public void cancelMeterSync() {
        // Unregistering stops all three event handlers until the next onStart registers again; the
        // isRegistered check avoids unregistering twice.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void cancelAllAPI() {
        NetworkController.getInstance().cancelAllRequest();
    }

    public void refreshOverview() {
        // This and the next two methods each send a single action broadcast that the listening
        // screens react to.
        sendBroadcast(new Intent("com.belmerix.gp920.action_refresh_overview"));
    }

    @Override
    public void refreshLogbook() {
        sendBroadcast(new Intent("com.belmerix.gp920.action_refresh_logbook"));
    }

    @Override
    public void refreshAboutMe() {
        sendBroadcast(new Intent("com.belmerix.gp920.action_refresh_clinic_relations"));
    }

    @Override
    public void onClick(View v) {
        // Any click ends the "just logged in" and "from meter pair" states, so later sync and
        // coupon checks treat the session as normal.
        justLogin = false;
        isFromMeterPair = false;
        switch (v.getId()) {
            case R.id.tv_Main_Bottom_Navigation_OverView:
                // Tapping the selected tab again does nothing; the same holds for the four tab
                // cases below.
                if (mTabType == TabType.MAIN_LOGBOOK) {
                    return;
                }
                mTabType = TabType.MAIN_LOGBOOK;
                switchFragment();
                break;
            case R.id.tv_Main_Bottom_Navigation_LogBook:
                if (mTabType == TabType.LOGBOOK) {
                    return;
                }
                mTabType = TabType.LOGBOOK;
                switchFragment();
                break;
            case R.id.tv_Main_Bottom_Navigation_Bodysign:
                if (mTabType == TabType.BODYSIGN) {
                    return;
                }
                mTabType = TabType.BODYSIGN;
                switchFragment();
                break;
            case R.id.tv_Main_Bottom_Navigation_Support:
                if (mTabType == TabType.SUPPORT) {
                    return;
                }
                mTabType = TabType.SUPPORT;
                switchFragment();
                break;
            case R.id.tv_Main_Bottom_Navigation_AboutMe:
                if (mTabType == TabType.ABOUT_ME) {
                    return;
                }
                mTabType = TabType.ABOUT_ME;
                switchFragment();
                break;

            case R.id.imgMainActivityToolBarSyncMeter:
                // Where blood pressure Bluetooth sync is allowed, the button opens the sync menu
                // instead of scanning at once.
                if (countryConfig.isAllowSyncBpmWithBle()) {
                    syncHealthDataView.setVisibility(View.VISIBLE);
                    break;
                }

                MeterDAO meterDAO = new MeterDAO(this);
                ArrayList<String> meterList = meterDAO.getAllBlueToothMeterSerial();
                // The meter list comes fresh from the database here, not from mMeterList.
                if (meterList.isEmpty()) {
                    Toast.makeText(this, R.string.please_add_at_least_one_meter, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!isOpenBle) {
                    showBleIsNotOpen();
                    return;
                }
                // Sets the query-all flag to "1", then scans in sync-all mode; the 2500 ms
                // debounce drops repeated taps.
                configurationService.setConfig(getString(R.string.config_section_meter),
                        getString(R.string.config_name_meter_query_all_flag),
                        "1");
                if (meterSyncButtonCanPress) {
                    meterSyncButtonCanPress = false;
                    startScanMeter(true);
                    new Handler().postDelayed(() -> meterSyncButtonCanPress = true, 2500);
                }
                break;
            case R.id.imgMainActivityToolBarManualAdd:
                // Ignored while the status bar is showing, so entries cannot be added during a
                // sync.
                if (isStatusBarViewShowing()) {
                    return;
                }
                if (countryConfig.isOpenHealthDataPage()) {
                    addHealthDataView.setVisibility(View.VISIBLE);
                } else {
                    Intent intent = new Intent(this, NewGlucoseResultActivity.class);
                    // NO_HISTORY keeps the entry screen off the back stack once the user leaves
                    // it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intent);
                }
                break;

            case R.id.imgIncludeAddHealthDataClose:
                addHealthDataView.setVisibility(View.GONE);
                break;

            case R.id.imgIncludeAddDataHealthGlucose:
            case R.id.textIncludeAddDataHealthGlucose:
                Intent intent = new Intent(this, NewGlucoseResultActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
                addHealthDataView.setVisibility(View.GONE);
                break;

            case R.id.imgIncludeAddHealthDataHbA1c:
            case R.id.textIncludeAddHealthDataHbA1c:
                InputHbA1cActivity.Companion.intent(this);
                addHealthDataView.setVisibility(View.GONE);
                break;

            case R.id.imgIncludeAddHealthDataBloodPressure:
            case R.id.textIncludeAddHealthDataBloodPressure:
                // Opens blood pressure entry with false here and true from the sync menu;
                // RESULT_OK with BODY_SIGN_REQUEST_CODE switches to the body sign tab.
                InputBloodPressureActivity.Companion.intent(this, false, BODY_SIGN_REQUEST_CODE);
                addHealthDataView.setVisibility(View.GONE);
                break;

            case R.id.imgIncludeSyncHealthDataClose:
                syncHealthDataView.setVisibility(View.GONE);
                break;

            case R.id.imgIncludeSyncDataHealthGlucose:
            case R.id.textIncludeSyncDataHealthGlucose:
                // Same checks as the toolbar sync button, except that the menu closes before the
                // Bluetooth check, and a connecting broadcast goes out before the sync-all scan.
                ArrayList<String> bluetoothMeterSerials = new MeterDAO(this).getAllBlueToothMeterSerial();
                if (bluetoothMeterSerials.isEmpty()) {
                    Toast.makeText(this, R.string.please_add_at_least_one_meter, Toast.LENGTH_SHORT).show();
                    return;
                }
                syncHealthDataView.setVisibility(View.GONE);
                if (!isOpenBle) {
                    showBleIsNotOpen();
                    return;
                }
                configurationService.setConfig(getString(R.string.config_section_meter),
                        getString(R.string.config_name_meter_query_all_flag),
                        "1");
                if (meterSyncButtonCanPress) {
                    meterSyncButtonCanPress = false;

                    sendBroadcast(new Intent("com.belmerix.android.ble.connecting"));
                    startScanMeter(true);

                    new Handler().postDelayed(() -> meterSyncButtonCanPress = true, 2500);
                }
                break;

            case R.id.imgIncludeSyncHealthDataBloodPressure:
            case R.id.textIncludeSyncHealthDataBloodPressure:
                InputBloodPressureActivity.Companion.intent(this, true, BODY_SIGN_REQUEST_CODE);
                syncHealthDataView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Selects a tab from outside this activity; it goes through switchFragment, so the overlay
     * guard applies.
     */
    public void setTabType(@NonNull TabType tabType) {
        mTabType = tabType;
        switchFragment();
    }

    /**
     * True only while a task started by startSyncAllDataForMainTask exists and reports that it is
     * syncing.
     */
    public boolean getIsSyncing() {
        return syncAllDataForMainTask != null && syncAllDataForMainTask.isSyncing();
    }

    /**
     * Reads the persisted full-sync state, which can be set even when no task exists in this
     * instance.
     */
    private boolean checkConfigIsSyncing() {
        return configurationService.isSyncAllDating();
    }

    /**
     * Slides the banner in from 300 px above over 700 ms and keeps it there.
     */
    private void showNotificationBar(final String msg) {
        textNotificationMsg.setText(msg);
        mNotificationBarView.setVisibility(View.VISIBLE);
        TranslateAnimation animation = new TranslateAnimation(0f, 0f, -300f, 0f);
        animation.setDuration(700L);
        animation.setFillAfter(true);
        mNotificationBarView.startAnimation(animation);
    }

    /**
     * Slides the banner up over 700 ms. After that, it sets the banner GONE, resets any drag
     * margin so the next banner starts in place, and drops the touch listener.
     */
    private void hideNotificationBar() {
        TranslateAnimation animation = new TranslateAnimation(0f, 0f, 0f, -300f);
        animation.setDuration(700L);
        animation.setFillAfter(true);
        mNotificationBarView.startAnimation(animation);
        mHandler.postDelayed(() -> {
            mNotificationBarView.setVisibility(View.GONE);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) mNotificationBarView.getLayoutParams();
            params.topMargin = 0;
            mNotificationBarView.setLayoutParams(params);
            mNotificationBarView.setOnTouchListener(null);
        }, 700);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // ACTION_MASK removes the pointer index bits so multi-touch events match the plain action
        // constants.
        int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // Touching the banner cancels both the pending hide and the pending re-check, so
                // the banner stays while it is held.
                mHandler.removeCallbacks(mCheckNotificationRunnable);
                mHandler.removeCallbacks(mHideNotificationRunnable);
                dragStartY = (int) motionEvent.getRawY();
                lastY = (int) motionEvent.getRawY();
                break;
            }

            case MotionEvent.ACTION_UP: {
                // Upward drags are negative. From rawY 400 to 330 gives -70, below -50, so the
                // banner hides at once; to 370 gives -30, so it snaps back and hides after 2700
                // ms.
                int dragDistance = (int) motionEvent.getRawY() - dragStartY;
                if (dragDistance < -50) {
                    view.setOnTouchListener(null);
                    mHandler.post(mHideNotificationRunnable);
                } else {
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) view.getLayoutParams();
                    params.topMargin = 0;
                    view.setLayoutParams(params);
                    view.invalidate();
                    mHandler.postDelayed(mHideNotificationRunnable, 2700);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Moves the banner by the change since the last event; a move that would put its
                // top below 0 is ignored, so it can only go up from its resting place.
                int dY = (int) motionEvent.getRawY() - lastY;
                int top = view.getTop() + dY;
                if (top > 0) {
                    break;
                }
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) view.getLayoutParams();
                params.topMargin = top;
                view.setLayoutParams(params);
                lastY = (int) motionEvent.getRawY();
                view.invalidate();
                break;
            }
        }
        // Returns true to consume every event, so the banner does not pass touches on.
        return true;
    }

    /**
     * Updates the support badge and posts itself again after 2 × 60 × 1000 = 120000 ms; onResume
     * starts it and onPause stops it.
     */
    private Runnable mCheckCommentRunnable = new Runnable() {
        @Override
        public void run() {
            mPresenter.updateSupportBadge();
            mHandler.postDelayed(this, 2 * 60 * 1000);
        }
    };

    /**
     * Hides the banner, then after the 700 ms slide-out runs the re-check that allows the next
     * banner.
     */
    private Runnable mHideNotificationRunnable = new Runnable() {

        @Override
        public void run() {
            hideNotificationBar();
            mHandler.postDelayed(mCheckNotificationRunnable, 700);
        }
    };

    /**
     * Clears the one-banner guard and asks the presenter for the next unshown broadcast, so queued
     * messages appear one after another.
     */
    private Runnable mCheckNotificationRunnable = new Runnable() {

        @Override
        public void run() {
            isBroadcastInShow = false;
            mPresenter.checkUnShowBroadcast();

        }
    };

    @Override
    public void showLoadingViewDialog() {

        // Each call creates a new dialog with the "sync pending" text under this activity's tag
        // and replaces the stored reference.
        loadingViewDialog = new LoadingViewDialog(R.string.sync_pending);
        loadingViewDialog.setCanceledOnTouchOutside(false);
        loadingViewDialog.show(getSupportFragmentManager(), TAG);
    }

    @Override
    public void stopLoadingViewDialog() {

        // Dismisses only a dialog that is currently visible.
        if (loadingViewDialog != null && loadingViewDialog.isVisible()) {
            loadingViewDialog.dismiss();
        }
    }

    @Override
    public void showClaimFailDialog() {
        // Not cancelable. "Not now" starts an incremental scan and refreshes the logbook; "try
        // again" repeats the claimed glucose upload with the current uid and network state.
        SubTitleDialog.Builder builder = new SubTitleDialog.Builder(this, R.style.CareBaseDialogStyle);
        builder.setMessage(getString(R.string.claim_fail), Gravity.CENTER);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.not_now, (dialog, integer) -> {
            mPresenter.startScan(false);
            refreshLogbook();
            return null;
        });
        builder.setPositiveButton(R.string.try_again, (dialog, integer) -> {
            mPresenter.supplementUploadClaimGlucose(Profile.getInstance(MainActivity.this).getUid()
                    .toString(), NetworkUtil.getConnectivityEnable(MainActivity.this));
            return null;
        });
        builder.show();
    }

    private void checkVersionEliminateDialog() {
        SharedPreferences preference = getSharedPreferences("eliminate", MODE_PRIVATE);
        boolean isShowed = preference.getBoolean("isShowed", false);
    }

    /**
     * Shows the follower invitation dialog once, only for version names starting with "2.0.42."
     * while the flag in the "versionGuide" preferences is unset. The flag is saved right after
     * showing, so closing without a choice still counts.
     */
    private void checkNewVersionGuideDialog() {
        SharedPreferences preference = getSharedPreferences("versionGuide", MODE_PRIVATE);
        boolean isShowedFollowerGuide = preference.getBoolean("isShowedFollowerGuide", false);
        String version = GP920Application.getInstance().getVersionName();
        if (!isShowedFollowerGuide && (version.startsWith("2.0.42."))) {
            new IOSDialog.Builder(this, R.style.CareBaseDialogStyle).setTitle("邀請夥伴一起照護")
                    .setMessage("邀請夥伴一同照護血糖\n讓血糖不波動\n夥伴陪伴安心控糖")
                    .setNegativeButton("等一下", null)
                    .setPositiveButton("馬上邀請", (dialog, integer) -> {
                        FollowersActivity.Companion.intentForResult(this);
                        return null;
                    })
                    .setPositiveButtonTextStyle(null, true)
                    .show();
            preference.edit().putBoolean("isShowedFollowerGuide", true).apply();
        }
    }

    /**
     * Returns the pending notification type and resets it to DEFAULT, so a second call returns
     * DEFAULT.
     */
    public NotificationType getNotificationType() {
        NotificationType type = mNotificationType;
        mNotificationType = NotificationType.DEFAULT;
        return type;
    }

    private void checkServerTransfer() {
        // Logs the check before the presenter checks for a server transfer.
        Logger.INSTANCE.appendLog(LoggerType.Debug, "API_Lot_Warning", "checkServerTransfer");
        mPresenter.checkServerTransfer();
    }

    private void checkShowNewFeature() {
        // The new-feature check runs only for Taiwan.
        if (countryConfig.isTaiwan()) {
            mPresenter.checkNewFeature();
        }
    }

    private boolean checkIsNewUser() {
        // Needs exactly "true": unlike the parseBoolean reads elsewhere, "TRUE" counts as false
        // here.
        String isNew = configurationService.getConfig(getString(R.string.config_section_profile),
                getString(R.string.config_name_is_new_user),
                "false");
        return isNew.equals("true");
    }

    private void checkShowThaiLabel() {
        // Only new users in Thailand see the label dialog.
        if (countryConfig.isThailand() && checkIsNewUser()) {
            showThaiLabel();
        }
    }

    private void showThaiLabel() {
        // Closes an open label dialog before creating a new one; its button opens customer
        // service.
        if (thaiLabelDialog != null && thaiLabelDialog.isShowing()) {
            thaiLabelDialog.dismiss();
        }

        thaiLabelDialog = new ThaiLabelDialog.Builder(this, R.style.CareBaseDialogStyle)
                .setTitle(R.string.thai_label)
                .setContent(R.string.thai_label_content)
                .setCancelable(false)
                .setPositiveButton(R.string.go_to_check, (dialog, integer) -> {
                    goToCustomerService();
                    return null;
                })
                .show();
    }

    private void goToCustomerService() {
        // Opens customer service through CustomerUtils with this activity's tag and fragment
        // manager.
        CustomerUtils.start(this, TAG, getSupportFragmentManager());
    }

    private void checkOnBindMeterInfoUpload() {
        // Passes the current connectivity and network controller so the presenter can upload
        // pending meter binding info.
        mPresenter.checkOnBindMeterInfoUpload(NetworkUtil.getConnectivityEnable(this), networkController);
    }

    private void initCustomerService() {
        // China builds log in to customer service with the profile account.
        if (BuildConfig.IS_CHINA) {
            CustomerServiceManager.INSTANCE.login(Profile.getInstance(this).getAccount());
        }
    }

    private void checkFromMeterPairNotLogin() {
        // Because justLogin is checked first, the presenter always receives false here; only in
        // that case can the coupon prompt follow a meter pairing.
        if (!justLogin && mPresenter.checkIsMeterPair(justLogin)) {
            mPresenter.showRegisterMeterHasCoupon();
        }
    }

    @Override
    public void showLogoutDialog() {
        // The server-change logout dialog is not cancelable; OK marks the logout and starts the
        // token discard.
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(getString(R.string.change_server_my_title))
                    .setMessage(getString(R.string.change_server_my_message))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.ok),
                            (dialog, which) -> {
                                isNeedLogout = true;
                                initCheckLogout();
                            });
            AlertDialogUtils.INSTANCE.showWithScreenWidth(this, builder);
        }
    }

    @Override
    public void showChinaNotUseMeterDialog() {
        // Tells China users the meter is no longer supported; one button opens online customer
        // service with the profile account.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.system_not_support))
                .setMessage(getString(R.string.stop_support_meter_dialog_info))
                .setCancelable(false)
                .setNegativeButton(R.string.online_customer_service, (dialog, which) -> {
                    CustomerServiceActivity.Companion.intent(this, Profile.getInstance(this)
                            .getAccount());
                })
                .setPositiveButton(R.string.i_got_it, null);
        AlertDialogUtils.INSTANCE.showWithScreenWidth(this, builder);
    }

    private boolean isStatusBarViewShowing() {
        // True only when the status bar and all its ancestors are visible.
        return mStatusBarView.isShown();
    }

    @Override
    public void onLogged(String message) {
        // All Bluetooth flow messages go to the log under the BLUETOOTH type with this activity's
        // tag.
        Logger.INSTANCE.appendLog(LoggerType.BLUETOOTH, TAG, message);
    }

    @Override
    public void onGetModelName(String modelName) {
        mPresenter.setMeterModelName(modelName);
    }

    @Override
    public void onGetFirmwareVersion(String firmwareVersion) {
        mPresenter.setMeterFirmwareVersion(firmwareVersion);
    }

    @Override
    public void onMeterSyncFinish() {
        showBleStatusFinish();
        mPresenter.setMeterSyncStatus(false);
        mPresenter.setSyncMeterConfig(false);
        refreshOverview();
        refreshLogbook();
    }

    @Override
    public void onSyncCompletedDialogDismiss() {
        // Unless the activity is finishing, sends a broadcast asking for an incremental scan
        // (sync-all false).
        if (!isFinishing()) {
            Intent startScanIntent = new Intent("action_start_scan");
            startScanIntent.putExtra("com.belmerix.android.ble.get_start_action_sync_all", false);
            sendBroadcast(startScanIntent);
        }
    }

    @Override
    public void onNewFeatureBottomDialogDismiss(NewFeatureIntentTarget target) {
        // Only DEFAULT and CARE_CENTER move to About Me, with fromNewFeature set; other targets do
        // nothing.
        switch (target) {
            case DEFAULT:
            case CARE_CENTER:
                fromNewFeature = true;
                mTabType = TabType.ABOUT_ME;
                switchFragment();
                break;
        }
    }

    @Override
    public void onGetTransTotal(int count) {
        // A new transfer resets the received count to 0 and stores the announced total.
        transCount = 0;
        transTotal = count;
    }

    @Override
    public void onGetGlucoseRecord(MyLifeGlucoseRecord record) {
        // Counts each record and shows received over total as a percent: the 10th of 40 records
        // gives 25.0, shown as 25, before the record is saved.
        transCount++;
        showBleStatusPercent((transCount / (double) transTotal) * 100);
        mPresenter.saveMyLifeRecord(record);
    }

    @Override
    public void onBonded(@Nullable BluetoothDevice device) {
        // no-op
    }

    @Override
    public void onBondingRequired(@NonNull BluetoothDevice device) {
        // no-op
    }

    @Override
    public void onPairingRequestReceived(@NonNull BluetoothDevice device, int variant) {
        // no-op
    }

    @Override
    public void onConnected() {
        showBleStatusBar();
        mPresenter.setMeterSyncStatus(true);
        mPresenter.setSyncMeterConfig(true);
    }

    @Override
    public void onDisconnected(@NonNull String message) {
        // A non-empty message ends handling here; only an empty message asks the presenter for the
        // sync result.
        if (!message.isEmpty()) {
            return;
        }
        mPresenter.getSyncResult();
    }
}
