/*
 * Manages the GATT link to one BluetoothDevice: connect() opens it with an optional timeout posted
 * on the handler, and the inner callback tracks state, retries early failures with status 133 and
 * records connects and disconnects in deviceStore. Read, write, notification, MTU and RSSI
 * requests find their target by UUID string on the current gatt and return at once. Results arrive
 * later through the callback, which forwards most events to the optional user gattCallback and
 * passes data to dataListener tagged with a short operation code. Lookups need an open gatt whose
 * services have been discovered.
 */
package ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import util.Logger;

/**
 * 封装自各自的连接，来管理ｇatt连接
 */
public class GattConnection {

    /**
     * Set only through setCallbacks(); every use is null-checked.
     */
    public ConnectionListener connectionListener;
    public Context context;
    public Handler handler;//用来连接超时
    public BluetoothDevice device;
    public DeviceStore deviceStore;//记录设备的连接状态
    /**
     * Changed by connect(), the callback, the timeout and the close paths; connect() and the
     * disconnect methods branch on it.
     */
    public short state = BluetoothProfile.STATE_DISCONNECTED;//0：断开，1：连接中，2：已连接
    public GattDataListener dataListener;//特征的读、写、订阅的回调
    public ServiceDiscoveryListener serviceListener;//服务发现的回调
    public MtuListener mtuListener;//mtu改变回调
    public RssiListener rssiListener;//信号强度更新监听器
    public int lastRssi = 0;//用于比较的信号强度，读取到不同值时才回调
    public boolean rssiMonitoring = false;
    public BluetoothGatt gatt;
    /**
     * The Client Characteristic Configuration descriptor, which setNotification() writes to turn
     * notifications on or off.
     */
    public final String cccdUuid = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Passed to every connectGatt call, retries included, so all events for this link arrive in
     * one place.
     */
    public GattCallbackImpl callbackImpl = new GattCallbackImpl();//gatt回调
    public BluetoothGattCallback gattCallback;//用户设置的回调

    /**
     * True once STATE_CONNECTED arrives after the last connect(); it blocks the 133 retry and
     * decides whether deviceStore hears of the disconnect.
     */
    public boolean connected = false;
    /**
     * Set when this object asks a connected link to drop, then handed to
     * deviceStore.markDisconnected; connect() clears it.
     */
    public boolean disconnecting = false;
    public short reconnectCount = 0;//重连设备的次数

    /**
     * Needs an open gatt; the result comes back in onServicesDiscovered.
     */
    public void discoverServices() {
        gatt.discoverServices();
    }

    /**
     * An inner class, so it reads and updates the enclosing connection's fields directly.
     */
    public class GattCallbackImpl extends BluetoothGattCallback implements Serializable {

