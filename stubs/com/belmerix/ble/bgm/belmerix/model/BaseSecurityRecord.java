package com.belmerix.ble.bgm.belmerix.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Replacement for the maker's BLE library (not served): one glucose reading as a Belmerix meter
 * stores it, sent in the "glucose_value" extra. uid is the account uid the meter held when the
 * reading was taken (0 before the meter was paired); ruid numbers the meter's readings from 1.
 */
public class BaseSecurityRecord implements Parcelable {
    private final int ruid;
    private final long uid;
    private final int glucose;
    private final String dateTime;

    /** glucose is in mg/dL, dateTime is yyyyMMddHHmmss. */
    public BaseSecurityRecord(int ruid, long uid, int glucose, String dateTime) {
        this.ruid = ruid;
        this.uid = uid;
        this.glucose = glucose;
        this.dateTime = dateTime;
    }

    public long getUid() {
        return uid;
    }

    public int getGlucose() {
        return glucose;
    }

    public String getDateTime() {
        return dateTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(ruid);
        out.writeLong(uid);
        out.writeInt(glucose);
        out.writeString(dateTime);
    }

    public static final Creator<BaseSecurityRecord> CREATOR = new Creator<BaseSecurityRecord>() {
        @Override
        public BaseSecurityRecord createFromParcel(Parcel in) {
            return new BaseSecurityRecord(in.readInt(), in.readLong(), in.readInt(), in.readString());
        }

        @Override
        public BaseSecurityRecord[] newArray(int size) {
            return new BaseSecurityRecord[size];
        }
    };
}
