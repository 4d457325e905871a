/*
 * Receives a signal strength reading for the device at an address.
 */
package ble;

public interface RssiListener {
    void onRssiRead(String address, int rssi);
}
