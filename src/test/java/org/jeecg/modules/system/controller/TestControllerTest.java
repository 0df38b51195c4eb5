/*
 * Builds one user's visible scope from scratch: a department, the user placed in it, and a case
 * that has this user as handler and one object. Four behaviour records cover each way a row can be
 * visible (department code, creator, object number), plus one that matches none. The user's own
 * token then calls /sys/test/permission, and the printed list is read back from captured standard
 * output.
 */
package org.jeecg.modules.system.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jeecg.ServerTestBase;
import org.jeecg.common.system.util.JwtUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.jdbc.core.JdbcTemplate;

/** /sys/test/permission prints the behaviour records that the logged-in user's data rule lets through. */
@ExtendWith(OutputCaptureExtension.class)
class TestControllerTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * A dash-less UUID of 32 hex characters, used for every key and sliced for shorter codes.
     */
    private static String id() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private void record(String id, String dxbh, String orgCode, String creator) {
        jdbcTemplate.update("insert into tab_xkzd_xwjl (ID, DXBH, SYS_ORG_CODE, CREATE_USER) values (?, ?, ?, ?)", id, dxbh, orgCode, creator);
    }

    @Test
    void aUserSeesTheRowsOfHisDepartmentHisObjectsAndHisOwn(CapturedOutput output) throws Exception {
        String depId = id();
        String orgCode = "T" + depId.substring(0, 8);
        jdbcTemplate.update("insert into sys_depart (id, parent_id, depart_name, org_code, del_flag) values (?, '0', 'rule test', ?, '0')", depId, orgCode);
        String userId = id();
        String username = "rule'" + userId.substring(0, 10);
        jdbcTemplate.update("insert into sys_user (id, username, password, status, del_flag) values (?, ?, ?, 1, 0)", userId, username, "pw" + userId);
        jdbcTemplate.update("insert into sys_user_depart (id, user_id, dep_id) values (?, ?, ?)", id(), userId, depId);
        String caseId = id();
        String object = "DX" + caseId.substring(0, 8);
        jdbcTemplate.update("insert into tab_xkzd_dxxx (ID, DXBH, AJID) values (?, ?, ?)", id(), object, caseId);
        // The case's handler number is the user name, which is how the user reaches the case's
        // object and so record 3.
        jdbcTemplate.update("insert into tab_zhlz_tyyw_ajry (ID, AJID, BARYBH) values (?, ?, ?)", id(), caseId, username);

        // A shared prefix lets the output filter keep only this run's record ids among everything
        // printed.
        String prefix = "R" + id().substring(0, 8);
        // Record 1 matches by department code, 2 by creator and 3 by object number; 4 matches none
        // of them and must not appear.
        record(prefix + "1", "other", orgCode, "someone");
        record(prefix + "2", "other", "elsewhere", username);
        record(prefix + "3", object, "elsewhere", "someone");
        record(prefix + "4", "other", "elsewhere", "someone");

        // The password signed into the token is the one stored for the user above, and the token
        // is registered through cacheToken before use.
        String token = cacheToken(JwtUtil.sign(username, "pw" + userId));
        // Of the captured lines, only those starting with a bracket and holding the prefix are
        // kept; exactly one is expected, listing records 1 to 3 in that order.
        mockMvc.perform(post("/sys/test/permission").header("X-Access-Token", token));

        // the user name's quote shows that the rule's values are bound, not written into the SQL
        assertEquals(List.of("[" + prefix + "1, " + prefix + "2, " + prefix + "3]"),
                output.getOut().lines().filter(line -> line.startsWith("[") && line.contains(prefix)).collect(Collectors.toList()));
    }
}
