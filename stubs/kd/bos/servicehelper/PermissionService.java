// Stand-in for the host platform: operation permissions; all is denied unless granted.
package kd.bos.servicehelper;

import java.util.HashSet;
import java.util.Set;

public class PermissionService {
    private static final Set<String> GRANTS = new HashSet<>();

    public static void grant(String app, String entity, String opKey) {
        GRANTS.add(app + "/" + entity + "/" + opKey);
    }

    public static boolean hasPermission(String app, String entity, String opKey) {
        return GRANTS.contains(app + "/" + entity + "/" + opKey);
    }

    public static void clear() {
        GRANTS.clear();
    }
}