        /**
         * The user callback sees each change first, before this object updates state, deviceStore
         * or the listener.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (gattCallback != null) {//回调给用户设置的回调
                gattCallback.onConnectionStateChange(gatt, status, newState);
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {//设备连接
                Logger.log("装备连接连接成功====>");
                connected = true;
                handler.removeCallbacks(timeoutTask);//移除连接超时事件
                state = BluetoothProfile.STATE_CONNECTED;
                deviceStore.markConnected(device.getAddress());//把状态告诉deviceStore，方便程序获取
                if (connectionListener != null) {
                    connectionListener.onConnected(device);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {//断开连接
                Logger.log("断开连接====>");
                // The old gatt is closed before any retry or report, so a retry opens a fresh one.
                if (GattConnection.this.gatt != null) {//连接失败后释放资源
                    GattConnection.this.gatt.close();
                    GattConnection.this.gatt = null;
                }
                // Post-increment compares before counting, so with connect() resetting the counter
                // this retries at most 3 times (checks at 0, 1, 2). During a retry state stays
                // STATE_CONNECTING and the posted timeout stays active.
                if (status == 133 && connected == false && ((reconnectCount++) < 3)) {//尚未连接成功且状态码是133时，此处进行自动重试3次
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        GattConnection.this.gatt = device.connectGatt(context, false, callbackImpl, BluetoothDevice.TRANSPORT_LE);
                    } else {
                        GattConnection.this.gatt = device.connectGatt(context, false, callbackImpl);
                    }
                } else {//其他情况直接告知设备已经断开
                    handler.removeCallbacks(timeoutTask);//移除连接超时事件
                    state = BluetoothProfile.STATE_DISCONNECTED;
                    // A failure before the link was ever established leaves deviceStore untouched.
                    if (connected) {
                        deviceStore.markDisconnected(device.getAddress(), disconnecting);
                    }
                }
                // Reached in both branches, so the listener hears onDisconnected for each 133
                // retry as well as for the final drop.
                if (connectionListener != null) {
                    connectionListener.onDisconnected(device);
                }
            } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                Logger.log("正在连接中====>");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (gattCallback != null) {//回调给用户设置的回调
                gattCallback.onServicesDiscovered(gatt, status);
            }
            // Nothing is reported on failure or once gatt has been closed.
            if (GattConnection.this.gatt != null && status == BluetoothGatt.GATT_SUCCESS) {
//服务发现完成后回调服务发现
                List<BluetoothGattService> services = GattConnection.this.gatt.getServices();//获取所有服务
                for (int j = 0; j < services.size(); j++) {
                    Map<String, BluetoothGattCharacteristic> gattCharacteristics = new HashMap<String, BluetoothGattCharacteristic>();
                    BluetoothGattService gattService = services.get(j);
                    String serviceUuid = gattService.getUuid().toString();
                    List<BluetoothGattCharacteristic> characteristics = gattService.getCharacteristics();//获取服务下的所有特征

                    // One entry per characteristic: for example, a characteristic with one
                    // descriptor becomes {uuid, properties as its int flag mask, descriptors:
                    // [{uuid}]}, while one without descriptors gets an empty descriptors list.
                    List<Map<String, Object>> data = new ArrayList<>(characteristics.size());
                    for (int i = 0; i < characteristics.size(); i++) {
                        Map<String, Object> item = new HashMap<String, Object>(2);
                        BluetoothGattCharacteristic bluetoothGattCharacteristic = characteristics.get(i);
                        String uuid = bluetoothGattCharacteristic.getUuid().toString();
                        gattCharacteristics.put(uuid, bluetoothGattCharacteristic);
                        item.put("uuid", uuid);//特征UUID
                        item.put("properties", bluetoothGattCharacteristic.getProperties());//特征属性

                        //获取特征下的所有描述符
                        List<BluetoothGattDescriptor> descriptors = bluetoothGattCharacteristic.getDescriptors();
                        List<Map<String, String>> descriptorItems = new ArrayList<Map<String, String>>(descriptors.size());
                        for (int k = 0; k < descriptors.size(); k++) {
                            Map<String, String> descriptorItem = new HashMap<String, String>(1);
                            descriptorItem.put("uuid", descriptors.get(k).getUuid().toString());
                            descriptorItems.add(descriptorItem);
                        }
                        item.put("descriptors", descriptorItems);

                        data.add(item);
                    }

                    // serviceListener is called once per service, not once per discovery, and must
                    // be non-null.
                    serviceListener.onServicesDiscovered(device.getAddress(),serviceUuid,data);
                }
            }
        }

        /**
         * 底层写入因需要遵守一个流程，此流程中订阅是写描述符，区别于通用写特征，通用写是takeId为1，订阅写入描述符takeId为4
         **/
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);

