/*
 * Reads and writes the meter table of the app database, which holds one row per meter the phone
 * knows. Every query goes through the SQLiteDatabaseManager singleton on the caller's thread, with
 * one exception. The save method moves its write to the disk executor and returns before the row
 * exists, and the Callback tells the caller when the row is in place. Only that method sets
 * is_bluetooth to 1, which is what the Bluetooth serial query selects on.
 */
package com.belmerix.gp920beta.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belmerix.executor.AppExecutors;
import com.belmerix.gp920beta.database.SQLiteDatabaseManager;
import com.belmerix.gp920beta.models.MeterInfo;
import com.belmerix.utils.Logger;
import com.belmerix.utils.LoggerType;

import java.util.ArrayList;
import java.util.List;

public class MeterDAO {

    public interface Callback {
        void onSaved();
    }

    public MeterDAO(Context context) {
    }

    private SQLiteDatabase db() {
        return SQLiteDatabaseManager.getInstance().getWritableDatabase();
    }

    public List<MeterInfo> getAllMeters() {
        List<MeterInfo> meters = new ArrayList<>();
        // Columns are read by position, so this select list has to stay in the same order as the
        // getters below: serial, uid, name, model, firmware, repair mode.
        try (Cursor c = db().rawQuery("SELECT serial_number, uid, name, meter_model, firmware_version, repair_data_mode FROM meter", null)) {
            while (c.moveToNext()) {
                // The uid column is read as an int to match MeterInfo's constructor.
                MeterInfo meter = new MeterInfo(c.getString(0), c.getInt(1));
                meter.setName(c.getString(2));
                meter.setMeterModel(c.getString(3));
                meter.setFirmwareVersion(c.getString(4));
                meter.setRepairDataMode(c.getString(5));
                meters.add(meter);
            }
        }
        return meters;
    }

    public ArrayList<String> getAllMeterSerial() {
        return serials("SELECT serial_number FROM meter");
    }

    public ArrayList<String> getAllBlueToothMeterSerial() {
        // Matches only rows written with is_bluetooth = 1, as saveMeterInfoByCallback writes them.
        return serials("SELECT serial_number FROM meter WHERE is_bluetooth = 1");
    }

    /**
     * Runs a query whose first column is the serial and collects it from every row; a query that
     * finds nothing gives an empty list, not null.
     */
    private ArrayList<String> serials(String sql) {
        ArrayList<String> serials = new ArrayList<>();
        try (Cursor c = db().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                serials.add(c.getString(0));
            }
        }
        return serials;
    }

    public boolean isMeterExist(MeterInfo meter) {
        // Only the serial number of the given meter is compared. The meter counts as present when
        // at least one row matches.
        try (Cursor c = db().rawQuery("SELECT 1 FROM meter WHERE serial_number = ?", new String[]{meter.getSerialNumber()})) {
            return c.moveToFirst();
        }
    }

    /**
     * Saves a meter paired over Bluetooth on the disk executor, then calls back on the main thread.
     */
    public void saveMeterInfoByCallback(MeterInfo meter, String tag, Callback callback) {
        AppExecutors executors = AppExecutors.getInstance();
        executors.diskIO().execute(() -> {
            ContentValues values = new ContentValues();
            values.put("serial_number", meter.getSerialNumber());
            values.put("uid", meter.getUid());
            values.put("name", meter.getName());
            values.put("meter_model", meter.getMeterModel());
            values.put("firmware_version", meter.getFirmwareVersion());
            values.put("repair_data_mode", meter.getRepairDataMode());
            values.put("is_bluetooth", 1);
            // If this row clashes with an existing one on a unique constraint, the old row is
            // replaced rather than the insert failing, so saving a meter again overwrites its
            // earlier row.
            db().insertWithOnConflict("meter", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            Logger.appendLog(LoggerType.Debug, tag, "meter saved " + meter.getSerialNumber());
            // onSaved is posted to the main thread only after the insert and the log line, so the
            // UI sees the stored row. callback must not be null, since the method reference is
            // taken here on the disk thread.
            executors.mainThread().execute(callback::onSaved);
        });
    }
}
