/*
 * Turns a field key into its dotted id path, e.g. projectrole becomes projectrole.id.
 */
package kd.hr.ptmm.common.util;

public class PropUtils {
    public static String getIdDot(String key) {
        return key + ".id";
    }
}
