/*
 * Calls the test route fail and checks the JSON the handler writes in place of an error page.
 */
package org.jeecg.common.exception;

import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * A route that throws answers with a Result that keeps the exception's code and message.
 */
class JeecgBootExceptionHandlerTest extends ServerTestBase {

    @Test
    void failingRouteAnswersWithAResult() throws Exception {
        // Code 404 and the message must come through from the thrown exception. A generic failure
        // code would break the test, and timestamp only needs to be a number.
        mockMvc.perform(get("/test/base/fail").header("X-Access-Token", adminToken()))
                .andExpect(jsonPath("$.success").value(false))
                .andExpect(jsonPath("$.code").value(404))
                .andExpect(jsonPath("$.message").value("记录不存在"))
                .andExpect(jsonPath("$.timestamp").isNumber());
    }
}
