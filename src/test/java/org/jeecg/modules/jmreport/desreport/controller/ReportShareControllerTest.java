/*
 * Tests report sharing through the share endpoints. Each test inserts its own report row through
 * JdbcTemplate under a random name. share posts addAndEdit for that report with termOfValidity 1
 * and the given previewLockStatus, and returns the saved share; jurisdiction reads the share state
 * back by report id. verify and checkAuth act as the visitor side. Most calls carry the admin
 * token and go through call, which requires success true. checkAuth sends no token, only the
 * cookie, and reads its result flag directly.
 */
package org.jeecg.modules.jmreport.desreport.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONObject;

import java.util.UUID;

import javax.servlet.http.Cookie;

import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Sharing a report: the share is saved with a link and an access code, read back, listed and
 * cancelled; the access code lets a visitor in through a cookie that a new code voids, and a
 * share past its term is off.
 */
class ReportShareControllerTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void sharesListsAndCancelsAReport() throws Exception {
        // An eight-character random suffix keeps the reportName list search to this test's share.
        String name = "share" + UUID.randomUUID().toString().substring(0, 8);
        String reportId = report(name);
        JSONObject share = share(reportId, "1");
        // With lock status 1 the share gets a four-character access code, and the preview link
        // carries the share's token as a query parameter.
        assertEquals(4, share.getString("previewLock").length());
        assertEquals("/jmreport/shareView/" + reportId + "?shareToken=" + share.getString("shareToken"), share.getString("previewUrl"));
        assertEquals(share.getString("previewLock"), jurisdiction(reportId).getString("previewLock"));

        JSONObject page = call(get("/jmreport/share/getSharePageList").param("reportName", name)).getJSONObject("result");
        assertEquals(1, page.getJSONArray("records").size());
        assertEquals(name, page.getJSONArray("records").getJSONObject(0).getString("reportName"));

        call(post("/jmreport/share/batchCancelShareByIds").contentType(MediaType.APPLICATION_JSON)
                .content("{\"ids\":\"" + share.getString("id") + "\"}"));
        assertEquals(0, call(get("/jmreport/share/getSharePageList").param("reportName", name)).getJSONObject("result").getJSONArray("records").size());
        // After cancelling, the share is gone from the list while jurisdiction reports status 1,
        // the same status the expiry test expects for a share that is off.
        assertEquals("1", jurisdiction(reportId).getString("status"));
    }

    @Test
    void theAccessCodeGivesACookieThatANewCodeVoids() throws Exception {
        String reportId = report("code" + UUID.randomUUID().toString().substring(0, 8));
        String code = share(reportId, "1").getString("previewLock");
        // A wrong code answers 2 and an unknown report answers noExist, both with success true,
        // since call asserts it.
        assertEquals("2", verify(reportId, code + "x").getString("message"));
        assertEquals("noExist", verify("none" + reportId, code).getString("message"));

        // The request is sent directly rather than through verify, because the cookie is on the
        // response object, which call discards.
        MockHttpServletResponse response = mockMvc.perform(get("/jmreport/share/verification").param("reportId", reportId)
                .param("lock", code).header("X-Access-Token", adminToken())).andReturn().getResponse();
        assertEquals("0", JSONObject.parseObject(response.getContentAsString()).getString("message"));
        Cookie cookie = response.getCookie("JM_SHARE_" + reportId);
        assertNotNull(cookie);
        assertTrue(checkAuth(reportId, cookie));

        // A second addAndEdit on the same report issues a new code, and that alone voids the
        // cookie issued for the first.
        share(reportId, "1");
        assertEquals(false, checkAuth(reportId, cookie));
    }

    @Test
    void aOneDayShareIsOffAfterADay() throws Exception {
        String reportId = report("day" + UUID.randomUUID().toString().substring(0, 8));
        // Lock status 0 saves the share without an access code, so verify can be called with no
        // lock and still reach the term check.
        JSONObject share = share(reportId, "0");
        // With term_of_validity set to '3' and last_update_time two days back, the share is past
        // its term, so verify answers 1 and jurisdiction shows status 1.
        jdbcTemplate.update("UPDATE jimu_report_share SET term_of_validity = '3', last_update_time = NOW() - INTERVAL 2 DAY WHERE id = ?",
                share.getString("id"));
        assertEquals("1", verify(reportId, null).getString("message"));
        assertEquals("1", jurisdiction(reportId).getString("status"));
    }

    /**
     * Inserts a live report (del_flag 0) created by admin and returns its new 32-character id.
     */
    private String report(String name) {
        String id = UUID.randomUUID().toString().replace("-", "");
        jdbcTemplate.update("INSERT INTO jimu_report (id, name, del_flag, create_by, create_time) VALUES (?, ?, 0, 'admin', NOW())", id, name);
        return id;
    }

    private JSONObject share(String reportId, String lockStatus) throws Exception {
        return call(post("/jmreport/share/addAndEdit").contentType(MediaType.APPLICATION_JSON).content("{\"reportId\":\"" + reportId
                + "\",\"status\":\"0\",\"termOfValidity\":\"1\",\"previewLockStatus\":\"" + lockStatus + "\",\"verifyShareToken\":\"1\"}"))
                .getJSONObject("result");
    }

    private JSONObject jurisdiction(String reportId) throws Exception {
        return call(get("/jmreport/share/queryJurisdiction").param("reportId", reportId)).getJSONObject("result");
    }

    /** The verification's answer comes as the message (0 in, 1 off, 2 wrong code, noExist). */
    private JSONObject verify(String reportId, String lock) throws Exception {
        // A null lock leaves the parameter out entirely, as it would be for a visitor with no
        // code.
        MockHttpServletRequestBuilder request = get("/jmreport/share/verification").param("reportId", reportId);
        return call(lock == null ? request : request.param("lock", lock));
    }

    private boolean checkAuth(String reportId, Cookie cookie) throws Exception {
        // the visitor has the share's cookie, no log-in
        return JSONObject.parseObject(mockMvc.perform(get("/jmreport/share/checkAuth").param("reportId", reportId).cookie(cookie))
                .andReturn().getResponse().getContentAsString()).getBoolean("result");
    }

    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        String body = mockMvc.perform(request.header("X-Access-Token", adminToken())).andReturn().getResponse().getContentAsString();
        JSONObject json = JSONObject.parseObject(body);
        assertEquals(true, json.getBoolean("success"), body);
        return json;
    }
}