            if (gattCallback != null) {//回调给用户设置的回调
                gattCallback.onDescriptorWrite(gatt, descriptor, status);
            }

            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Code 4 marks a descriptor write; on failure the value passed on is null.
                dataListener.onDataResult((short) 4, device.getAddress(), descriptor.getUuid().toString(), true, descriptor.getValue());
            } else {
                dataListener.onDataResult((short) 4, device.getAddress(), descriptor.getUuid().toString(), false, null);
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Code 3 marks a descriptor read; this event is not forwarded to gattCallback.
                dataListener.onDataResult((short) 3, device.getAddress(), descriptor.getUuid().toString(), true, descriptor.getValue());
            } else {
                dataListener.onDataResult((short) 3, device.getAddress(), descriptor.getUuid().toString(), false, null);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Code 0 marks a characteristic read; like the descriptor read, it skips
                // gattCallback.
                dataListener.onDataResult((short) 0, device.getAddress(), characteristic.getUuid().toString(), true, characteristic.getValue());
            } else {
                dataListener.onDataResult((short) 0, device.getAddress(), characteristic.getUuid().toString(), false, null);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (gattCallback != null) {//回调给用户设置的回调
                gattCallback.onCharacteristicWrite(gatt, characteristic, status);
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Code 1 marks a characteristic write; the value passed on is read back from the
                // characteristic object.
                dataListener.onDataResult((short) 1, device.getAddress(), characteristic.getUuid().toString(), true, characteristic.getValue());
            } else {
                dataListener.onDataResult((short) 1, device.getAddress(), characteristic.getUuid().toString(), false, null);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            if (gattCallback != null) {//回调给用户设置的回调
                gattCallback.onCharacteristicChanged(gatt, characteristic);
            }
            // Code 2 marks a change pushed by the device; it is always reported as a success.
            dataListener.onDataResult((short) 2, device.getAddress(), characteristic.getUuid().toString(), true, characteristic.getValue());
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            if (gattCallback != null) {//回调给用户设置的回调
                gattCallback.onMtuChanged(gatt, mtu, status);
            }
            //mtu变化回调
            mtuListener.onMtuChanged(device.getAddress(), (status == BluetoothGatt.GATT_SUCCESS), mtu);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            // Each result requests the next read, giving a polling loop that stops when
            // rssiMonitoring is off or the link leaves STATE_CONNECTED. Failed reads still request
            // the next one.
            if (rssiMonitoring) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Only changed readings reach rssiListener, so a steady signal is reported
                    // once.
                    if (rssi != lastRssi) {
                        lastRssi = rssi;
                        rssiListener.onRssiRead(device.getAddress(), rssi);
                    }
                }
                if (state == BluetoothProfile.STATE_CONNECTED && GattConnection.this.gatt != null) {
                    GattConnection.this.gatt.readRemoteRssi();
                }
            }
        }
    }

    /**
     * Posted by connect() and removed when the link connects, finally fails, or cancelConnection()
     * runs.
     */
    public Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            handleConnectTimeout();
        }
    };

    /**
     * Runs on the handler when no connected event came in time; it removes the device from
     * deviceStore rather than marking it disconnected, and if gatt is already null, state stays as
     * it was.
     */
    private void handleConnectTimeout() {
        if (GattConnection.this.gatt != null) {//连接失败后释放资源
            GattConnection.this.gatt.close();
            GattConnection.this.gatt = null;
            state = BluetoothProfile.STATE_DISCONNECTED;
        }

        deviceStore.remove(device.getAddress());

        if (connectionListener != null) {
            connectionListener.onDisconnected(device);
        }
    }

    /**
     * The connection listener and user gattCallback are not taken here; set them with
     * setCallbacks() before connect() to hear connection events.
     */
    public GattConnection(Context context, final Handler handler,
                          BluetoothDevice device, DeviceStore deviceStore,
                          GattDataListener dataListener, ServiceDiscoveryListener serviceListener, MtuListener mtuListener, RssiListener rssiListener,
                          int lastRssi) {
        this.context = context;
        this.handler = handler;
        this.device = device;
        this.deviceStore = deviceStore;
        this.serviceListener = serviceListener;
        this.dataListener = dataListener;
        this.mtuListener = mtuListener;
        this.rssiListener = rssiListener;
        this.lastRssi = lastRssi;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    /**
     * Returns false only when asked to start while not connected; the flag is kept anyway but no
     * read is issued, so polling begins only with a later call made while connected. Turning it
     * off takes effect at the next RSSI result.
     */
    public boolean setRssiMonitoring(boolean monitoring) {
        rssiMonitoring = monitoring;

        boolean result = true;
        if (rssiMonitoring) {
            if (state == BluetoothProfile.STATE_CONNECTED && gatt != null) {
                gatt.readRemoteRssi();
            } else {
                result = false;
            }
        }

        return result;
    }

    public void setCallbacks(ConnectionListener connectionListener,
                             BluetoothGattCallback gattCallback) {
        this.connectionListener = connectionListener;
        this.gattCallback = gattCallback;
    }

    /**
     * timeout is in milliseconds, and 0 or less means no timeout. Only STATE_DISCONNECTED opens a
     * new gatt; calls while STATE_CONNECTED do nothing.
     */
    public void connect(int timeout) {
        Logger.log("连接设备connectDevice===============>"+state);
        if (state == BluetoothProfile.STATE_DISCONNECTED) {
            // These counters and flags are reset only for a fresh attempt, not when a connection
            // is already under way.
            reconnectCount = 0;
            state = BluetoothProfile.STATE_CONNECTING;
            connected = false;
            disconnecting = false;
            // From API 23 the LE transport is requested; autoConnect is false, so a direct attempt
            // is made at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                gatt = device.connectGatt(context, false, callbackImpl, BluetoothDevice.TRANSPORT_LE);
            } else {
                gatt = device.connectGatt(context, false, callbackImpl);
            }
            if (timeout > 0) {
                handler.postDelayed(timeoutTask, timeout);
            }
            if (gatt != null && connectionListener != null) {
                connectionListener.onConnecting(device, gatt);
            }
        } else if (state == BluetoothProfile.STATE_CONNECTING) {
            if (timeout > 0) {
                handler.postDelayed(timeoutTask, timeout);
            }
        }
    }

    /**
     * Needs an open gatt; true only means the request was sent, and the agreed size arrives
     * through onMtuChanged.
     */
    public boolean requestMtu(int mtu) {
        return gatt.requestMtu(mtu);
    }

    /**
     * Each level returns null when its service, characteristic or descriptor is absent;
     * UUID.fromString throws IllegalArgumentException for a malformed string.
     */
    public final BluetoothGattDescriptor findDescriptor(String serviceUuid,
                                                        String characteristicUuid,
                                                        String descriptorUuid) {
        BluetoothGattCharacteristic characteristic =
                findCharacteristic(serviceUuid, characteristicUuid);

        if (characteristic == null) {
            return null;
        }

        BluetoothGattDescriptor descriptor =
                characteristic.getDescriptor(UUID.fromString(descriptorUuid));
        return descriptor;
    }

    public final BluetoothGattCharacteristic findCharacteristic(String serviceUuid,
                                                                String characteristicUuid) {
        BluetoothGattService service = findService(serviceUuid);
        if (service == null) {
            return null;
        }

        UUID uuid = UUID.fromString(characteristicUuid);

        return service.getCharacteristic(uuid);
    }

    /**
     * Needs a non-null gatt; before service discovery the lookup finds nothing.
     */
    public final BluetoothGattService findService(String serviceUuid) {
        return gatt.getService(UUID.fromString(serviceUuid));
    }

    /**
     * When connected it only asks for a disconnect, and the close happens later in
     * onConnectionStateChange; otherwise it closes at once and no listener is told.
     */
    public void disconnectOrClose() {
        if (state == BluetoothProfile.STATE_CONNECTED) {
            disconnecting = true;
            if(gatt != null) {
                gatt.disconnect();
            }
        } else {
            if (gatt != null) {
                gatt.close();
                gatt = null;
                state = BluetoothProfile.STATE_DISCONNECTED;
            }
        }
    }

    /**
     * Does nothing unless connected.
     */
    public void requestDisconnect() {
        if (state == BluetoothProfile.STATE_CONNECTED) {
            disconnecting = true;
            if(gatt != null) {
                gatt.disconnect();
            }
        }
    }

    public void readCharacteristic(String serviceUuid, String characteristicUuid) {
        BluetoothGattCharacteristic characteristic =
                findCharacteristic(serviceUuid, characteristicUuid);
        if (characteristic != null) {
            gatt.readCharacteristic(characteristic);
        }
    }

    /**
     * Reports onDisconnected right away, before the link actually drops; when connected, the later
     * disconnect event still goes through onConnectionStateChange as usual.
     */
    public void cancelConnection() {
        handler.removeCallbacks(timeoutTask);

        if (connectionListener != null) {
            connectionListener.onDisconnected(device);
        }

        if(state == BluetoothProfile.STATE_CONNECTED) {
            disconnecting = true;
            gatt.disconnect();
        } else {
            if (gatt != null) {//连接失败后释放资源
                gatt.close();
                gatt = null;
                state = BluetoothProfile.STATE_DISCONNECTED;
            }
        }
    }

    /**
     * Nothing is sent if the characteristic is not found; the result arrives in
     * onCharacteristicWrite with code 1.
     */
    public void writeCharacteristic(String serviceUuid, String characteristicUuid, boolean withoutResponse, byte[] taskData) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(serviceUuid, characteristicUuid);

        if (characteristic != null) {
            characteristic.setValue(taskData);
            characteristic.setWriteType(withoutResponse ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            gatt.writeCharacteristic(characteristic);
        }
    }

    public void readDescriptor(String serviceUuid, String characteristicUuid, String descriptorUuid) {
        BluetoothGattDescriptor descriptor =
                findDescriptor(serviceUuid, characteristicUuid, descriptorUuid);
        if (descriptor != null) {
            gatt.readDescriptor(descriptor);
        }
    }

    public void writeDescriptor(String serviceUuid, String characteristicUuid,
                                String descriptorUuid, byte[] value) {
        BluetoothGattDescriptor descriptor =
                findDescriptor(serviceUuid, characteristicUuid, descriptorUuid);
        if (descriptor != null) {
            descriptor.setValue(value);
            gatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Turns on local delivery of changes first, then writes the enable or disable value to the
     * configuration descriptor. False means one of these steps failed; true only means the write
     * was queued, and its outcome arrives in onDescriptorWrite with code 4.
     */
    public boolean setNotification(String serviceUuid, String characteristicUuid,
                                   boolean enable) {
        if (gatt == null) {
            return false;
        }
        BluetoothGattCharacteristic characteristic =
                findCharacteristic(serviceUuid, characteristicUuid);
        if (gatt == null || characteristic == null) {
            return false;
        }

        if (gatt.setCharacteristicNotification(characteristic, enable) == false) {
            return false;
        }

        BluetoothGattDescriptor descriptor =
                characteristic.getDescriptor(UUID.fromString(cccdUuid));

        if (descriptor == null) {
            return false;
        }

        if (enable) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }


        return gatt.writeDescriptor(descriptor);
    }

    /**
     * False only when the platform reports DEVICE_TYPE_UNKNOWN for this device.
     */
    public boolean isKnownType() {
        if (device.getType() == BluetoothDevice.DEVICE_TYPE_UNKNOWN) {
            return false;
        }

        return true;
    }
}
