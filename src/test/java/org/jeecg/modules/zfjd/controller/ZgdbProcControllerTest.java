package org.jeecg.modules.zfjd.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.alibaba.fastjson.JSONObject;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Submitting a rectification case (/sys/zgdb/proc/submit): a case without its required fields is refused; a full
 * case is stored and its process started, and when the start is refused (no process design under the configured
 * flow code) the case is removed again.
 */
class ZgdbProcControllerTest extends ServerTestBase {

    @Autowired
    JdbcTemplate jdbcTemplate;

    private JSONObject submit(String body) throws Exception {
        return JSONObject.parseObject(mockMvc.perform(post("/sys/zgdb/proc/submit").header("X-Access-Token", adminToken())
                .contentType(MediaType.APPLICATION_JSON).content(body)).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    @Test
    void submitRefusesMissingFieldsAndUndoesARefusedStart() throws Exception {
        String asjbh = "A" + UUID.randomUUID().toString().substring(0, 8);
        JSONObject missing = submit("{\"asjbh\":\"" + asjbh + "\",\"wtbh\":\"W1\"}");
        assertFalse(missing.getBooleanValue("success"));
        assertEquals(10410, missing.getIntValue("code"));

        JSONObject refused = submit("{\"asjbh\":\"" + asjbh + "\",\"wtbh\":\"W1\",\"zrdwbh\":\"A01\",\"xflx\":\"1\",\"wtmc\":\"超期\"}");
        assertFalse(refused.getBooleanValue("success"), refused.toJSONString());
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM tab_zfjd_zgdb_proc WHERE asjbh = ?", Integer.class, asjbh));
    }
}
