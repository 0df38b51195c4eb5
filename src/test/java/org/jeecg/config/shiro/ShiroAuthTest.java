package org.jeecg.config.shiro;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.jeecg.ServerTestBase;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.util.TokenUtils;
import org.junit.jupiter.api.Test;

/**
 * The JWT filter and realm in front of the routes: a route that exists is refused without a
 * valid token (401 with the reason) and reached with the admin's token, which must be cached
 * and signed with the user's password.
 */
class ShiroAuthTest extends ServerTestBase {

    /** A route that reads the logged-in user (the realm's principal): the plans of a day it joins. */
    private static final String ROUTE = "/eoa/plan/queryByDay";

    @Test
    void routeRefusesRequestWithoutToken() throws Exception {
        mockMvc.perform(get(ROUTE).param("day", "19000101"))
                .andExpect(status().isUnauthorized())
                .andExpect(jsonPath("$.code").value(401))
                .andExpect(jsonPath("$.success").value(false));
    }

    @Test
    void routeAnswersAdminToken() throws Exception {
        mockMvc.perform(get(ROUTE).param("day", "19000101").header("X-Access-Token", adminToken()))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.success").value(true))
                .andExpect(jsonPath("$.result").isEmpty());
    }

    @Test
    void tokenOfUnknownUserIsRefused() throws Exception {
        String token = cacheToken(JwtUtil.sign("no_such_user", "secret"));
        mockMvc.perform(get(ROUTE).param("day", "19000101").param("token", token))
                .andExpect(status().isUnauthorized())
                .andExpect(jsonPath("$.message").value("用户不存在!"));
    }

    @Test
    void tokenNotCachedOrSignedWithOtherSecretIsRefused() throws Exception {
        String notCached = JwtUtil.sign(ADMIN, sysBaseAPI.getUserByName(ADMIN).getPassword());
        redisUtil.del(TokenUtils.PREFIX_USER_TOKEN + notCached);
        mockMvc.perform(get(ROUTE).param("day", "19000101").header("X-Access-Token", notCached))
                .andExpect(status().isUnauthorized());
        String otherSecret = cacheToken(JwtUtil.sign(ADMIN, "not-the-password"));
        mockMvc.perform(get(ROUTE).param("day", "19000101").header("X-Access-Token", otherSecret))
                .andExpect(status().isUnauthorized())
                .andExpect(jsonPath("$.message").value("Token失效，请重新登录!"));
    }
}
