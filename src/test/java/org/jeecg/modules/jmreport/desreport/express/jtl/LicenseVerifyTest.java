package org.jeecg.modules.jmreport.desreport.express.jtl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.jeecg.ServerTestBase;
import org.jeecg.modules.jmreport.desreport.express.jtl.hardware.MachineCode;
import org.junit.jupiter.api.Test;

/**
 * The report's licence check stays in force: with no licence in the store, installing fails and
 * verify refuses; the machine code it binds a licence to is read from this host.
 */
class LicenseVerifyTest extends ServerTestBase {

    @Test
    void refusesWithoutALicence() throws Exception {
        LicenseVerify verify = new LicenseVerify(Files.createTempDirectory("lic").toString());
        verify.installLicense();
        assertFalse(LicenseVerify.verify());
        assertTrue(MachineCode.getMachineCode().matches("[0-9A-F]{32}"));
    }
}
