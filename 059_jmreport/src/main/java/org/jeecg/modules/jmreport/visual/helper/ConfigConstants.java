// Stand-in for the big screen's licence settings (bundle, keys, messages, decryption): the licence
// server and its files are not part of this code base. It always refuses (see LicenseChecker): it
// names no bundle or key and decrypts nothing.
package org.jeecg.modules.jmreport.visual.helper;

public final class ConfigConstants {

    private ConfigConstants() {
    }

    public static String bundleName() {
        throw LicenseChecker.refused("ConfigConstants.bundleName");
    }

    public static String licensesKey() {
        throw LicenseChecker.refused("ConfigConstants.licensesKey");
    }

    public static String warningPrefix() {
        throw LicenseChecker.refused("ConfigConstants.warningPrefix");
    }

    public static String errorMessage() {
        throw LicenseChecker.refused("ConfigConstants.errorMessage");
    }

    public static String getConfigFileName() {
        throw LicenseChecker.refused("ConfigConstants.getConfigFileName");
    }

    public static String getBundleName() {
        throw LicenseChecker.refused("ConfigConstants.getBundleName");
    }

    public static String getPropertyKey() {
        throw LicenseChecker.refused("ConfigConstants.getPropertyKey");
    }

    public static String getBundleKey() {
        throw LicenseChecker.refused("ConfigConstants.getBundleKey");
    }

    public static String getErrorMessage() {
        throw LicenseChecker.refused("ConfigConstants.getErrorMessage");
    }

    public static String getErrorPrefix() {
        throw LicenseChecker.refused("ConfigConstants.getErrorPrefix");
    }

    public static byte[] decrypt(String key, String text) {
        throw LicenseChecker.refused("ConfigConstants.decrypt");
    }

    public static byte[] decryptBytes(String key, String text) {
        throw LicenseChecker.refused("ConfigConstants.decryptBytes");
    }
}
