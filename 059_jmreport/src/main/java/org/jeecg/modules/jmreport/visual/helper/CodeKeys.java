// Stand-in for the big screen's licence codes: the licence server and its keys are not part of
// this code base. It always refuses (see LicenseChecker): it supplies no code.
package org.jeecg.modules.jmreport.visual.helper;

public final class CodeKeys {

    private CodeKeys() {
    }

    public static String keyOne() {
        throw LicenseChecker.refused("CodeKeys.keyOne");
    }

    public static String keyTwo() {
        throw LicenseChecker.refused("CodeKeys.keyTwo");
    }

    public static String suffix() {
        throw LicenseChecker.refused("CodeKeys.suffix");
    }

    public static String getCode() {
        throw LicenseChecker.refused("CodeKeys.getCode");
    }
}
