package com.clj.fastble.data;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A device found by a scan or named by MAC. BleManager reaches the device by its MAC, so a copy
 * that comes back from a Parcel reaches the same device.
 */
public class BleDevice implements Parcelable {
    private final String mac;
    private final String name;

    public BleDevice(String mac, String name) {
        this.mac = mac;
        this.name = name;
    }

    protected BleDevice(Parcel in) {
        mac = in.readString();
        name = in.readString();
    }

    public String getMac() {
        return mac;
    }

    /**
     * The advertised name, or null when the device was named by MAC and isn't on.
     */
    public String getName() {
        return name;
    }

    public BluetoothDevice getDevice() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mac);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BleDevice> CREATOR = new Creator<BleDevice>() {
        @Override
        public BleDevice createFromParcel(Parcel in) {
            return new BleDevice(in);
        }

        @Override
        public BleDevice[] newArray(int size) {
            return new BleDevice[size];
        }
    };

    @Override
    public String toString() {
        return "BleDevice{" + name + ", " + mac + "}";
    }
}
