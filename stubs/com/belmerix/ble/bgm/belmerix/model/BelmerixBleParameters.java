package com.belmerix.ble.bgm.belmerix.model;

/** Replacement for the maker's BLE library (not served): what BelmerixBleManager writes to the meter. */
public class BelmerixBleParameters {
    public enum Unit { MG_DL, MMOL_L }

    public final long uid;
    public final int meterUid;
    public final boolean isPair;
    public final boolean isH12;
    public final Unit unit;

    private BelmerixBleParameters(Builder builder) {
        uid = builder.uid;
        meterUid = builder.meterUid;
        isPair = builder.isPair;
        isH12 = builder.isH12;
        unit = builder.unit;
    }

    public static class Builder {
        private final long uid;
        private final int meterUid;
        private final boolean isPair;
        private final boolean isH12;
        private final Unit unit;

        /** meterUid 0 means the meter takes the account uid. */
        public Builder(long uid, int meterUid, boolean isPair, boolean isH12, Unit unit) {
            this.uid = uid;
            this.meterUid = meterUid;
            this.isPair = isPair;
            this.isH12 = isH12;
            this.unit = unit;
        }

        public BelmerixBleParameters build() {
            return new BelmerixBleParameters(this);
        }
    }
}
