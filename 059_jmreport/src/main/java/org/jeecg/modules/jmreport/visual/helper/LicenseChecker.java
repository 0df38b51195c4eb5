// Stand-in for the big screen's licence classes (LicenseChecker, ConfigConstants, CodeKeys): the
// licence server, its keys and its files are not part of this code base. It always refuses: every
// member fails as the absent licence classes do (NoClassDefFoundError), so no licence is read, no
// code matches and the check never passes; the class that asks it cannot start.
package org.jeecg.modules.jmreport.visual.helper;

import java.util.ResourceBundle;

public final class LicenseChecker {

    private LicenseChecker() {
    }

    static NoClassDefFoundError refused(String member) {
        return new NoClassDefFoundError("big screen licence refused: the licence classes are not part of this code base ("
                + member + ")");
    }

    public static ResourceBundle loadBundle() {
        throw refused("LicenseChecker.loadBundle");
    }

    public static boolean contains(String[] licenses, String code) {
        throw refused("LicenseChecker.contains");
    }
}
