package org.jeecg.modules.pad.controller;

import static org.hamcrest.Matchers.is;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.UUID;

import javax.sql.DataSource;

import org.jeecg.ServerTestBase;
import org.jeecg.stubs.wms.WmsStandInSupport;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

/** 空托出库: the control server stand-in sends an empty pallet to the station, for the logged-in user. */
class PdaEmptyPalletsStorageOutControllerTest extends ServerTestBase {

    @Autowired
    private DataSource dataSource;

    @Test
    void anEmptyPalletGoesOutToTheStation() throws Exception {
        WmsStandInSupport.ensureStarted(dataSource);
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        String pallet = "000" + UUID.randomUUID().toString().substring(0, 8);
        jdbc.update("INSERT INTO wms_pallet (id, pallet_code, loc_code) VALUES (?, ?, 'LOC-E')", pallet, pallet);

        mockMvc.perform(post("/pda/emptyPalletsStorageOut/storageOut").header("X-Access-Token", adminToken())
                        .contentType(MediaType.APPLICATION_JSON).content("{\"toLoc\":\"EMPTY-ST\",\"user\":\"someone\"}"))
                .andExpect(jsonPath("$.message", is("操作成功")));
        assertEquals("EMPTY-ST", jdbc.queryForObject("SELECT loc_code FROM wms_pallet WHERE pallet_code = ?", String.class, pallet));
        assertEquals(ADMIN, jdbc.queryForObject("SELECT user_name FROM wms_task_item WHERE container_code = ?", String.class, pallet));
    }
}
