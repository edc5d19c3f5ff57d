/*
 * Declares the two halves of a view–presenter pairing for the main screen. View lists the
 * callbacks a screen offers for dialogs, toasts, badges and sync results. Presenter lists the
 * operations that drive meter scanning, data sync, claim handling and account checks. Neither
 * interface holds any logic, so which View method a Presenter call ends in, and in what order, is
 * decided only by the implementing classes. Presenter methods that need a NetworkController,
 * IDatabaseManager, MeterDAO or IErrorRecordDataSource receive them as arguments on each call,
 * because this contract declares no fields.
 */
package com.belmerix.ui.module.main;

import android.content.Context;

import com.belmerix.ble.bgm.belmerix.model.BaseSecurityRecord;
import com.belmerix.ble.bgm.belmerix.model.ErrorData;
import com.belmerix.ble.bgm.mylife.model.MyLifeGlucoseRecord;
import com.belmerix.database.IDatabaseManager;
import com.belmerix.database.data_source.IErrorRecordDataSource;
import com.belmerix.gp920beta.authorization.tasks.SyncAllDataForMainTask;
import com.belmerix.gp920beta.database.dao.MeterDAO;
import com.belmerix.gp920beta.models.GlucoseRecordEntity;
import com.belmerix.gp920beta.networks.NetworkController;
import com.belmerix.gp920beta.utilities.ElapsedTime;
import com.belmerix.utils.model.NewFeatureVersionData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface MainActivityContract {

    /**
     * Every View method returns void, so the view sends nothing back to its caller, and any answer
     * a presenter needs must come through its own methods or their parameters.
     */
    interface View {

        void showBleStatusFinish();

        void hideBleStatusBar();

        void onCheckGps(boolean isOn);

        void onCheckBle(boolean isOn);

        void startSyncAllDataForMainTask();

        void sendBroadcastStartSyncMeter();

        void checkRelationQRCode();

        void showNoNetToast();

        void onGetSyncElapsedTime(String time);

        /**
         * The three record lists share one type, so passing the error, correct glucose and correct
         * ketone lists in the wrong order still compiles and silently mixes them. The same holds
         * for the three int counts that follow.
         */
        void onGetSyncResult(ArrayList<GlucoseRecordEntity> errorEntityGlucose, ArrayList<GlucoseRecordEntity> correctEntityGlucose,
                             ArrayList<GlucoseRecordEntity> correctEntityKetones,
                             int noRoleDataCount, int errorTimeDataCount, int errorMeterSnDataCount);

        void showNewFeatureDialog(NewFeatureVersionData data);

        void onNotFindDevice();

        void refreshAboutMe();

        void refreshLogbook();

        void stopLoadingViewDialog();

        void showLoadingViewDialog();

        void uploadLogToSlack();

        void cancelAllAPI();

        void cancelMeterSync();

        void onGetUserMeter(ArrayList<String> meterSns);

        void showLogoutDialog();

        void showPrivacyPolicyView();

        void showSupportBadge(boolean isSupport, long count);

        void showGlucoseView();

        void showSpecialMalaysiaMarketingDialog(String title, String content, int positive);

        void showMarketingMsg(String title, String message);

        void showNotificationMsg(String content);

        void initUmengCrashlytics();

        void showDeleteAccountDialog(String title, String message);

        void showMarkingWebView();

        void showSystemPostDialog(String title, String body);

        void showRegisterDialog(String message);

        void showLifeScheduleView();

        void showChinaNotUseMeterDialog();

        void showDeleteFollowerDialog(String followerNickName);

        void showNewFollowerDialog(String followerNickName);

        void onCheckRegister(String point);

        void showGlucoseCommentView(int recordId);

        void showLowBatteryDialog(String meterSN);

        /**
         * All six parameters are Strings, so arguments given in a different order compile without
         * complaint, and callers must match the declared order exactly.
         */
        void showThirdPartyAuthorizationConfirmDialog(String message, String thirdPartyAuthorization, String clientId, String description,
                                                      String account, String isUploadData);

        void showClaimFailDialog();

        void showDMSAddRelationDialog();

        /**
         * A Map.get on meterSnMap returns null for a serial number that is not a key, so unboxing
         * the Integer result needs a null check.
         */
        void showChooseClaimMeterDialog(List<GlucoseRecordEntity> userMeterList, Map<String, Integer> meterSnMap);

    }

    /**
     * checkIsMeterPair and checkIsConnecting are the only Presenter methods that return a value,
     * and both return boolean. Every other result has to be delivered some other way, such as
     * through View callbacks.
     */
    interface Presenter {
        boolean checkIsMeterPair(boolean deviceExistInApp);

        void startScan(boolean keepScanning);

        void stopScan();

        void syncAllData(SyncAllDataForMainTask task);

        void checkGps();

        void checkBle();

        void checkNewFeature();

        /**
         * hasNetwork is a boxed Boolean and may be null, and unboxing it without a check throws
         * NullPointerException. The same holds for the Boolean parameters of
         * setGlucoseClaimStatus, checkOnBindMeterInfoUpload and checkGlucoseUndefinedClaimStatus.
         */
        void syncRelation(Boolean hasNetwork, NetworkController networkController);

        void healthDataSync();

        void getSyncElapsedTime(ElapsedTime meterSyncElapseTime, String defaultSyncTime);

        void getSyncResult();

        void checkNewPoctData(boolean shouldCountryCheck);

        void downloadImage(String url, String directory, String fileName);

        void checkUnShowBroadcast();

        void checkExpiredLog();

        void checkPrivacyPolicy();

        void updateSupportBadge();

        void release();

        void checkIsSpecialMalaysiaActivity();

        void checkInitUmengOnlyCN();

        void getUserMeter();

        void checkServerTransfer();

        void checkIsRegister(boolean isShownRegisterFinishToast);

        void showRegisterMeterHasCoupon();

        /**
         * This is the only Presenter method that takes an Android Context, and it also takes its
         * network and database collaborators as arguments on each call.
         */
        void checkNotificationToken(Context context, NetworkController networkController, IDatabaseManager iDatabaseManager);

        void checkNewComment(String staticKey);

        void saveMyLifeRecord(MyLifeGlucoseRecord record);

        void checkLifeSchedule();

        void setSyncMeterConfig(boolean needSyncMeter);

        void setBleSyncDone(boolean isEnd);

        void setMeterSyncStatus(boolean isSyncOnce);

        void saveQueueRecordToDB(BaseSecurityRecord record);

        void setMeterModelName(String modelName);

        void setMeterFirmwareVersion(String firmwareVersion);

        void setMeterBrandName(String brandName);

        void checkRecordCount(String meterSN);

        void setTotalFromMeter(int totalFromMeter);

        void setRuidFromMeter(int ruidFromMeter);

        /**
         * Unlike the single-value setters above, this method takes its MeterDAO and
         * IErrorRecordDataSource on each call, along with a float battery voltage and the meter
         * serial number String.
         */
        void saveTenErrorAndBatterVoltage(ArrayList<ErrorData> errorDataList, float batteryVoltage, MeterDAO meterDAO, IErrorRecordDataSource iErrorRecordDataSource, String meterSN);

        /**
         * isFailed is boxed here, so a null value must be checked before it is unboxed.
         */
        void setGlucoseClaimStatus(List<GlucoseRecordEntity> unDefinedGlucoseList, Boolean isFailed);

        /**
         * hasNetwork is a primitive boolean here, unlike the boxed Boolean of syncRelation, so it
         * can never be null and needs no check. The same is true for supplementUploadClaimGlucose.
         */
        void queryClaimGlucoseByMeterSn(String uid, boolean hasNetwork, List<String> unDefinedGluUDList);

        void supplementUploadClaimGlucose(String uid, boolean hasNetwork);

        boolean checkIsConnecting();

        void checkOnBindMeterInfoUpload(Boolean hasNetwork, NetworkController networkController);

        void checkGlucoseUndefinedClaimStatus(Boolean hasNetwork);

        /**
         * isMeterHasUndefineGlucose is primitive, so a caller holding a boxed Boolean unboxes it
         * at the call, and a null there throws NullPointerException.
         */
        void getGlucoseChooseMeterClaimList(String uid, boolean isMeterHasUndefineGlucose, List<GlucoseRecordEntity> glucoseList);

        void deleteGlucoseIncomplete();
    }
}
