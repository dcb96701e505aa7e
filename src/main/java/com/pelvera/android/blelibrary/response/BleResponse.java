/*
 * Parcelable carrier for a BLE read: onDataReceived stores the device and data, and the parcel
 * methods write and read them in a fixed order so subclasses can append their own fields.
 */
package com.pelvera.android.blelibrary.response;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import no.nordicsemi.android.ble.callback.DataReceivedCallback;
import no.nordicsemi.android.ble.data.Data;

/**
 * Base for BLE responses. Holds the device and profile passed through onDataReceived and parcels
 * both.
 */
public class BleResponse implements DataReceivedCallback, Parcelable {
    public BluetoothDevice device;
    public Data profile;

    public BleResponse() {}

    @Override
    public void onDataReceived(BluetoothDevice device, Data profile) {
        // Each call overwrites the previous device and profile.
        this.device = device;
        this.profile = profile;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no special contents such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor: device first, then profile.
        dest.writeParcelable(this.device, flags);
        dest.writeParcelable(this.profile, flags);
    }

    public BleResponse(Parcel in) {
        this.device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        this.profile = in.readParcelable(Data.class.getClassLoader());
    }

    public static final Creator<BleResponse> CREATOR = new Creator<BleResponse>() {
        @Override
        public BleResponse createFromParcel(Parcel source) {
            return new BleResponse(source);
        }

        @Override
        public BleResponse[] newArray(int size) {
            return new BleResponse[size];
        }
    };
}
