/*
 * Drives the plan endpoints through MockMvc as the admin and checks, through the JSON answers,
 * that the server itself derives the reminder time, status and audit fields. Each test makes its
 * title unique with a random suffix, so filtering by title finds only the rows that test created
 * and ignores data left by earlier runs. Every request except the import goes through call, which
 * adds the admin token and parses the body. The import test posts multipart data over real HTTP to
 * the running port.
 */
package org.jeecg.modules.eoa.plan.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Schedule entries: added with their reminder time computed, found in the user's calendar,
 * edited and deleted.
 */
class EoaPlanControllerTest extends ServerTestBase {

    /**
     * Adds the admin token to any request, performs it and parses the UTF-8 body. The HTTP status
     * is not checked, so tests judge success from the JSON fields alone.
     */
    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        return JSON.parseObject(mockMvc.perform(request.header("X-Access-Token", adminToken()))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    @Test
    void planIsAddedWithItsReminderFoundEditedAndDeleted() throws Exception {
        // Eight characters of a random UUID make the title unique, so the title filters below
        // match only this plan.
        String title = "plan" + UUID.randomUUID().toString().substring(0, 8);
        JSONObject plan = new JSONObject();
        plan.put("title", title);
        // Far-future times mean the plan has not started yet, which is why status 0 is expected.
        // The string format is the one the server returns, so the values compare directly as text.
        plan.put("startTime", "2099-03-01 10:00:00");
        plan.put("endTime", "2099-03-01 11:00:00");
        // remind is a number of minutes before the start: 10:00 minus 15 gives the 09:45 checked
        // below.
        plan.put("remind", "15");
        plan.put("reminders", "0");
        plan.put("remindType", "4");
        plan.put("joinPerson", "admin");
        call(post("/eoa/plan/add").contentType(MediaType.APPLICATION_JSON).content(plan.toJSONString()));

        // The paged listing nests its rows under result.records; the unique title should leave
        // exactly one.
        JSONArray mine = call(get("/eoa/plan/getPlanListByPage").param("title", title)).getJSONObject("result").getJSONArray("records");
        assertEquals(1, mine.size());
        JSONObject saved = mine.getJSONObject(0);
        assertEquals("2099-03-01 09:45:00", saved.getString("reminderTime"), "reminded 15 minutes before the start");
        assertEquals("0", saved.getString("status"), "a new plan has not started");
        // A whole-day span from 00:00:00 to 23:59:59 covers the plan's 10:00 to 11:00 slot, so it
        // is listed once.
        assertEquals(1, call(get("/eoa/plan/getPlanList").param("title", title).param("startTime", "2099-03-01 00:00:00")
                .param("endTime", "2099-03-01 23:59:59")).getJSONArray("result").size());
        // With the span starting on the following day, a plan that ended the day before falls
        // outside it and is left out.
        assertEquals(0, call(get("/eoa/plan/getPlanList").param("title", title).param("startTime", "2099-03-02 00:00:00"))
                .getJSONArray("result").size(), "a plan over before the span is not listed");

        // The edit sends back the whole saved record with its id, so only the fields changed here
        // differ.
        String id = saved.getString("id");
        saved.put("title", title + "x");
        // remind 0 means no reminder, so the stored reminder time should be cleared.
        saved.put("remind", "0");
        // an edit that sends back an earlier editor and time is stamped with the logged-in user and now
        saved.put("updateBy", "zhou01");
        saved.put("updateTime", "2000-01-01 00:00:00");
        call(put("/eoa/plan/edit").contentType(MediaType.APPLICATION_JSON).content(saved.toJSONString()));
        // queryById wraps the single record in result.
        JSONObject edited = call(get("/eoa/plan/queryById").param("id", id)).getJSONObject("result");
        assertEquals(title + "x", edited.getString("title"));
        assertEquals(ADMIN, edited.getString("updateBy"));
        assertFalse(edited.getString("updateTime").startsWith("2000"));
        assertNull(edited.get("reminderTime"), "no reminder once remind is 0");

        // After the delete, queryById answers with success false because the id no longer
        // resolves.
        call(delete("/eoa/plan/delete").param("id", id));
        assertFalse(call(get("/eoa/plan/queryById").param("id", id)).getBooleanValue("success"));
    }

    @Test
    void theUsersAddedPlansAreTheirCreations() throws Exception {
        String title = "mine" + UUID.randomUUID().toString().substring(0, 8);
        // Two plans on consecutive days share one title. The bodies carry no creator, so the
        // server must fill it in.
        for (String day : new String[] {"2099-04-01", "2099-04-02"}) {
            call(post("/eoa/plan/add").contentType(MediaType.APPLICATION_JSON).content("{\"title\":\"" + title
                    + "\",\"startTime\":\"" + day + " 09:00:00\",\"endTime\":\"" + day + " 10:00:00\"}"));
        }
        // queryMyCreation takes no title filter, so its result is narrowed on the client to this
        // run's title before counting.
        JSONArray mine = new JSONArray(call(get("/eoa/plan/queryMyCreation")).getJSONArray("result").stream()
                .filter(plan -> title.equals(((JSONObject) plan).getString("title"))).collect(Collectors.toList()));
        assertEquals(2, mine.size(), "the admin's own plans");
        // createBy and createTime were never sent, so these values come from the server and the
        // token.
        assertEquals(ADMIN, mine.getJSONObject(0).getString("createBy"));
        assertNotNull(mine.getJSONObject(0).getString("createTime"));
    }

    @Test
    void exportedPlansAreImportedAgain() throws Exception {
        String title = "xls" + UUID.randomUUID().toString().substring(0, 8);
        JSONObject plan = new JSONObject();
        plan.put("title", title);
        plan.put("startTime", "2099-05-01 09:00:00");
        plan.put("endTime", "2099-05-01 10:00:00");
        plan.put("joinPerson", "admin");
        call(post("/eoa/plan/add").contentType(MediaType.APPLICATION_JSON).content(plan.toJSONString()));
        // The export reuses the title filter, so the workbook holds this plan's single row.
        byte[] xls = mockMvc.perform(get("/eoa/plan/exportXls").param("title", title).header("X-Access-Token", adminToken()))
                .andReturn().getResponse().getContentAsByteArray();

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        headers.set("X-Access-Token", adminToken());
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // The anonymous resource overrides getFilename so the multipart part carries a file name.
        // A plain ByteArrayResource has none, and its part would not be sent as a file upload.
        form.add("file", new ByteArrayResource(xls) {
            @Override
            public String getFilename() {
                return "plans.xls";
            }
        });
        // The multipart body goes through a real HTTP client against the server on port, not
        // through MockMvc.
        JSONObject imported = JSON.parseObject(new RestTemplate().postForObject("http://127.0.0.1:" + port + "/eoa/plan/importExcel",
                new HttpEntity<>(form, headers), String.class));
        assertEquals("文件导入成功！数据行数:1", imported.getString("message"), imported.toJSONString());
        // The imported row becomes a second plan with the same title, so the listing now holds
        // two.
        assertEquals(2, call(get("/eoa/plan/getPlanList").param("title", title)).getJSONArray("result").size());
    }
}
