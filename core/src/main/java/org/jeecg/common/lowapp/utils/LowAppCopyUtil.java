package org.jeecg.common.lowapp.utils;

/**
 * A backup of a low-code app keeps the original ids with a suffix (such as "_bak20240101120000");
 * a restore takes the suffix off again.
 */
public class LowAppCopyUtil {

    public static String getBackupValue(String value, String suffix) {
        return value == null ? null : value + suffix;
    }

    /**
     * The value a backup step writes: on a backup ("create") the value with the backup's suffix,
     * when the backup covers the app ("cover") the origin value the suffixed one stands for.
     */
    public static String getBackupValue(String value, String suffix, String type) {
        return "cover".equals(type) ? getOriginValue(value, suffix) : getBackupValue(value, suffix);
    }

    public static String getOriginValue(String value, String suffix) {
        if (value == null || suffix == null || !value.endsWith(suffix)) {
            return value;
        }
        return value.substring(0, value.length() - suffix.length());
    }
}
