package com.belmerix.ble;

import com.belmerix.ble.bgm.belmerix.model.BaseSecurityRecord;
import com.belmerix.ble.bgm.belmerix.model.ErrorData;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for a Bluetooth glucose meter (a device is not rebuilt). A test or run gives it its
 * serial name, brand, model, firmware, battery voltage, error log and readings, and switches it
 * on; BelmerixBleManager and MyLifeBleManager then find it by its address and read and write it
 * over a MeterLink as they would the meter. advertisement() is what it sends on air: its name and
 * its service(), the glucose meters' 0000fee0.
 */
public class StandInMeter {
    private static final Map<String, StandInMeter> SWITCHED_ON = new HashMap<>();

    private final String name;
    private final String brand;
    private final String model;
    private final String firmware;
    private final float batteryVoltage;
    private final ArrayList<ErrorData> errors = new ArrayList<>();
    private final ArrayList<BaseSecurityRecord> records = new ArrayList<>();
    private long uid;
    private int sent;

    public StandInMeter(String name, String brand, String model, String firmware, float batteryVoltage) {
        this.name = name;
        this.brand = brand;
        this.model = model;
        this.firmware = firmware;
        this.batteryVoltage = batteryVoltage;
    }

    /** The meter keeps its last ten failed measurements. */
    public StandInMeter error(ErrorData error) {
        errors.add(error);
        if (errors.size() > 10) {
            errors.remove(0);
        }
        return this;
    }

    /** A reading, in mg/dL at yyyyMMddHHmmss, stored under the uid the meter holds now. */
    public StandInMeter measure(int glucose, String dateTime) {
        records.add(new BaseSecurityRecord(records.size() + 1, uid, glucose, dateTime));
        return this;
    }

    public StandInMeter switchOn() {
        SWITCHED_ON.put(getAddress(), this);
        return this;
    }

    static StandInMeter find(String address) {
        return SWITCHED_ON.get(address);
    }

    public String getName() {
        return name;
    }

    public String getBrand() {
        return brand;
    }

    public String getModel() {
        return model;
    }

    public String getFirmware() {
        return firmware;
    }

    public float getBatteryVoltage() {
        return batteryVoltage;
    }

    public ArrayList<ErrorData> getErrors() {
        return new ArrayList<>(errors);
    }

    /** The number of the last reading stored, 0 for none. */
    public int getLastRuid() {
        return records.size();
    }

    /** The account uid written at pairing, 0 before. */
    public long getUid() {
        return uid;
    }

    public String getAddress() {
        int h = name.hashCode();
        return String.format(Locale.US, "BE:%02X:%02X:%02X:%02X:%02X",
                name.length() & 0xFF, h >>> 24, (h >> 16) & 0xFF, (h >> 8) & 0xFF, h & 0xFF);
    }

    /** The 16-bit service it advertises: the glucose meters' 0xFEE0. */
    protected int service() {
        return 0xFEE0;
    }

    /** Flags, the complete list of 16-bit services (service()) and the complete local name. */
    public byte[] advertisement() {
        byte[] local = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 0x01, 0x06, 3, 0x03, (byte) service(), (byte) (service() >> 8)}, 0, 7);
        out.write(local.length + 1);
        out.write(0x09);
        out.write(local, 0, local.length);
        return out.toByteArray();
    }

    /** Pairing writes the account's uid; a meter that already holds another uid refuses it. */
    public boolean writeUid(long uid) {
        if (this.uid != 0 && this.uid != uid) {
            return false;
        }
        this.uid = uid;
        return true;
    }

    /** The readings no sync has fetched yet. */
    public List<BaseSecurityRecord> unsent() {
        return new ArrayList<>(records.subList(sent, records.size()));
    }

    public void markSent(int count) {
        sent += count;
    }
}
