/*
 * Exercises the app role endpoints and the record-scope API through MockMvc, each test on a fresh
 * app made by the inherited addApp helper. The first test follows one role from creation to
 * deletion: a new app's default roles, an easy-mode role with record and operation rights, a copy,
 * and granting the role to and revoking it from the admin user. It ends with an edit that drops
 * the record rights, and the delete. The second test asks getLowAppReadAuth about the owner, a
 * user with no role, a holder of the default "element" role and a holder of a super-mode role.
 * call parses any response body without checking its status.
 */
package org.jeecg.modules.online.low.controller;

import static org.hamcrest.Matchers.hasSize;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.UUID;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class LowAppAuthRoleControllerTest extends LowAppTestSupport {

    /**
     * No status or success check is made here, so the asserts on the returned object must catch a
     * failed call.
     */
    private JSONObject call(org.springframework.test.web.servlet.RequestBuilder request) throws Exception {
        return JSONObject.parseObject(mockMvc.perform(request).andReturn().getResponse().getContentAsString());
    }

    @Test
    void rolesAreMadeCopiedGivenToUsersAndDeleted() throws Exception {
        String token = adminToken();
        // The admin's user id serves as the relationId in grants and as the userId of the API
        // calls.
        String adminId = sysBaseAPI.getUserByName(ADMIN).getId();
        String app = addApp(token, "roles " + UUID.randomUUID().toString().substring(0, 8));

        // a new app has an admin, a member and a read-only role; its creator holds the admin role
        JSONArray roles = call(get("/online/lowAppAuth/roleList").header("X-Access-Token", token).header("X-Low-App-ID", app)
                .param("appId", app).param("countFlag", "1")).getJSONArray("result");
        assertEquals(3, roles.size());
        // With countFlag=1 the admin role must report one holder, the creator, while the other two
        // roles report no count at all: null rather than 0.
        for (int i = 0; i < roles.size(); i++) {
            JSONObject role = roles.getJSONObject(i);
            assertEquals("admin".equals(role.getString("code")) ? Integer.valueOf(1) : null, role.getInteger("count"));
        }
        mockMvc.perform(get("/online/lowAppAuth/hasAdminAuth").header("X-Access-Token", token).param("appId", app))
                .andExpect(jsonPath("$.success").value(true));
        // For the app's own admin, doManage on this app answers success false; only that flag is
        // checked.
        mockMvc.perform(put("/online/lowAppAuth/doManage").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"id\":\"" + app + "\"}"))
                .andExpect(jsonPath("$.success").value(false));
        // Asked for form code "f1", the app's admin gets hasAdmin true.
        mockMvc.perform(get("/online/lowAppAuth/getMyAuth").header("X-Access-Token", token).param("appId", app).param("formCode", "f1"))
                .andExpect(jsonPath("$.result.hasAdmin").value(true));

        // an easy-mode role keeps its record and operation rights; a copy sorts right after it
        String roleId = call(post("/online/lowAppAuth/authRoleInfo").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content("{\"appId\":\"" + app + "\",\"name\":\"sales\",\"authMode\":\"easy\",\"orderNum\":4,"
                        + "\"recordAuthList\":[{\"scopeKey\":\"read_all_update_all\",\"subordinate\":0}],"
                        + "\"operationAuthList\":[{\"opKey\":\"export\",\"opStatus\":1}]}")).getString("result");
        // The saved rows carry the role's mode: the record row's authMode and the operation row's
        // opType come back as "easy", though the request set neither.
        JSONObject info = call(get("/online/lowAppAuth/authRoleInfo").header("X-Access-Token", token).param("id", roleId)).getJSONObject("result");
        assertEquals("easy", info.getJSONArray("recordAuthList").getJSONObject(0).getString("authMode"));
        assertEquals("easy", info.getJSONArray("operationAuthList").getJSONObject(0).getString("opType"));
        // The original has orderNum 4, so the list call below expects the copy at 5.
        String copyId = call(post("/online/lowAppAuth/copyAuthRole").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content("{\"id\":\"" + roleId + "\",\"name\":\"sales 2\"}")).getString("result");
        JSONObject copy = call(get("/online/lowAppAuth/authRoleInfo").header("X-Access-Token", token).param("id", copyId)).getJSONObject("result");
        assertEquals("sales 2", copy.getString("name"));
        assertEquals("export", copy.getJSONArray("operationAuthList").getJSONObject(0).getString("opKey"));
        mockMvc.perform(get("/online/lowAppAuth/list").header("X-Access-Token", token).param("appId", app).param("name", "sales 2"))
                .andExpect(jsonPath("$.result.records[0].orderNum").value(5));

        // given twice, the role is held once; the holder's roles are listed together
        String give = "{\"appId\":\"" + app + "\",\"authRoleId\":\"" + roleId + "\",\"type\":\"sys_user\",\"relationIdList\":[\"" + adminId + "\"]}";
        // The same grant is posted twice and both calls must succeed, so a repeat is accepted.
        for (int i = 0; i < 2; i++) {
            mockMvc.perform(post("/online/lowAppAuth/authRoleUser").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON).content(give))
                    .andExpect(jsonPath("$.success").value(true));
        }
        // The admin holds the default admin role and now "sales", so its single row joins exactly
        // two role ids with a comma, despite the second grant.
        JSONObject holder = call(get("/online/lowAppAuth/authRoleUserList").header("X-Access-Token", token).param("appId", app))
                .getJSONObject("result").getJSONArray("records").getJSONObject(0);
        assertEquals(adminId, holder.getString("relationId"));
        assertEquals(2, holder.getString("authRoleId").split(",").length);
        assertEquals(true, holder.getBoolean("isOwner"));
        // The revoke reuses the grant's body: the same app, role, type and user list.
        mockMvc.perform(delete("/online/lowAppAuth/authRoleUser").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON).content(give))
                .andExpect(jsonPath("$.success").value(true));
        // One revoke leaves no holder of "sales", though the grant was posted twice.
        mockMvc.perform(get("/online/lowAppAuth/authRoleUserList").header("X-Access-Token", token).param("appId", app).param("authRoleId", roleId))
                .andExpect(jsonPath("$.result.records").isEmpty());

        // The edit sends no recordAuthList, and the read-back must show none or an empty one, so
        // the edit replaces the record rights rather than merging them.
        mockMvc.perform(put("/online/lowAppAuth/authRoleInfo").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"id\":\"" + roleId + "\",\"appId\":\"" + app + "\",\"name\":\"sales\",\"authMode\":\"easy\"}"))
                .andExpect(jsonPath("$.success").value(true));
        info = call(get("/online/lowAppAuth/authRoleInfo").header("X-Access-Token", token).param("id", roleId)).getJSONObject("result");
        assertFalse(info.containsKey("recordAuthList") && !info.getJSONArray("recordAuthList").isEmpty());
        mockMvc.perform(delete("/online/lowAppAuth/authRoleInfo").header("X-Access-Token", token).param("id", roleId))
                .andExpect(jsonPath("$.success").value(true));
        // After the delete the lookup returns no result field.
        mockMvc.perform(get("/online/lowAppAuth/authRoleInfo").header("X-Access-Token", token).param("id", roleId))
                .andExpect(jsonPath("$.result").doesNotExist());
    }

    @Test
    void theApiAnswersTheRecordScopeOfAUsersRoles() throws Exception {
        String token = adminToken();
        String adminId = sysBaseAPI.getUserByName(ADMIN).getId();
        String app = addApp(token, "api " + UUID.randomUUID().toString().substring(0, 8));
        // The creator holds the admin role, so hasAdmin is true.
        mockMvc.perform(get("/online/api/getLowAppReadAuth").header("X-Access-Token", token).param("userId", adminId).param("appId", app)
                        .param("designFormCode", "f1").param("authType", "read"))
                .andExpect(jsonPath("$.hasAdmin").value(true));
        // a user without a role of the app gets no scope
        String none = mockMvc.perform(get("/online/api/getLowAppReadAuth").header("X-Access-Token", token).param("userId", "nobody")
                        .param("appId", app).param("designFormCode", "f1").param("authType", "read"))
                .andReturn().getResponse().getContentAsString();
        // The answer is an empty body, not a JSON object with an empty scope.
        assertEquals("", none);
        // a role's record scope: easy members see all records, a super role what its read row says
        String member = "m" + app, reader = "r" + app;
        JSONArray roles = call(get("/online/lowAppAuth/roleList").header("X-Access-Token", token).param("appId", app)).getJSONArray("result");
        String memberRole = null;
        // Finds the default role whose code is "element"; it serves as the member role here.
        for (int i = 0; i < roles.size(); i++) {
            if ("element".equals(roles.getJSONObject(i).getString("code"))) {
                memberRole = roles.getJSONObject(i).getString("id");
            }
        }
        // A super-mode role that grants read on form "f1" and limits its read records to scope
        // "own" with subordinate 1.
        String ownRole = call(post("/online/lowAppAuth/authRoleInfo").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content("{\"appId\":\"" + app + "\",\"name\":\"own\",\"authMode\":\"super\","
                        + "\"formAuthList\":[{\"designFormCode\":\"f1\",\"authType\":\"desform\",\"authRead\":1}],"
                        + "\"recordAuthList\":[{\"designFormCode\":\"f1\",\"scopeType\":\"read\",\"scopeKey\":\"own\",\"subordinate\":1}]}"))
                .getString("result");
        String[][] holders = {{memberRole, member}, {ownRole, reader}};
        for (String[] holder : holders) {
            // The grant responses are not checked; the API calls below show whether they took
            // effect.
            mockMvc.perform(post("/online/lowAppAuth/authRoleUser").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                    .content("{\"appId\":\"" + app + "\",\"authRoleId\":\"" + holder[0] + "\",\"type\":\"sys_user\",\"relationIdList\":[\"" + holder[1] + "\"]}"));
        }
        mockMvc.perform(get("/online/api/getLowAppReadAuth").header("X-Access-Token", token).param("userId", member).param("appId", app)
                        .param("designFormCode", "f1").param("authType", "read"))
                .andExpect(jsonPath("$.hasAdmin").value(false)).andExpect(jsonPath("$.scope").value("all"));
        // subordinate 1 on the read row comes back as subStatus true.
        mockMvc.perform(get("/online/api/getLowAppReadAuth").header("X-Access-Token", token).param("userId", reader).param("appId", app)
                        .param("designFormCode", "f1").param("authType", "read"))
                .andExpect(jsonPath("$.scope").value("own")).andExpect(jsonPath("$.subStatus").value(true));
        // For the admin on form "f1", the field-rights API gives no JSON value at the root.
        mockMvc.perform(get("/online/api/getLowAppFormFieldAllAuth").header("X-Access-Token", token).param("userId", adminId).param("appId", app)
                        .param("designFormCode", "f1"))
                .andExpect(jsonPath("$").doesNotExist());
    }
}
