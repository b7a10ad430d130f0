// Stand-in for the host platform: the data store, kept in memory. Objects go in and come out as copies.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DataStore {
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new HashMap<>();
    private static long sequence;

    /** Copies of the objects matching every filter, by id; the whole object is loaded whatever the fields. */
    public static DynamicObject[] load(String entity, String fields, Filter... filters) {
        return table(entity).values().stream()
                .filter(object -> Arrays.stream(filters).allMatch(filter -> filter.test(object)))
                .map(DynamicObject::copy)
                .toArray(DynamicObject[]::new);
    }

    /** Gives a new id to each object and entry row whose id is 0, and keeps a copy. */
    public static void save(String entity, DynamicObject... objects) {
        for (DynamicObject object : objects) {
            assignIds(object);
            table(entity).put(object.getLong("id"), object.copy());
        }
    }

    public static void delete(String entity, Object... pks) {
        Arrays.stream(pks).forEach(pk -> table(entity).remove(((Number) pk).longValue()));
    }

    public static void clear() {
        TABLES.clear();
    }

    private static void assignIds(DynamicObject object) {
        if (object.getLong("id") == 0) {
            object.set("id", ++sequence);
        }
        for (String key : object.keys()) {
            if (object.get(key) instanceof DynamicObjectCollection rows) {
                rows.forEach(DataStore::assignIds);
            }
        }
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, name -> new TreeMap<>());
    }
}
