/*
 * Reads the default Bluetooth adapter's address, returning null when there is no adapter.
 */
package com.ty.util;

import android.bluetooth.BluetoothAdapter;

public class Identifier {
    /**
     * 蓝牙地址; 没有蓝牙时返回 null
     */
    public static String getBLEMac() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) return null;
        return adapter.getAddress();
    }
}
