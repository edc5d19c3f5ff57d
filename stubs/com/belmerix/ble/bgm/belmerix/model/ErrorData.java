package com.belmerix.ble.bgm.belmerix.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Replacement for the maker's BLE library (not served): one entry of the meter's error log (its
 * last ten failed measurements), sent in the "ten_error_code" extra.
 */
public class ErrorData implements Parcelable {
    private final int errorNumber;
    private final int glucose;
    private final int customerCode;
    private final int formulaCode;
    private final float current;
    private final float thermal;
    private final String dateTime;

    /** dateTime is yyyyMMddHHmmss by the meter's clock. */
    public ErrorData(int errorNumber, int glucose, int customerCode, int formulaCode, float current, float thermal, String dateTime) {
        this.errorNumber = errorNumber;
        this.glucose = glucose;
        this.customerCode = customerCode;
        this.formulaCode = formulaCode;
        this.current = current;
        this.thermal = thermal;
        this.dateTime = dateTime;
    }

    public int getErrorNumber() {
        return errorNumber;
    }

    public int getGlucose() {
        return glucose;
    }

    public int getCustomerCode() {
        return customerCode;
    }

    public int getFormulaCode() {
        return formulaCode;
    }

    public float getCurrent() {
        return current;
    }

    public float getThermal() {
        return thermal;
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
        out.writeInt(errorNumber);
        out.writeInt(glucose);
        out.writeInt(customerCode);
        out.writeInt(formulaCode);
        out.writeFloat(current);
        out.writeFloat(thermal);
        out.writeString(dateTime);
    }

    public static final Creator<ErrorData> CREATOR = new Creator<ErrorData>() {
        @Override
        public ErrorData createFromParcel(Parcel in) {
            return new ErrorData(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readFloat(), in.readFloat(), in.readString());
        }

        @Override
        public ErrorData[] newArray(int size) {
            return new ErrorData[size];
        }
    };
}
