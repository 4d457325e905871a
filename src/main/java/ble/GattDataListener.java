package ble;

public interface GattDataListener {
    /**
     * take: 0 characteristic read, 1 characteristic write, 2 characteristic changed, 3 descriptor
     * read, 4 descriptor write. A failure gives false and a null value.
     */
    void onDataResult(short take, String address, String uuid, boolean success, byte[] value);
}
