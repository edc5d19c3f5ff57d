/*
 * Holds one meter battery voltage, 0 until set, for MeterBatteryDAO to store.
 */
package com.belmerix.gp920beta.models;

public class MeterBatteryEntity {

    private float voltage;

    public float getVoltage() {
        return voltage;
    }

    public void setVoltage(float voltage) {
        this.voltage = voltage;
    }
}
