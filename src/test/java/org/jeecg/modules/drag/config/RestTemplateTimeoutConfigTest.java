package org.jeecg.modules.drag.config;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.jeecg.ServerTestBase;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The dashboards' REST timeout at start: a configured timeout is handed to the REST helper, whose
 * work is done by the project's encrypted classes (not part of this code base), so it stops at the
 * invoker; without a timeout the helper is not called and the start goes on.
 */
class RestTemplateTimeoutConfigTest extends ServerTestBase {

    @Autowired
    private RestTemplateTimeoutConfig timeoutConfig;
    @Autowired
    private JmReportBaseConfig baseConfig;

    @Test
    void aConfiguredTimeoutStopsAtTheHiddenRestHelper() {
        Integer configured = baseConfig.getConnectTimeout();
        try {
            baseConfig.setConnectTimeout(0);
            assertDoesNotThrow(timeoutConfig::applyTimeout);

            baseConfig.setConnectTimeout(3000);
            RuntimeException e = assertThrows(RuntimeException.class, timeoutConfig::applyTimeout);
            assertInstanceOf(ClassNotFoundException.class, e.getCause());
        } finally {
            baseConfig.setConnectTimeout(configured);
        }
    }
}
