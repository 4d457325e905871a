/*
 * Holds one characteristic's uuid and a string-to-string property map; ServiceInfo stores these
 * keyed by uuid.
 */
package model;

import java.util.Map;

/**
 * 特征的属性
 */
public class CharacteristicInfo {
    public String uuid;
    /**
     * Null until setProperties() is called; nothing here creates the map.
     */
    public Map<String, String> properties;

    public Map<String, String> getProperties() {
        return properties;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }
}
