// Stand-in for the host platform: an entity's name and field keys.
package kd.bos.entity;

import java.util.Map;

public class MainEntityType {
    private final String name;
    private final Map<String, String> allFields;

    public MainEntityType(String name, Map<String, String> allFields) {
        this.name = name;
        this.allFields = allFields;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getAllFields() {
        return allFields;
    }
}
