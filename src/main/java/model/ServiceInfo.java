/*
 * Holds one service's name and uuid, its characteristics keyed by uuid and a list of attributes;
 * both collections start empty.
 */
package model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 设备的服务信息，包着里面的特征信息
 */
public class ServiceInfo {
    public String name;
    public String uuid;
    public Map<String, CharacteristicInfo> characteristics;
    public List<Attribute> attributes;

    public ServiceInfo() {
        characteristics = new HashMap<String, CharacteristicInfo>(16);
        attributes = new ArrayList<Attribute>(16);
    }

    public List<Attribute> getAttributes() {
        return attributes;
    }

    /**
     * Returns null for an unknown uuid; putting the same uuid again replaces the earlier entry.
     */
    public CharacteristicInfo getCharacteristic(String uuid) {
        return characteristics.get(uuid);
    }

    public void putCharacteristic(String uuid, CharacteristicInfo characteristic) {
        characteristics.put(uuid, characteristic);
    }

    /**
     * Stores the given list itself, so later changes the caller makes to it show up here, and null
     * replaces the empty default.
     */
    public void setAttributes(List<Attribute> attributes) {
        this.attributes = attributes;
    }

    public String getUuid() {
        return uuid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
