package org.jeecg.stubs.senyu;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Starts one warehouse system and ERP stand-in for the test run, on a free port; the tests point
 * their dxp_data_plan rows (and the ERP's address) at its host.
 */
public final class WarehouseErpStandInSupport {

    private static WarehouseErpStandIn standIn;

    private WarehouseErpStandInSupport() {
    }

    /** The stand-in's address, http://127.0.0.1:port. */
    public static synchronized String host() {
        if (standIn == null) {
            try {
                standIn = WarehouseErpStandIn.start(0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return "http://127.0.0.1:" + standIn.port();
    }
}
