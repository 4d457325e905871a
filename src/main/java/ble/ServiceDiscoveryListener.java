package ble;

import java.util.List;
import java.util.Map;

public interface ServiceDiscoveryListener {
    /**
     * characteristics: one map a characteristic, {uuid, properties, descriptors: [{uuid}]}.
     */
    void onServicesDiscovered(String address, String serviceUuid, List<Map<String, Object>> characteristics);
}
