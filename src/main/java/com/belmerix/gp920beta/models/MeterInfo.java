package com.belmerix.gp920beta.models;

/**
 * A paired meter. Its serial number is the name the meter advertises over Bluetooth.
 */
public class MeterInfo {

    private final String serialNumber;
    private final int uid;
    private String name = "";
    private String meterModel = "";
    private String firmwareVersion = "";
    private String repairDataMode = "0";

    public MeterInfo(String serialNumber, int uid) {
        this.serialNumber = serialNumber;
        this.uid = uid;
    }

    /**
     * The serial as shown to a person: the advertised name without the "(G)" mark of MyLife meters.
     */
    public static String getMeterDisplaySerial(String name) {
        return name.replace("(G)", "").trim();
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public int getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMeterModel() {
        return meterModel;
    }

    public void setMeterModel(String meterModel) {
        this.meterModel = meterModel;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getRepairDataMode() {
        return repairDataMode;
    }

    public void setRepairDataMode(String repairDataMode) {
        this.repairDataMode = repairDataMode;
    }
}
