/*
 * Declares the two halves of the meter pairing screen. The Presenter runs the Bluetooth and GPS
 * checks, scanning, connecting, recording meter details, saving and uploading the meter, and the
 * account-clean check. The View receives each outcome through its matching callback.
 */
package com.belmerix.ui.module.meter_pair;

import android.bluetooth.BluetoothDevice;

import com.belmerix.ble.bgm.belmerix.model.ErrorData;
import com.belmerix.database.data_source.IErrorRecordDataSource;
import com.belmerix.gp920beta.database.dao.ConnectionsDAO;
import com.belmerix.gp920beta.database.dao.GlucoseRecordDAO;
import com.belmerix.gp920beta.database.dao.MeterBatteryDAO;
import com.belmerix.gp920beta.database.dao.MeterDAO;

import java.util.ArrayList;

public interface MeterPairContract {

    interface View{
        void onCheckBle(boolean bleResult);
        void onCheckGps(boolean gpsResult);
        /**
         * Receives the devices gathered during a timed scan. In MeterPairPresenter a scan ended
         * early through stopScan delivers nothing here.
         */
        void onScanFinish(ArrayList<BluetoothDevice> devices);
        void onMeterInsertSuccessful();
        void onMeterInsertFailed();
        void showAccountNotCleanDialog();
        void onCheckAccountClean();
    }

    interface Presenter{
        void checkBle();
        void checkGPS();
        void startScan();
        void stopScan();
        void connect(BluetoothDevice device, int meterUid);
        void disconnect();
        void setMeterBrandName(String brandName);
        void setMeterModelName(String modelName);
        void uploadMeter();
        void queryMeterWarranty();
        void setMeterFirmwareVersion(String firmwareVersion);
        void saveMeterToDB(Boolean openRepairDataMode);

        /**
         * Stores one error record per list entry and one battery reading for meterSn, then returns
         * whether a battery dialog should be shown.
         */
        boolean saveTenErrorAndBatterVoltage(ArrayList<ErrorData> errorDataArrayList, Float batteryVoltage, MeterBatteryDAO meterBatteryDAO, IErrorRecordDataSource errorRecordDatabaseManager, String meterSn);

        void compareMeter();

        void checkDeviceBonded(BluetoothDevice device);

        void checkAccountClean(MeterDAO meterDao, GlucoseRecordDAO glucoseRecordDAO,
                               ConnectionsDAO connectionsDAO);

        void onAppendBleLogInMain(String log);
    }
}
