/*
 * Tests the share records of dashboard pages under /drag/onlDragShare. Records are keyed by a
 * page's dragId, created with add and read back through getByPageId, whose result is the stored
 * record or null. The first test shows how the "1"/"0" flags shareToken and previewLockStatus
 * shape the stored record: a 32-character token added to previewUrl and a four-capital-letter
 * previewLock. The second signs a token for a throwaway sys_user without a designer role and
 * checks the same lookup is refused, deleting the user in a finally block.
 */
package org.jeecg.modules.drag.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.util.UUID;

import com.alibaba.fastjson.JSONObject;
import org.jeecg.ServerTestBase;
import org.jeecg.common.system.util.JwtUtil;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.RequestBuilder;

/** The share links of the dashboard pages (/drag/onlDragShare). */
class OnlDragShareControllerTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbc;

    private JSONObject call(RequestBuilder request) throws Exception {
        return JSONObject.parseObject(mockMvc.perform(request).andReturn().getResponse().getContentAsString());
    }

    /**
     * Looks the record up by page id and returns its result, which is null once the record has
     * been deleted.
     */
    private JSONObject byPage(String token, String page) throws Exception {
        return call(get("/drag/onlDragShare/getByPageId").header("X-Access-Token", token).param("id", page)).getJSONObject("result");
    }

    @Test
    void aShareIsMadeWithTokenAndLockThenEditedAndDeleted() throws Exception {
        String token = adminToken();
        // No onl_drag_page row is written; the share stands on the 32-hex-character dragId alone.
        String page = UUID.randomUUID().toString().replace("-", "");
        JSONObject share = new JSONObject();
        share.put("dragId", page);
        share.put("previewUrl", "/drag/share/" + page);
        // The value "1" only asks for a token; the stored token is a generated 32-character
        // string.
        share.put("shareToken", "1");
        share.put("previewLockStatus", "1");
        share.put("status", "0");
        share.put("termOfValidity", "7");
        call(post("/drag/onlDragShare/add").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON).content(share.toJSONString()));

        // a share with a token carries it in its link; a locked one gets a four-letter password
        JSONObject saved = byPage(token, page);
        String shareToken = saved.getString("shareToken");
        assertEquals(32, shareToken.length());
        // For page p and token t, the stored link becomes "/drag/share/p?shareToken=t".
        assertEquals("/drag/share/" + page + "?shareToken=" + shareToken, saved.getString("previewUrl"));
        assertTrue(saved.getString("previewLock").matches("[A-Z]{4}"));
        assertTrue(saved.getString("lastUpdateTime") != null);

        // edited by its page: without a token the link stays plain
        share.put("shareToken", "0");
        share.put("previewLockStatus", "0");
        share.put("termOfValidity", "1");
        call(post("/drag/onlDragShare/edit").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON).content(share.toJSONString()));
        JSONObject edited = byPage(token, page);
        assertNull(edited.getString("shareToken"));
        assertEquals("/drag/share/" + page, edited.getString("previewUrl"));
        assertEquals("1", edited.getString("termOfValidity"));

        // Deletion goes by the record's own id, read from the last lookup.
        call(delete("/drag/onlDragShare/delete").header("X-Access-Token", token).param("id", edited.getString("id")));
        assertNull(byPage(token, page));
    }

    /** A user who holds no designer role is not given a page's share record, with its password and token. */
    @Test
    void aUserWithoutADesignerRoleGetsNoShareRecord() throws Exception {
        String token = adminToken();
        String page = UUID.randomUUID().toString().replace("-", "");
        JSONObject share = new JSONObject().fluentPut("dragId", page).fluentPut("previewUrl", "/drag/share/" + page)
                .fluentPut("shareToken", "1").fluentPut("previewLockStatus", "1").fluentPut("status", "0").fluentPut("termOfValidity", "7");
        call(post("/drag/onlDragShare/add").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON).content(share.toJSONString()));
        // The generated name serves as both id and username; password and salt are the placeholder
        // "x".
        String user = "sh" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        jdbc.update("INSERT INTO sys_user (id, username, realname, password, salt, org_code, status, del_flag)"
                + " VALUES (?, ?, 'share', 'x', 'x', 'A01', 1, 0)", user, user);
        JSONObject answer;
        try {
            // The token is signed for the new user with JwtUtil and passed through cacheToken; the
            // finally block removes the user even if the call throws.
            answer = call(get("/drag/onlDragShare/getByPageId").header("X-Access-Token", cacheToken(JwtUtil.sign(user, "x"))).param("id", page));
        } finally {
            jdbc.update("DELETE FROM sys_user WHERE id = ?", user);
        }
        // The whole answer is the failure message, so a wrongly granted record shows up in the
        // test output.
        assertFalse(answer.getBooleanValue("success"), answer.toJSONString());
        assertNull(answer.getJSONObject("result"));
        // the designer still reads the record, password included
        assertTrue(byPage(token, page).getString("previewLock").matches("[A-Z]{4}"));
    }
}
