package org.jeecg.modules.openApi.controller;

import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

class SubcontractingOrderControllerTest extends ServerTestBase {

    @Autowired
    JdbcTemplate jdbc;

    private String examine(long id, String bar) throws Exception {
        return mockMvc.perform(post("/openApi/subcontractingOrder/toExamine").header("X-Access-Token", adminToken())
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("{\"id\":\"" + id + "\",\"cbSysBarCode\":\"" + bar + "\",\"cHandler\":\"李四\"}"))
                .andExpect(jsonPath("$.success").value(true))
                .andReturn().getResponse().getContentAsString();
    }

    @Test
    void scanningEveryLineOfAReceiptExaminesIt() throws Exception {
        long id = System.nanoTime();
        jdbc.update("INSERT INTO RdRecord01 (ID, cCode, cVenCode) VALUES (?,?,?)", id, "RK" + id, "V1");
        jdbc.update("INSERT INTO rdrecords01 (AutoID, ID, cInvCode, iQuantity, cbSysBarCode) VALUES (?,?,?,?,?)", id, id, "F1", 10, "B1-" + id);
        jdbc.update("INSERT INTO rdrecords01 (AutoID, ID, cInvCode, iQuantity, cbSysBarCode) VALUES (?,?,?,?,?)", id + 1, id, "F2", 5, "B2-" + id);

        mockMvc.perform(post("/openApi/subcontractingOrder/selectRdAllByBar").header("X-Access-Token", adminToken())
                        .contentType(MediaType.APPLICATION_JSON).content("{\"cbSysBarCode\":\"B2-" + id + "\"}"))
                .andExpect(jsonPath("$.data.cCode").value("RK" + id))
                .andExpect(jsonPath("$.data.cInvCode").value("F2"));

        // one line of two scanned: the receipt is not examined yet
        assertEquals("0", com.alibaba.fastjson.JSONObject.parseObject(examine(id, "B1-" + id)).getString("data"));
        assertNull(jdbc.queryForObject("SELECT cHandler FROM RdRecord01 WHERE ID = ?", String.class, id));
        // the last line: the receipt is examined by the handler
        assertEquals("1", com.alibaba.fastjson.JSONObject.parseObject(examine(id, "B2-" + id)).getString("data"));
        assertEquals("李四", jdbc.queryForObject("SELECT cHandler FROM RdRecord01 WHERE ID = ?", String.class, id));
    }

    @Test
    void examiningWithoutAHandlerIsRefused() throws Exception {
        mockMvc.perform(post("/openApi/subcontractingOrder/toExamine").header("X-Access-Token", adminToken())
                        .contentType(MediaType.APPLICATION_JSON).content("{\"id\":\"1\",\"cbSysBarCode\":\"B\"}"))
                .andExpect(jsonPath("$.success").value(false))
                .andExpect(jsonPath("$.msg").value("审核人姓名不能为空"));
    }
}
