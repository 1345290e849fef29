/*
 * Small stand-in for the ESC/POS printer library (no registry here serves it): lists the paired
 * Bluetooth printers.
 */
package com.dantsu.escposprinter.connection.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Set;

public class BluetoothPrintersConnections {

    /**
     * The paired devices whose major device class is IMAGING (the class printers announce), or
     * null when there is none or Bluetooth is off.
     */
    @SuppressLint("MissingPermission")
    public BluetoothConnection[] getList() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return null;
        }
        Set<BluetoothDevice> bonded = adapter.getBondedDevices();
        ArrayList<BluetoothConnection> printers = new ArrayList<BluetoothConnection>();
        if (bonded != null) {
            for (BluetoothDevice device : bonded) {
                BluetoothClass deviceClass = device.getBluetoothClass();
                if (deviceClass != null && deviceClass.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING) {
                    printers.add(new BluetoothConnection(device));
                }
            }
        }
        return printers.isEmpty() ? null : printers.toArray(new BluetoothConnection[0]);
    }
}
