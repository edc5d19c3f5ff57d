package com.belmerix.ble.bgm.mylife.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Replacement for the maker's BLE library (not served): one glucose reading of a MyLife meter
 * (glucose in mg/dL, dateTime yyyyMMddHHmmss).
 */
public class MyLifeGlucoseRecord implements Parcelable {
    private final int glucose;
    private final String dateTime;

    public MyLifeGlucoseRecord(int glucose, String dateTime) {
        this.glucose = glucose;
        this.dateTime = dateTime;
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
        out.writeInt(glucose);
        out.writeString(dateTime);
    }

    public static final Creator<MyLifeGlucoseRecord> CREATOR = new Creator<MyLifeGlucoseRecord>() {
        @Override
        public MyLifeGlucoseRecord createFromParcel(Parcel in) {
            return new MyLifeGlucoseRecord(in.readInt(), in.readString());
        }

        @Override
        public MyLifeGlucoseRecord[] newArray(int size) {
            return new MyLifeGlucoseRecord[size];
        }
    };
}
