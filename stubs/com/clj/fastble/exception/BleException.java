package com.clj.fastble.exception;

/**
 * Why a BLE operation failed. Code 100: the device can't be reached (not on, out of range or not
 * connected); 102: anything else, such as a characteristic the device doesn't have.
 */
public class BleException {
    public static final int UNREACHABLE = 100;
    public static final int OTHER = 102;

    private final int code;
    private final String description;

    public BleException(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "BleException{code=" + code + ", description='" + description + "'}";
    }
}
