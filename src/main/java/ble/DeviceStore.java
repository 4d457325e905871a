package ble;

/**
 * Keeps the connection state of devices by address.
 */
public interface DeviceStore {
    void markConnected(String address);

    void markDisconnected(String address, boolean requested);

    void remove(String address);
}
