// Stand-in for the host platform: a condition on a (dotted) key, with "=", "!=" or "in".
package kd.bos.servicehelper;

import java.util.Collection;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class Filter {
    private final String key;
    private final String operator;
    private final Object value;

    public Filter(String key, String operator, Object value) {
        this.key = key;
        this.operator = operator;
        this.value = value;
    }

    public boolean test(DynamicObject object) {
        Object actual = object.get(key);
        switch (operator) {
            case "=":
                return Objects.equals(actual, value);
            case "!=":
                return !Objects.equals(actual, value);
            case "in":
                return ((Collection<?>) value).contains(actual);
            default:
                throw new IllegalArgumentException(operator);
        }
    }
}
