/*
 * Calls /protal/login with an app token and a user token in request headers, and checks who ends
 * up logged in. The user tokens the tests build hold colon-separated fields: the card number, the
 * username and the real name first. A successful login answers with a redirect to /pkiLogin?token=
 * carrying a JWT, whose username is checked and whose session key must be in Redis. A refused
 * login has no redirect. Accounts are looked up by card number through SysUserMapper and roles
 * through SysUserRoleMapper, so each test uses a fresh random card.
 */
package org.jeecg.modules.system.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.util.List;
import java.util.UUID;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import org.jeecg.ServerTestBase;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.modules.system.entity.SysUser;
import org.jeecg.modules.system.mapper.SysUserMapper;
import org.jeecg.modules.system.mapper.SysUserRoleMapper;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;

class PkiLoginControllerTest extends ServerTestBase {

    @Autowired
    private SysUserMapper sysUserMapper;

    @Autowired
    private SysUserRoleMapper sysUserRoleMapper;

    private MockHttpServletResponse login(String appToken, String userToken) throws Exception {
        return mockMvc.perform(get("/protal/login").header("RZZX-APPTOKEN", appToken).header("RZZX-USERTOKEN", userToken))
                .andReturn().getResponse();
    }

    @Test
    void firstLoginMakesTheUserAndASecondFindsIt() throws Exception {
        // Twelve random hex characters make the card number and username new on every run.
        String n = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        String userToken = "ID" + n + ":pki" + n + ":Tester:A01";

        MockHttpServletResponse first = login("youeden-pki-app", userToken);
        String url = first.getRedirectedUrl();
        assertNotNull(url);
        assertTrue(url.startsWith("/pkiLogin?token="));
        String token = url.substring("/pkiLogin?token=".length());
        assertEquals("pki" + n, JwtUtil.getUsername(token));
        // The login stores the token in Redis under this prefix.
        assertNotNull(redisUtil.get("prefix_user_token_" + token));

        SysUser user = sysUserMapper.selectOne(Wrappers.lambdaQuery(SysUser.class).eq(SysUser::getCardNo, "ID" + n));
        assertEquals("pki" + n, user.getUsername());
        assertEquals("Tester", user.getRealname());
        // A user created at first login gets the single role bary01.
        assertEquals(List.of("bary01"), sysUserRoleMapper.getRolesByUserName("pki" + n));

        login("youeden-pki-app", userToken);
        // The second login finds the account by card number instead of making another one.
        assertEquals(1, sysUserMapper.selectCount(Wrappers.lambdaQuery(SysUser.class).eq(SysUser::getCardNo, "ID" + n)));
    }

    @Test
    void refusedTokensLogNobodyIn() throws Exception {
        String n = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        // Neither a wrong app token nor a user token without the expected fields logs anybody in,
        // and no account is created.
        assertNull(login("wrong-app", "ID" + n + ":pki" + n + ":Tester:A01").getRedirectedUrl());
        assertNull(login("youeden-pki-app", "not-a-user-token").getRedirectedUrl());
        assertEquals(0, sysUserMapper.selectCount(Wrappers.lambdaQuery(SysUser.class).eq(SysUser::getCardNo, "ID" + n)));
    }

    @Test
    void aFrozenOrDeletedAccountOfThatCardIsNotLoggedIn() throws Exception {
        // Each pair is status and delFlag: {2, 0} is the frozen case and {1, 1} the deleted one.
        for (int[] statusAndDelFlag : new int[][]{{2, 0}, {1, 1}}) {
            String n = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            SysUser user = new SysUser();
            user.setId(n);
            user.setUsername("pki" + n);
            user.setCardNo("ID" + n);
            user.setStatus(statusAndDelFlag[0]);
            user.setDelFlag(statusAndDelFlag[1]);
            sysUserMapper.insert(user);

            MockHttpServletResponse answer = login("youeden-pki-app", "ID" + n + ":pki" + n + ":Tester:A01");
            assertNull(answer.getRedirectedUrl());
            // The answer names the deleted state when delFlag is 1 and the frozen state otherwise.
            assertTrue(answer.getContentAsString(java.nio.charset.StandardCharsets.UTF_8)
                    .contains(statusAndDelFlag[1] == 1 ? "已被删除" : "已被冻结"));
            // The refused login adds no second account for the same card.
            assertEquals(1, sysUserMapper.selectCount(Wrappers.lambdaQuery(SysUser.class).eq(SysUser::getCardNo, "ID" + n)));
        }
    }

    @Test
    void anAccountOfThatCardWithoutARoleIsLoggedInWithTheDefaultRole() throws Exception {
        String n = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        SysUser user = new SysUser();
        user.setId(n);
        // The username differs from the "pki"+n in the token, to show the existing account of that
        // card is the one logged in.
        user.setUsername("own" + n);
        user.setPassword("pw" + n);
        user.setCardNo("ID" + n);
        user.setStatus(1);
        user.setDelFlag(0);
        sysUserMapper.insert(user);

        String url = login("youeden-pki-app", "ID" + n + ":pki" + n + ":Tester:A01").getRedirectedUrl();
        assertEquals("own" + n, JwtUtil.getUsername(url.substring("/pkiLogin?token=".length())));
        // The existing account had no role and now holds the default role bary01.
        assertEquals(List.of("bary01"), sysUserRoleMapper.getRolesByUserName("own" + n));
        assertEquals(1, sysUserMapper.selectCount(Wrappers.lambdaQuery(SysUser.class).eq(SysUser::getCardNo, "ID" + n)));
    }
}
