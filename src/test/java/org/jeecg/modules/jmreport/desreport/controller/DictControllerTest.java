/*
 * Drives the report dictionary endpoints through MockMvc and reads each reply as fastjson. Each
 * test makes its dictionaries under a freshly generated code, so runs don't collide with stored
 * rows or with each other, and ends by removing them with thoroughDelete. The helpers chain: save
 * posts JSON to add or edit, list reads the records page for one code, and both pass through call.
 * call adds the admin token header and parses the body without checking success, so tests assert
 * success themselves wherever it matters.
 */
package org.jeecg.modules.jmreport.desreport.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.UUID;

import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The report dictionaries: added under a code no other dictionary has, listed by code, edited,
 * deleted into the recycle list and removed for good.
 */
class DictControllerTest extends ServerTestBase {

    @Test
    void addsListsEditsAndDeletesADictionary() throws Exception {
        // "t" plus the first 12 hex characters of a UUID with its dashes stripped, for example
        // t3f9a0c1b2d4e, so the list filtered by this code should hold only the dictionary made
        // here.
        String code = "t" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        assertEquals(true, save("add", "{\"dictName\":\"Status\",\"dictCode\":\"" + code + "\"}").getBoolean("success"));

        JSONArray found = list(code);
        assertEquals(1, found.size());
        assertEquals("Status", found.getJSONObject(0).getString("dictName"));
        assertEquals("admin", found.getJSONObject(0).getString("createBy"), "the user of the program's token");
        String id = found.getJSONObject(0).getString("id");

        // The edit names the row by the id the list returned and keeps the same code, so the
        // uniqueness check must let a dictionary keep its own code.
        assertEquals(true, save("edit", "{\"id\":\"" + id + "\",\"dictName\":\"State\",\"dictCode\":\"" + code + "\"}").getBoolean("success"));
        assertEquals("State", list(code).getJSONObject(0).getString("dictName"));

        // A plain delete moves the row to the recycle list: the ordinary list stops showing it,
        // while deleteList still does.
        call(delete("/jmreport/dict/delete").param("id", id));
        assertEquals(0, list(code).size());
        assertTrue(call(get("/jmreport/dict/deleteList")).getJSONArray("result").toJSONString().contains(code));

        // thoroughDelete removes it from the recycle list as well, so the test leaves no row
        // behind.
        call(delete("/jmreport/dict/thoroughDelete").param("id", id));
        assertTrue(!call(get("/jmreport/dict/deleteList")).getJSONArray("result").toJSONString().contains(code));
    }

    /** An edit sent with the dictionary as listed, its last editor in it, records the user who edits now. */
    @Test
    void anEditRecordsItsEditor() throws Exception {
        String code = "e" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        save("add", "{\"dictName\":\"Status\",\"dictCode\":\"" + code + "\"}");
        String id = list(code).getJSONObject(0).getString("id");
        // The body carries updateBy as jeecg, yet the check below expects admin, so the server
        // overwrites the sent value with the token's user.
        save("edit", "{\"id\":\"" + id + "\",\"dictName\":\"State\",\"dictCode\":\"" + code + "\",\"updateBy\":\"jeecg\"}");
        assertEquals("admin", list(code).getJSONObject(0).getString("updateBy"));
        call(delete("/jmreport/dict/thoroughDelete").param("id", id));
    }

    @Test
    void refusesACodeThatAnotherDictionaryHas() throws Exception {
        String code = "u" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        // other differs from code only by a trailing letter, so the refusals below come from an
        // exact code match, not from a shared prefix.
        String other = code + "b";
        save("add", "{\"dictName\":\"A\",\"dictCode\":\"" + code + "\"}");
        save("add", "{\"dictName\":\"B\",\"dictCode\":\"" + other + "\"}");
        // A second add with an existing code is refused.
        assertEquals(false, save("add", "{\"dictName\":\"Again\",\"dictCode\":\"" + code + "\"}").getBoolean("success"));

        String otherId = list(other).getJSONObject(0).getString("id");
        // Giving other the code that another dictionary already has is refused, and its stored
        // code stays unchanged.
        assertEquals(false, save("edit", "{\"id\":\"" + otherId + "\",\"dictName\":\"B\",\"dictCode\":\"" + code + "\"}").getBoolean("success"));
        assertEquals(other, list(other).getJSONObject(0).getString("dictCode"));

        call(delete("/jmreport/dict/thoroughDelete").param("id", otherId));
        // other is deleted first, so code is then the only remaining code that starts with these
        // characters.
        call(delete("/jmreport/dict/thoroughDelete").param("id", list(code).getJSONObject(0).getString("id")));
    }

    @Test
    void listsTheSystemDictionaries() throws Exception {
        // pageSize 1 caps the returned records at one while total counts every match; this relies
        // on a stored system dictionary whose code contains yn.
        JSONObject page = call(get("/jmreport/dict/sysList").param("dictName", "是否").param("dictCode", "yn").param("pageSize", "1")).getJSONObject("result");
        assertTrue(page.getIntValue("total") >= 1);
        assertEquals(1, page.getJSONArray("records").size());
        assertTrue(page.getJSONArray("records").getJSONObject(0).getString("dictCode").contains("yn"));
    }

    private JSONObject save(String route, String body) throws Exception {
        return call(post("/jmreport/dict/" + route).contentType(MediaType.APPLICATION_JSON).content(body));
    }

    private JSONArray list(String code) throws Exception {
        return call(get("/jmreport/dict/list").param("dictCode", code)).getJSONObject("result").getJSONArray("records");
    }

    /**
     * Unlike the category test's helper, this one does not assert success.
     */
    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        return JSONObject.parseObject(mockMvc.perform(request.header("X-Access-Token", adminToken())).andReturn().getResponse().getContentAsString());
    }
}
