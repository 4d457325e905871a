/*
 * Callbacks for one BLE device's connection steps: connecting with its GATT handle, connected and
 * disconnected.
 */
package ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

public interface ConnectionListener {
    void onConnecting(BluetoothDevice device, BluetoothGatt gatt);

    void onConnected(BluetoothDevice device);

    void onDisconnected(BluetoothDevice device);
}
