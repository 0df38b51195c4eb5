package org.jeecg.modules.chat2bi.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The chat BI's user and tenant of a request (no chat BI route is built yet, see README): the user
 * comes from the program's token service; what the request helper reads itself (a token the host
 * service does not find, the tenant) is done by the project's encrypted classes, not part of this
 * code base, so it stops at the invoker (the user is then none, the tenant an error).
 */
class Chat2biSaasContextTest extends ServerTestBase {

    @Autowired
    private Chat2biSaasContext saasContext;

    @Test
    void theUserComesFromTheTokenAndTheRequestHelperStopsAtTheInvoker() {
        MockHttpServletRequest signedIn = new MockHttpServletRequest();
        signedIn.addHeader("X-Access-Token", adminToken());
        assertEquals(ADMIN, saasContext.getUsername(signedIn));

        MockHttpServletRequest anonymous = new MockHttpServletRequest();
        // no token for the host service: the request helper is asked, fails at the invoker, and the user is none
        assertEquals("", saasContext.getUsername(anonymous));
        RuntimeException tenant = assertThrows(RuntimeException.class, () -> saasContext.getTenantId(signedIn));
        assertInstanceOf(ClassNotFoundException.class, tenant.getCause());
    }
}
