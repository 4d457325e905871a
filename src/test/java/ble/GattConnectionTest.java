/*
 * Drives a GattConnection against Robolectric's Bluetooth shadows and records, in order, every
 * callback it makes into one Caller that fills all six listener and store roles. The main test
 * walks one connection from connect through discovery, a write, notification setup, a
 * notification, an MTU request and RSSI monitoring to a requested disconnect. The other two tests
 * cover repeated status-133 disconnects and the connect timeout. Answers the shadow does not
 * produce by itself are fed straight into connection.callbackImpl, which is why the tests reach
 * into the gatt, state and callbackImpl fields.
 */
package ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GattConnectionTest {
    static final String ADDRESS = "00:11:22:33:44:55";
    static final String SERVICE = "0000180d-0000-1000-8000-00805f9b34fb";
    static final String CHARACTERISTIC = "00002a37-0000-1000-8000-00805f9b34fb";
    static final String CCCD = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Each entry is one callback written as text, so a single list assertion checks both which
     * callbacks ran and their order.
     */
    final List<String> heard = new ArrayList<>();
    /**
     * Values of data results, kept in the same order as their entries in heard.
     */
    final List<byte[]> values = new ArrayList<>();
    final List<Map<String, Object>> discovered = new ArrayList<>();
    BluetoothDevice device;
    GattConnection connection;

    /**
     * The caller's side: every listener writes down what it hears.
     */
    class Caller implements ConnectionListener, DeviceStore, GattDataListener, MtuListener, RssiListener, ServiceDiscoveryListener {
        public void onConnecting(BluetoothDevice d, BluetoothGatt gatt) { heard.add("connecting"); }
        public void onConnected(BluetoothDevice d) { heard.add("connected"); }
        public void onDisconnected(BluetoothDevice d) { heard.add("disconnected"); }
        public void markConnected(String address) { heard.add("marked connected " + address); }
        public void markDisconnected(String address, boolean requested) { heard.add("marked disconnected " + requested); }
        public void remove(String address) { heard.add("removed " + address); }
        /**
         * The take is written into the text so the expected list shows which operation each result
         * answers: the main test expects 1 for the write, 4 for the descriptor write and 2 for the
         * notification.
         */
        public void onDataResult(short take, String address, String uuid, boolean success, byte[] value) {
            heard.add("data " + take + " " + uuid + " " + success);
            values.add(value);
        }
        public void onMtuChanged(String address, boolean success, int mtu) { heard.add("mtu " + mtu + " " + success); }
        public void onRssiRead(String address, int rssi) { heard.add("rssi " + rssi); }
        public void onServicesDiscovered(String address, String serviceUuid, List<Map<String, Object>> characteristics) {
            heard.add("service " + serviceUuid);
            discovered.addAll(characteristics);
        }
    }

    @Before
    public void setUp() {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        Caller caller = new Caller();
        // The same Caller is passed for every listener and the device store, so all callbacks land
        // in the one heard list.
        connection = new GattConnection(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()),
                device, caller, caller, caller, caller, caller, 0);
        connection.setCallbacks(caller, null);
    }

    @Test
    public void connectDiscoverWriteAndNotify() {
        connection.connect(5000);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(CHARACTERISTIC),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(CCCD), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        // The service has to be registered with the shadow before discoverServices, which then
        // reports it through onServicesDiscovered.
        shadowOf(connection.gatt).addDiscoverableService(service);
        connection.discoverServices();
        connection.writeCharacteristic(SERVICE, CHARACTERISTIC, false, new byte[]{1, 2});
        // The shadow refuses notifications on a characteristic until they are allowed, so this
        // first call returns false and the next one returns true.
        assertFalse(connection.setNotification(SERVICE, CHARACTERISTIC, true));
        shadowOf(connection.gatt).allowCharacteristicNotification(characteristic);
        assertTrue(connection.setNotification(SERVICE, CHARACTERISTIC, true));
        characteristic.setValue(new byte[]{7});
        // The shadow sends no notifications itself, so the change is delivered by calling the
        // callback directly.
        connection.callbackImpl.onCharacteristicChanged(connection.gatt, characteristic);
        connection.requestMtu(185);
        // The shadow answers an RSSI read at once, where a device answers later: from here on the
        // stack's answers are delivered one at a time.
        shadowOf(connection.gatt).setGattCallback(null);
        assertTrue(connection.setRssiMonitoring(true));
        // Three reads arrive but the expected list has only two rssi entries: the repeated -60 is
        // not passed on a second time.
        connection.callbackImpl.onReadRemoteRssi(connection.gatt, -60, BluetoothGatt.GATT_SUCCESS);
        connection.callbackImpl.onReadRemoteRssi(connection.gatt, -60, BluetoothGatt.GATT_SUCCESS);
        connection.callbackImpl.onReadRemoteRssi(connection.gatt, -70, BluetoothGatt.GATT_SUCCESS);
        connection.disconnectOrClose();
        // The disconnected answer is delivered by hand, as the stack would send it after
        // disconnectOrClose.
        connection.callbackImpl.onConnectionStateChange(connection.gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);

        assertEquals(Arrays.asList("connecting", "marked connected " + ADDRESS, "connected",
                "service " + SERVICE,
                "data 1 " + CHARACTERISTIC + " true", "data 4 " + CCCD + " true", "data 2 " + CHARACTERISTIC + " true",
                "mtu 185 true", "rssi -60", "rssi -70", "marked disconnected true", "disconnected"), heard);
        // Properties 24 is PROPERTY_WRITE (8) plus PROPERTY_NOTIFY (16), reported as a plain int,
        // and each descriptor is a map holding only its uuid.
        assertEquals(List.of(Map.of("uuid", CHARACTERISTIC, "properties", 24, "descriptors", List.of(Map.of("uuid", CCCD)))),
                discovered);
        assertArrayEquals(new byte[]{1, 2}, values.get(0));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, values.get(1));
        assertArrayEquals(new byte[]{7}, values.get(2));
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, connection.state);
    }

    @Test
    public void status133RetriesThreeTimesThenReportsTheDisconnect() {
        connection.connect(0);
        for (int i = 0; i < 4; i++) {
            // Each of the four status-133 disconnects reaches the listener as disconnected. The
            // first three also open a new gatt, giving four gatts in all, and the last one leaves
            // gatt null.
            connection.callbackImpl.onConnectionStateChange(connection.gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        }
        assertEquals(4, shadowOf(device).getBluetoothGatts().size());
        assertNull(connection.gatt);
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, connection.state);
        assertEquals(Arrays.asList("connecting", "disconnected", "disconnected", "disconnected", "disconnected"), heard);
    }

    @Test
    public void theTimeoutClosesTheGattAndForgetsTheDevice() {
        connection.connect(1000);
        // Moving the main looper's clock forward by exactly the timeout is enough to fire it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNull(connection.gatt);
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, connection.state);
        // On a timeout the device is removed from the store rather than marked disconnected, and
        // the listener still hears the disconnect.
        assertEquals(Arrays.asList("connecting", "removed " + ADDRESS, "disconnected"), heard);
    }
}
