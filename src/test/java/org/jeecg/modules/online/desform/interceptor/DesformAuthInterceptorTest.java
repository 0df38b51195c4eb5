package org.jeecg.modules.online.desform.interceptor;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.RequestBuilder;

/**
 * A form's data is checked against the user's menus; the check first asks whether the user is the
 * external forms' mock user, whose name is one of the project's encoded strings, so it stops there.
 */
class DesformAuthInterceptorTest extends ServerTestBase {

    @Test
    void formDataCheckStopsAtTheEncodedMockUser() throws Exception {
        String token = adminToken();
        assertThat(outcome(get("/desform/data/list").header("X-Access-Token", token).param("desformCode", "f1")))
                .contains("encoded strings are not decoded");
        // a low-code app's request and one without a form are not checked
        assertThat(outcome(get("/desform/data/list").header("X-Access-Token", token).header("X-Low-App-ID", "app1").param("desformCode", "f1")))
                .doesNotContain("encoded strings");
        assertThat(outcome(get("/desform/data/list").header("X-Access-Token", token))).doesNotContain("encoded strings");
    }

    /** The answer, or the error that ended the request where no controller maps the route yet. */
    private String outcome(RequestBuilder request) throws Exception {
        try {
            return mockMvc.perform(request).andReturn().getResponse().getContentAsString();
        } catch (Exception e) {
            return String.valueOf(e.getCause());
        }
    }
}
