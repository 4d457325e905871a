package l4;

public interface MtuListener {
    void onMtuChanged(String address, boolean success, int mtu);
}
