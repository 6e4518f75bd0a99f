package com.lorvero.nativebluetoothplugin;

import android.bluetooth.BluetoothDevice;

/**
 * This class is a wrapper around the {@link android.bluetooth.BluetoothDevice} that adds the signal strength value to it.
 */
public class BluetoothDeviceWithRSSI {
    private BluetoothDevice device;
    private int rssi;

    /**
     * Returns the {@link android.bluetooth.BluetoothDevice} device.
     * @return device
     */
    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Returns the rssi value of the Bluetooth device.
     * @return rssi
     */
    public int getRssi() {
        // Holds the value from ACTION_FOUND, or Short.MIN_VALUE when the intent carried none.
        // Readings are in dBm, so values closer to zero are stronger.
        return rssi;
    }

    /**
     * A constructor for the {@link BluetoothDeviceWithRSSI} class.
     * @param device A Bluetooth device
     * @param rssi The signal strength of the Bluetooth device.
     */
    public BluetoothDeviceWithRSSI(BluetoothDevice device, int rssi) {
        this.device = device;
        this.rssi = rssi;
    }
}
