/*
 * Holds a device's address, a time value and its services keyed by uuid string.
 */
package model;

import java.util.HashMap;
import java.util.Map;

/**
 * 设备的信息：例如MAC地址，服务等等
 */
public class DeviceInfo {
    public long time;
    public String address;
    public Map<String, ServiceInfo> services;

    public DeviceInfo() {
        // Created here, so putService() and getService() work on a new object without further
        // setup.
        services = new HashMap<String, ServiceInfo>(16);
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Returns null for a uuid that was never put.
     */
    public ServiceInfo getService(String uuid) {
        return services.get(uuid);
    }

    /**
     * A second service under the same uuid replaces the first.
     */
    public void putService(String uuid, ServiceInfo service) {
        services.put(uuid, service);
    }

    public void clearServices() {
        if (services != null) {
            services.clear();
        }
    }

    public void setTime(long time) {
        this.time = time;
    }
}
