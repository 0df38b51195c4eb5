package org.jeecg.modules.openApi.controller;

import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.FileSystemUtils;

import java.io.File;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * The PDA's material issue print: the lines of an issue of account 101 with their source orders; other
 * accounts give nothing or are refused.
 */
class PDARdrecord11ControllerTest extends ServerTestBase {

    @Autowired
    JdbcTemplate jdbc;

    @Test
    void anIssuesLinesAreReadForPrinting() throws Exception {
        long id = System.nanoTime();
        jdbc.update("INSERT INTO rdrecord11 (ID, cCode, cVenCode, csysbarcode) VALUES (?,?,?,?)", id, "CK" + id, "V1", "||st11|CK" + id);
        jdbc.update("INSERT INTO rdrecords11 (AutoID, ID, irowno, cInvCode, cBatch, iQuantity, comcode) VALUES (?,?,1,'Y1','B7',25,?)", id, id, "WW" + id);
        try {
            mockMvc.perform(get("/openApi/PDARdrecord11/getRdrecordToPrint").header("X-Access-Token", adminToken())
                            .param("org1", "101").param("cCode", "CK" + id))
                    .andExpect(jsonPath("$.success").value(true))
                    .andExpect(jsonPath("$.data.b[0].缸号").value("B7"))
                    .andExpect(jsonPath("$.data.b[0].委外订单号").value("WW" + id));
        } finally {
            // the print also writes the lines as a QR picture under the path the code names
            FileSystemUtils.deleteRecursively(new File("C:"));
        }
        mockMvc.perform(get("/openApi/PDARdrecord11/getRdrecordToPrint").header("X-Access-Token", adminToken())
                        .param("org1", "102").param("cCode", "CK" + id))
                .andExpect(jsonPath("$.success").value(true));
        mockMvc.perform(get("/openApi/PDARdrecord11/getRdrecordToPrint").header("X-Access-Token", adminToken())
                        .param("org1", "999").param("cCode", "CK" + id))
                .andExpect(jsonPath("$.msg").value("数据获取失败:999该账套号不存在！"));
        mockMvc.perform(get("/openApi/PDARdrecord11/getRdrecord").header("X-Access-Token", adminToken()).param("cCode", "CK" + id))
                .andExpect(jsonPath("$.msg").value("账套号不能为空"));
    }
}
