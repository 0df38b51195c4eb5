package org.jeecg.stubs.wms;

import java.io.IOException;
import java.io.UncheckedIOException;

import javax.sql.DataSource;

/**
 * Starts one warehouse control server stand-in for the test run, on a free port, and points the
 * setting feign.wms.port (read by the clients on each request) at it.
 */
public final class WmsStandInSupport {

    private static WmsControlServerStandIn standIn;

    private WmsStandInSupport() {
    }

    public static synchronized void ensureStarted(DataSource dataSource) {
        if (standIn == null) {
            try {
                standIn = WmsControlServerStandIn.start(0, dataSource);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            System.setProperty("feign.wms.port", String.valueOf(standIn.port()));
        }
    }
}
