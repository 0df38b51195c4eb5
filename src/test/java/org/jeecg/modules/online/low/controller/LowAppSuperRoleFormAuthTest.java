/*
 * Checks how super-mode roles of a low-code app limit what a user may see and edit of a
 * form-designer form, as reported by getMyAuth. Each test makes an app and a form with no fields
 * through the endpoints. It then creates a role with authRoleInfo, whose reply carries the role id
 * as its result, inserts a plain sys_user row and binds it to the role with authRoleUser. Finally
 * it signs a token for that user, so the reads run as the user rather than the admin. One test
 * expects the form's base view to be closed; the other merges two roles' opposite field rights.
 */
package org.jeecg.modules.online.low.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.UUID;

import com.alibaba.fastjson.JSONObject;
import org.jeecg.common.system.util.JwtUtil;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

/** A super-mode role's form rights: every list view of the form designer that the role names no right for is closed. */
class LowAppSuperRoleFormAuthTest extends LowAppTestSupport {

    /**
     * Inserts the test users directly and reads nothing back; the role rights go through the
     * endpoints.
     */
    @Autowired
    JdbcTemplate jdbcTemplate;

    @Test
    void viewsWithoutARightOfTheRoleAreClosed() throws Exception {
        String token = adminToken();
        // Eight hex characters with the dashes removed tag this run's app, form code and user id,
        // so repeated runs don't collide.
        String tag = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        String app = addApp(token, "super " + tag);
        String code = "s" + tag;
        // The design JSON travels as an escaped string inside the body: an empty field list and an
        // empty config.
        mockMvc.perform(post("/desform/add").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"desformCode\":\"" + code + "\",\"desformName\":\"super\",\"desformDesignJson\":\"{\\\"list\\\":[],\\\"config\\\":{}}\"}"))
                .andExpect(jsonPath("$.success").value(true));
        // The role grants read on the form itself but names no view, which is the case whose view
        // rights the test checks.
        String roleId = JSONObject.parseObject(mockMvc.perform(post("/online/lowAppAuth/authRoleInfo").header("X-Access-Token", token)
                .contentType(MediaType.APPLICATION_JSON)
                .content("{\"appId\":\"" + app + "\",\"name\":\"viewer\",\"authMode\":\"super\","
                        + "\"formAuthList\":[{\"designFormCode\":\"" + code + "\",\"authType\":\"desform\",\"authRead\":1}]}"))
                .andReturn().getResponse().getContentAsString()).getString("result");
        String userId = "u" + tag;
        // The stored password, 'pw' plus the id, is the same value signed into the user's token
        // below.
        jdbcTemplate.update("insert into sys_user (id, username, password, status, del_flag) values (?, ?, ?, 1, 0)", userId, userId, "pw" + userId);
        mockMvc.perform(post("/online/lowAppAuth/authRoleUser").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"appId\":\"" + app + "\",\"authRoleId\":\"" + roleId + "\",\"type\":\"sys_user\",\"relationIdList\":[\"" + userId + "\"]}"))
                .andExpect(jsonPath("$.success").value(true));

        // The token is signed with the user's id and stored password and passed through cacheToken
        // before use; getMyAuth then answers for this user.
        String userToken = cacheToken(JwtUtil.sign(userId, "pw" + userId));
        JSONObject auth = JSONObject.parseObject(mockMvc.perform(get("/online/lowAppAuth/getMyAuth").header("X-Access-Token", userToken)
                .param("appId", app).param("formCode", code)).andReturn().getResponse().getContentAsString()).getJSONObject("result");
        // The user holds only the super role, so the view rights below come from that role and not
        // from admin rights.
        assertThat(auth.getBoolean("hasAdmin")).isFalse();
        // the form's base view, made by the form designer on its first read, has no right of the role
        String baseView = JSONObject.parseObject(mockMvc.perform(get("/desform/view/list").header("X-Access-Token", token)
                .header("X-Low-App-ID", app).param("code", code)).andReturn().getResponse().getContentAsString())
                .getJSONObject("result").getJSONArray("viewList").getJSONObject(0).getString("id");
        // The base view is read with the admin token and the app header; its id must be the only
        // key in the map. A closed view is still listed, with read and update false, rather than
        // left out.
        JSONObject views = auth.getJSONObject("viewAuthMap");
        assertThat(views.keySet()).containsExactly(baseView);
        assertThat(views.getJSONObject(baseView).getBoolean("read")).isFalse();
        assertThat(views.getJSONObject(baseView).getBoolean("update")).isFalse();
    }

    @Test
    void aFieldThatOneRoleOpensStaysOpenWhateverTheOtherRoleSays() throws Exception {
        String token = adminToken();
        String tag = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        String app = addApp(token, "fields " + tag);
        String code = "f" + tag;
        mockMvc.perform(post("/desform/add").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"desformCode\":\"" + code + "\",\"desformName\":\"fields\",\"desformDesignJson\":\"{\\\"list\\\":[],\\\"config\\\":{}}\"}"))
                .andExpect(jsonPath("$.success").value(true));
        String userId = "u" + tag;
        jdbcTemplate.update("insert into sys_user (id, username, password, status, del_flag) values (?, ?, ?, 1, 0)", userId, userId, "pw" + userId);
        // one role opens field x only, the other field y only: the user may read and edit both
        for (String[] open : new String[][] {{"x", "y"}, {"y", "x"}}) {
            // On the first pass role 'x' opens field x and closes y; on the second pass role 'y'
            // does the reverse. Each field is therefore open in one role and closed in the other.
            String roleId = JSONObject.parseObject(mockMvc.perform(post("/online/lowAppAuth/authRoleInfo").header("X-Access-Token", token)
                    .contentType(MediaType.APPLICATION_JSON)
                    .content("{\"appId\":\"" + app + "\",\"name\":\"" + open[0] + "\",\"authMode\":\"super\","
                            + "\"formAuthList\":[{\"designFormCode\":\"" + code + "\",\"authType\":\"desform\",\"authRead\":1}],\"fieldAuthList\":["
                            + "{\"designFormCode\":\"" + code + "\",\"fieldKey\":\"" + open[0] + "\",\"authRead\":1,\"authUpdate\":1},"
                            + "{\"designFormCode\":\"" + code + "\",\"fieldKey\":\"" + open[1] + "\",\"authRead\":0,\"authUpdate\":0}]}"))
                    .andReturn().getResponse().getContentAsString()).getString("result");
            // Both roles are bound to the same user, so getMyAuth has to merge their field rights.
            mockMvc.perform(post("/online/lowAppAuth/authRoleUser").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                            .content("{\"appId\":\"" + app + "\",\"authRoleId\":\"" + roleId + "\",\"type\":\"sys_user\",\"relationIdList\":[\"" + userId + "\"]}"))
                    .andExpect(jsonPath("$.success").value(true));
        }
        String userToken = cacheToken(JwtUtil.sign(userId, "pw" + userId));
        JSONObject auth = JSONObject.parseObject(mockMvc.perform(get("/online/lowAppAuth/getMyAuth").header("X-Access-Token", userToken)
                .param("appId", app).param("formCode", code)).andReturn().getResponse().getContentAsString()).getJSONObject("result");
        // Empty exclude lists show that an open right wins the merge. Field x, which role y
        // closes, is still neither hidden nor read-only, and likewise field y.
        assertThat(auth.getJSONArray("excludeFields")).isEmpty();
        assertThat(auth.getJSONArray("excludeUpdateFields")).isEmpty();
    }
}
