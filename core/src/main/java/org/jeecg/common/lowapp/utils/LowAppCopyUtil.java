package org.jeecg.common.lowapp.utils;

/**
 * A backup of a low-code app keeps the original ids with a suffix (such as "_bak20240101120000");
 * a restore takes the suffix off again.
 */
public class LowAppCopyUtil {

    public static String getBackupValue(String value, String suffix) {
        return value == null ? null : value + suffix;
    }

    public static String getOriginValue(String value, String suffix) {
        if (value == null || suffix == null || !value.endsWith(suffix)) {
            return value;
        }
        return value.substring(0, value.length() - suffix.length());
    }
}
