/*
 * Checks that the configured license codes include a server or yearly entry and terminates the JVM
 * when they do not. The codes are loaded once into a static cache, from LicenseHelper's bundle or
 * from a single value given by StringUtil.dl(), and reused on later calls.
 */
package org.jeecg.modules.license;

import java.util.ResourceBundle;

import org.apache.commons.lang.StreamUtils;
import org.apache.commons.lang.StringUtil;
import org.jeecg.modules.licence.util.LicenseHelper;

public class LicenseChecker {

    /**
     * Cache of license codes; while it is null or empty, each call loads the codes again.
     */
    static String[] licenseCodes = null;

    public static boolean verifyLicense() {
        String unauthorizedMessage = "kOzlPKX8Es8/FwQdXX60NAMb6Xhj/KDLUmdRSX0+xYZZ1KT0sprHqn0MGT9pvbF1aD3kjDOwBRbs7vz4M+j9KVTHMMSw1hEMpVQHW2N69SQZvWSAzvsnBdEjZBRW+KN51x7usswrso8vlwLE/7gW+v1lSHQaToP8YORmB7pKKskPGrCdXdVkU+cGLcVQdJvfS1assWml9Av/EXeYD/kc3QZkUIQIhSddkDnuaZSSBLNTwhaGcZsIGKWxF1lB3HItKeuMm2ReLGMmkLOO+gb6HkXuxV4kArZ8N0B+a6q3ZU0ojWZBSh+pwGqjAaiyNmrY0v6Xu+rE2ZJkSkAB4YrSMWHTR1DAru995/rsaejpsKtQ3BF0xhsDbx7GPC1dmxV1wKkxJLR0Br5/VsTwWV39Ae+ZQzw0097G38xhtQsGCYT=";
        try {
            if (licenseCodes == null || licenseCodes.length == 0) {
                ResourceBundle resource = LicenseHelper.loadBundle();
                if (resource == null) {
                    // Falls back to the bundle named by LicenseHelper.getJeecglic() when
                    // loadBundle returns null.
                    resource = ResourceBundle.getBundle(LicenseHelper.getJeecglic());
                }
                if (StreamUtils.isr()) {
                    licenseCodes = new String[]{StringUtil.dl()};
                } else {
                    // The bundle entry holds the codes as one comma-separated string.
                    licenseCodes = resource.getString(LicenseHelper.getLicence()).split(",");
                }
            }
            // Either match is enough to pass; only when both lookups fail does the process end.
            if (!LicenseHelper.containsLine(licenseCodes, LicenseHelper.getServerLic()) &&
                    !LicenseHelper.containsLine(licenseCodes, LicenseHelper.getYearLic())) {
                StringBuilder sb = new StringBuilder();
                sb.append(LicenseHelper.getSnTxt());
                sb.append(LicenseHelper.getaMachineCode());
                System.out.println(sb.toString());
                // Prints the machine code to stdout and the decrypted message to stderr, then
                // exits with status 0.
                String key = LicenseHelper.decryptText(unauthorizedMessage, "123456");
                System.err.println(key);
                System.exit(0);
            }
        } catch (Exception e) {
            // Any exception during loading or checking takes the same exit path, and a failure
            // inside that path still exits.
            try {
                StringBuilder sb = new StringBuilder();
                sb.append(LicenseHelper.getSnTxt());
                sb.append(LicenseHelper.getaMachineCode());
                System.out.println(sb.toString());
                String key = LicenseHelper.decryptText(unauthorizedMessage, "123456");
                System.err.println(key);
                System.exit(0);
            } catch (Exception ex) {
                System.exit(0);
            }
        }
        // Every failing path exits, so a returned value is always true.
        return true;
    }

}
