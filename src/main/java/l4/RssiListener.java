package l4;

public interface RssiListener {
    void onRssiRead(String address, int rssi);
}
