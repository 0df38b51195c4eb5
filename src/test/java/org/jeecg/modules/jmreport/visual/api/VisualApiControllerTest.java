package org.jeecg.modules.jmreport.visual.api;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;

/**
 * The big screen's visual API (/bigscreen/visual) is taken lazily: its licence check runs when a route first needs the
 * controller, and refuses there (the licence classes are not part of this code base), so no route of it answers data.
 */
class VisualApiControllerTest extends ServerTestBase {

    private Throwable mockData(String token) {
        Exception e = assertThrows(Exception.class, () -> mockMvc.perform(get("/bigscreen/visual/test").header("X-Access-Token", token)));
        return ExceptionUtils.getRootCause(e);
    }

    @Test
    void theVisualApiStopsAtItsLicenceCheckAndStaysStopped() {
        String token = adminToken();
        Throwable first = mockData(token);
        assertTrue(first instanceof NoClassDefFoundError && first.getMessage().startsWith("big screen licence refused"), first.toString());
        Throwable again = mockData(token);
        assertTrue(again.getMessage().contains("big screen licence refused"), again.toString());
    }
}
