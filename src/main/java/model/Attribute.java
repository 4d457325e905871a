/*
 * Holds an attribute's uuid, name, label and a set of flag strings; ServiceInfo keeps a list of
 * these.
 */
package model;

import java.util.Set;

public class Attribute {

    public String uuid;
    public String name;
    /**
     * Null until setFlags() is called; nothing here creates the set.
     */
    public Set<String> flags;
    public String label;

    public Set<String> getFlags() {
        return flags;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setFlags(Set<String> flags) {
        this.flags = flags;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setName(String name) {
        this.name = name;
    }
}
