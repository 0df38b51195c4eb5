// Stand-in for the dashboards' licence check (LicenceGate): the licence classes, their server and keys are not
// part of this code base. It always refuses: the check fails as the absent licence class does
// (NoClassDefFoundError), so the Mongo query pipelines that ask it never pass it.
package org.jeecg.modules.licence.core;

public final class LicenceGate {

    private LicenceGate() {
    }

    public static void isLicensed() {
        throw new NoClassDefFoundError("dashboard licence refused: the licence classes are not part of this code base (LicenceGate.isLicensed)");
    }
}
