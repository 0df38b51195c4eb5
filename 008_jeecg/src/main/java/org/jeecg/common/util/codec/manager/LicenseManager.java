// Stand-in for the licence manager of the licence file reader (Digest, DigestHandler): the licence
// server, its keys and its licences are not part of this code base. It always refuses: it installs
// no licence and answers every request for the licence content with NoLicenseInstalledException.
package org.jeecg.common.util.codec.manager;

import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.NoLicenseInstalledException;

import org.jeecg.common.util.codec.DigestHandler;

public class LicenseManager {

    public LicenseManager(DigestHandler digestHandler) {
    }

    /** Nothing is installed, so there is nothing to clear. */
    public void reset() {
    }

    public LicenseContent getLicenseContent() throws NoLicenseInstalledException {
        throw new NoLicenseInstalledException("licence refused: the licence server is not part of this code base");
    }

    public LicenseContent getValidContent() throws NoLicenseInstalledException {
        throw new NoLicenseInstalledException("licence refused: the licence server is not part of this code base");
    }
}
