/*
 * Sends one GET to the report heartbeat route through the shared MockMvc and checks only the JSON
 * envelope of the answer, not its result.
 */
package com.selbelor.modules.data.controller;

import static org.hamcrest.Matchers.is;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;

/** The report side's heartbeat answers that the server is up. */
class ReportHeartBeatControllerTest extends ServerTestBase {

    @Test
    void heartbeatAnswersSuccess() throws Exception {
        // The admin token from the base class goes in the X-Access-Token header even though the
        // path says noToken; only success true and code 200 are asserted.
        mockMvc.perform(get("/report/heartBeat/noToken/check").header("X-Access-Token", adminToken()))
                .andExpect(jsonPath("$.success", is(true)))
                .andExpect(jsonPath("$.code", is(200)));
    }
}
