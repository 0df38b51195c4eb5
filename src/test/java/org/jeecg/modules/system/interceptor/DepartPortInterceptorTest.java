/*
 * Creates users in departments whose memo holds a port number, then calls the app upgrade route as
 * each user to see whether the port check lets the request through. The admin, a user of the root
 * department with no port, and a user whose department names port 80 all get success. A department
 * naming another port gets the mismatch message, and a user with no department gets an empty body.
 */
package org.jeecg.modules.system.interceptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.jeecg.ServerTestBase;
import org.jeecg.common.system.util.JwtUtil;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/** The back-office routes let a brand department's user in only through the port the department allows. */
class DepartPortInterceptorTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /** MockMvc's requests come in on port 80. */
    private String upgradeAs(String token) throws Exception {
        // The body is returned as raw text so callers can test for a success flag, the refusal
        // message or an empty reply alike.
        return mockMvc.perform(get("/sys/app/upgrade").header("X-Access-Token", token)
                        .param("platform", "android").param("appType", "none").param("version", "1"))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
    }

    private String userIn(String... departments) {
        String id = UUID.randomUUID().toString().replace("-", "");
        String username = "dp" + id.substring(0, 12);
        jdbcTemplate.update("insert into sys_user (id, username, password, status, del_flag) values (?, ?, ?, 1, 0)", id, username, "pw" + id);
        for (String depId : departments) {
            jdbcTemplate.update("insert into sys_user_depart (id, user_id, dep_id) values (?, ?, ?)", UUID.randomUUID().toString().replace("-", ""), id, depId);
        }
        // The signed password equals the stored one, and the token is registered through
        // cacheToken before any request uses it.
        return cacheToken(JwtUtil.sign(username, "pw" + id));
    }

    private String depart(String parentId, String port) {
        String id = UUID.randomUUID().toString().replace("-", "");
        // memo carries the port, or null for a department with none; org_code is P plus eight
        // characters of the id.
        jdbcTemplate.update("insert into sys_depart (id, parent_id, depart_name, org_code, memo, del_flag) values (?, ?, ?, ?, ?, '0')",
                id, parentId, "brand " + port, "P" + id.substring(0, 8), port);
        return id;
    }

    @Test
    void onlyTheBrandsPortLetsItsUsersIn() throws Exception {
        // The root has no port and is the parent of every brand department created below.
        String root = depart("0", null);
        assertTrue(upgradeAs(adminToken()).contains("\"success\":true"));
        assertTrue(upgradeAs(userIn(root)).contains("\"success\":true"));
        assertTrue(upgradeAs(userIn(depart(root, "80"))).contains("\"success\":true"));
        // 8081 differs from the request's port 80, so this user is refused with the mismatch
        // message.
        assertTrue(upgradeAs(userIn(depart(root, "8081"))).contains("当前端口与您所属的品牌(部门)不匹配"));
        // a user of no department is refused with no answer
        assertEquals("", upgradeAs(userIn()));
    }
}
