/*
 * Stores one meter battery voltage per call as a new row in meter_battery, stamped with the
 * current UTC time from DateFormatTools rather than any time carried by the entity. The write runs
 * on the caller's thread through the shared SQLiteDatabaseManager.
 */
package com.belmerix.gp920beta.database.dao;

import android.content.ContentValues;
import android.content.Context;

import com.belmerix.gp920beta.database.SQLiteDatabaseManager;
import com.belmerix.gp920beta.models.MeterBatteryEntity;
import com.belmerix.gp920beta.utilities.DateFormatTools;

public class MeterBatteryDAO {

    public MeterBatteryDAO(Context context) {
    }

    public void insertMeterBattery(MeterBatteryEntity entity) {
        ContentValues values = new ContentValues();
        values.put("voltage", entity.getVoltage());
        values.put("create_time", DateFormatTools.getCurrentUTC());
        SQLiteDatabaseManager.getInstance().getWritableDatabase().insert("meter_battery", null, values);
    }
}
