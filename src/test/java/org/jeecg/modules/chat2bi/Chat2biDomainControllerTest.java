/*
 * Drives the question-domain routes through MockMvc as the admin, mixing route calls with direct
 * service calls. The domain under test is created through IChat2biDomainService, then edited,
 * status-changed and deleted over HTTP. Each change is checked both in the JSON reply and by
 * reading the row back through the service. The two helpers send the admin token in X-Access-Token
 * and parse the UTF-8 body into a fastjson object, so every assertion reads fields such as
 * message, success and result.
 */
package org.jeecg.modules.chat2bi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;

import org.jeecg.ServerTestBase;
import org.jeecg.modules.chat2bi.domain.entity.Chat2biDomain;
import org.jeecg.modules.chat2bi.domain.service.IChat2biDomainService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * The question domains' routes as the admin calls them: add and the lists stop at the request
 * helper's encrypted call (README), so the domain is added through the service; edit, status and
 * delete run, with their refusals; saving the permissions of a found domain stops at the JSON
 * helper's encrypted call; the sensitive-word categories and the grant options come from the
 * dictionaries, roles and users of the database.
 */
class Chat2biDomainControllerTest extends ServerTestBase {

    @Autowired
    private IChat2biDomainService domainService;

    @Test
    void domainsAreEditedGuardedAndDeleted() throws Exception {
        // Validation runs first. An empty body is refused for its missing name, and a limit of
        // 1001 is one past the 1 to 1000 range that the message names.
        assertEquals("数据域名称不能为空", post("/jimu/chat2bi/domain/add", "{}").getString("message"));
        assertEquals("查询条数必须是 1～1000 之间的整数",
                post("/jimu/chat2bi/domain/add", "{\"name\":\"Sales\",\"detailQueryLimit\":1001}").getString("message"));
        // A valid body passes validation and then fails at a later step. Only a substring of the
        // message is checked, so the rest of the text may change.
        assertTrue(post("/jimu/chat2bi/domain/add", "{\"name\":\"Sales\"}").getString("message").contains("encrypted classes"));

        // The row is saved with a grant to the admin role, so the refused permission save below
        // can be shown to leave this JSON untouched.
        Chat2biDomain domain = new Chat2biDomain().setName("Sales").setStatus("enabled");
        domain.setPermJson("{\"grantRoles\":[\"admin\"]}");
        // save returns the stored entity, and its id is used by every route call that follows.
        String id = domainService.save(domain).getId();
        // The edit sends only id and name, and the get route then reads the new name back.
        assertTrue(post("/jimu/chat2bi/domain/edit", "{\"id\":\"" + id + "\",\"name\":\"Orders\"}").getBooleanValue("success"));
        assertEquals("Orders", get("/jimu/chat2bi/domain/get?id=" + id).getJSONObject("result").getString("name"));
        assertTrue(post("/jimu/chat2bi/domain/changeStatus", "{\"id\":\"" + id + "\",\"status\":\"disabled\"}").getBooleanValue("success"));
        // Status is read from the service rather than the reply, which confirms the change reached
        // the row.
        assertEquals("disabled", domainService.getById(id).getStatus());

        // Comparing the old and new grants parses the JSON through Chat2biJsonUtil's encrypted call.
        assertTrue(post("/jimu/chat2bi/domain/savePerm", "{\"id\":\"" + id + "\",\"permJson\":\"{}\"}")
                .getString("message").contains("encrypted classes"));
        // The failed savePerm wrote nothing: the permission JSON is still the one saved above.
        assertEquals("{\"grantRoles\":[\"admin\"]}", domainService.getById(id).getPermJson());
        // An unknown id is refused with its own not-found message rather than the parsing error.
        assertEquals("保存失败，记录不存在", post("/jimu/chat2bi/domain/savePerm", "{\"id\":\"none\",\"permJson\":\"{}\"}").getString("message"));

        // Categories come from the dictionaries in the test database. The first entry must have
        // key politics and a word list containing the checked word.
        JSONArray categories = get("/jimu/chat2bi/domain/sensCategories").getJSONArray("result");
        assertEquals("politics", categories.getJSONObject(0).getString("key"));
        assertTrue(categories.getJSONObject(0).getJSONArray("words").contains("市长"));
        // Grant options list roles and users as objects with a value field, and both the admin
        // role and the ADMIN user must appear.
        JSONObject options = get("/jimu/chat2bi/domain/grantOptions").getJSONObject("result");
        assertTrue(options.getJSONArray("roles").stream().anyMatch(r -> "admin".equals(((JSONObject) r).getString("value"))));
        assertTrue(options.getJSONArray("users").stream().anyMatch(u -> ADMIN.equals(((JSONObject) u).getString("value"))));

        // The first delete succeeds and removes the row. Deleting the same id again reports
        // success false.
        assertTrue(post("/jimu/chat2bi/domain/delete", "{\"id\":\"" + id + "\"}").getBooleanValue("success"));
        assertNull(domainService.getById(id));
        assertFalse(post("/jimu/chat2bi/domain/delete", "{\"id\":\"" + id + "\"}").getBooleanValue("success"));
    }

    /**
     * Issues a GET with the admin token and parses the body as UTF-8 JSON. The HTTP status is not
     * checked, so errors show only through the message field.
     */
    private JSONObject get(String url) throws Exception {
        return JSONObject.parseObject(mockMvc.perform(MockMvcRequestBuilders.get(url).header("X-Access-Token", adminToken()))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    /**
     * Same as get, but sends body as application/json in a POST.
     */
    private JSONObject post(String url, String body) throws Exception {
        return JSONObject.parseObject(mockMvc.perform(MockMvcRequestBuilders.post(url).header("X-Access-Token", adminToken())
                .contentType(MediaType.APPLICATION_JSON).content(body)).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }
}
