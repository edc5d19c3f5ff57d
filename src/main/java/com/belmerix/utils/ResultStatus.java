package com.belmerix.utils;

/** The "result" field of a server answer. */
public enum ResultStatus {
    FAIL(0), SUCCESS(1);

    private final int code;

    ResultStatus(int code) {
        this.code = code;
    }

    /** Any code the app doesn't know counts as FAIL. */
    public static ResultStatus valueOf(int code) {
        return code == SUCCESS.code ? SUCCESS : FAIL;
    }
}
