/*
 * Reports, per device address, whether an MTU change succeeded and the resulting MTU.
 */
package ble;

public interface MtuListener {
    void onMtuChanged(String address, boolean success, int mtu);
}
