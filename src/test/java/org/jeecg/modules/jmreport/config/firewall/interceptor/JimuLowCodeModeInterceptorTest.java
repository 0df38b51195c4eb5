/*
 * Switches the running application's shared firewall setting between two low-code modes and calls
 * the dictionary item add route as admin under each. Under prodsf the add is refused with a
 * message naming the published safe mode, and no row appears. Under prod the admin's add goes
 * through and one row exists. The previous mode is restored in finally because the config bean is
 * shared by every test in the same context. The added item row is not deleted.
 */
package org.jeecg.modules.jmreport.config.firewall.interceptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONObject;

import java.util.UUID;

import org.jeecg.ServerTestBase;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.oss.dto.Firewall;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.http.MediaType;

/**
 * The designer's routes under the low-code firewall modes: "prodsf" refuses everyone, "prod" still lets the admin in.
 */
class JimuLowCodeModeInterceptorTest extends ServerTestBase {

    @Autowired
    private JmReportBaseConfig baseConfig;

    @Autowired
    private JdbcTemplate jdbc;

    @Test
    void publishedModesGuardTheDesignRoutes() throws Exception {
        // A missing firewall object is created so the mode can be set; only the mode, not the
        // object, is put back afterwards.
        if (baseConfig.getFirewall() == null) {
            baseConfig.setFirewall(new Firewall());
        }
        String before = baseConfig.getFirewall().getLowCodeMode();
        // A fresh dict id, so the counts below see only this test's items.
        String dictId = UUID.randomUUID().toString().replace("-", "");
        try {
            baseConfig.getFirewall().setLowCodeMode("prodsf");
            JSONObject refused = addItem(dictId, "1");
            assertEquals(false, refused.getBoolean("success"));
            assertTrue(refused.getString("message").contains("发布安全模式"), refused.toJSONString());
            // The refusal must not have written anything.
            assertEquals(0, count(dictId));

            baseConfig.getFirewall().setLowCodeMode("prod");
            // Same dict id with a different item value and text.
            assertEquals(true, addItem(dictId, "2").getBoolean("success"));
            assertEquals(1, count(dictId));
        } finally {
            baseConfig.getFirewall().setLowCodeMode(before);
        }
    }

    /**
     * Posts one item as admin without checking the HTTP status, since the refused reply is read as
     * JSON too.
     */
    private JSONObject addItem(String dictId, String value) throws Exception {
        String body = "{\"dictId\":\"" + dictId + "\",\"itemText\":\"T" + value + "\",\"itemValue\":\"" + value + "\"}";
        return JSONObject.parseObject(mockMvc.perform(post("/jmreport/dictItem/add").contentType(MediaType.APPLICATION_JSON)
                .content(body).header("X-Access-Token", adminToken())).andReturn().getResponse().getContentAsString());
    }

    /**
     * Counts item rows under the dict id straight from the table.
     */
    private int count(String dictId) {
        return jdbc.queryForObject("SELECT COUNT(*) FROM jimu_dict_item WHERE dict_id = ?", Integer.class, dictId);
    }
}
