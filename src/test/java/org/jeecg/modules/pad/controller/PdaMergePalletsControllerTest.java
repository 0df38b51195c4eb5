/*
 * Seeds a pallet on LOC-A that holds one boxed row, plus a loose box on LOC-B with no pallet, then
 * drives the two PDA merge-pallet endpoints through MockMvc with the admin token. The first test
 * adds an unboxed row to the pallet and expects the listing to group goods by box, with that
 * box-less group first. It then merges the loose box and reads the row back to check that it now
 * carries the pallet's code and location. The second test expects the endpoints' refusal messages
 * for a blank pallet code and for a box with no stock.
 */
package org.jeecg.modules.pad.controller;

import static org.hamcrest.Matchers.is;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.Map;
import java.util.UUID;

import javax.sql.DataSource;

import org.jeecg.ServerTestBase;
import org.jeecg.stubs.wms.WmsStandInSupport;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

/** 合托 through the control server stand-in: list a pallet's boxes, bind another box to it. */
class PdaMergePalletsControllerTest extends ServerTestBase {

    @Autowired
    private DataSource dataSource;

    private JdbcTemplate jdbc;
    /**
     * A random code for each test instance. It is the pallet id, and with suffixes 0 to 2 and
     * -B1/-B2 it also forms the stock row ids and box codes, so each test works on its own keys.
     */
    private final String pallet = "P" + UUID.randomUUID().toString().substring(0, 8);

    @BeforeEach
    void seed() {
        // Called before any insert, so the rows written below go to the same DataSource it is
        // handed.
        WmsStandInSupport.ensureStarted(dataSource);
        jdbc = new JdbcTemplate(dataSource);
        jdbc.update("INSERT INTO wms_pallet (id, pallet_code, loc_code) VALUES (?, ?, 'LOC-A')", pallet, pallet);
        jdbc.update("INSERT INTO wms_stock_loc_sku (id, loc_code, pallet_code, box_code, sku, goods_name, qty)"
                + " VALUES (?, 'LOC-A', ?, ?, 'SKU-1', 'bolt', 3)", pallet + "1", pallet, pallet + "-B1");
        // The loose box has no pallet and a different location; the merge in the first test is
        // expected to rewrite it to this pallet and LOC-A.
        jdbc.update("INSERT INTO wms_stock_loc_sku (id, loc_code, pallet_code, box_code, sku, goods_name, qty)"
                + " VALUES (?, 'LOC-B', NULL, ?, 'SKU-2', 'nut', 7)", pallet + "2", pallet + "-B2");
    }

    @Test
    void listsThePalletsBoxesAndMergesABoxOntoIt() throws Exception {
        // A stock row on the pallet with no box code; the listing is expected to put it first, as
        // a group without boxCode, ahead of box -B1.
        jdbc.update("INSERT INTO wms_stock_loc_sku (id, loc_code, pallet_code, box_code, sku, goods_name, qty)"
                + " VALUES (?, 'LOC-A', ?, NULL, 'SKU-0', NULL, 1)", pallet + "0", pallet);
        mockMvc.perform(get("/pda/mergePallets/getMaterials").header("X-Access-Token", adminToken()).param("palletCode", pallet))
                .andExpect(jsonPath("$.success", is(true)))
                .andExpect(jsonPath("$.result.boxInfoList[0].boxCode").doesNotExist())
                .andExpect(jsonPath("$.result.boxInfoList[0].goodsList[0].sku", is("SKU-0")))
                .andExpect(jsonPath("$.result.boxInfoList[1].boxCode", is(pallet + "-B1")))
                .andExpect(jsonPath("$.result.boxInfoList[1].goodsList[0].qty", is(3)));

        mockMvc.perform(post("/pda/mergePallets/merge").header("X-Access-Token", adminToken()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"palletCode\":\"" + pallet + "\",\"boxCodeList\":[\"" + pallet + "-B2\"]}"))
                .andExpect(jsonPath("$.success", is(true)));
        // Checks the database directly: both pallet_code and loc_code of box -B2 must have moved,
        // from NULL and LOC-B to the pallet and LOC-A.
        Map<String, Object> moved = jdbc.queryForMap("SELECT pallet_code, loc_code FROM wms_stock_loc_sku WHERE box_code = ?", pallet + "-B2");
        assertEquals(pallet, moved.get("pallet_code"));
        assertEquals("LOC-A", moved.get("loc_code"));
    }

    @Test
    void refusesABlankPalletAndPassesOnTheServersRefusal() throws Exception {
        mockMvc.perform(get("/pda/mergePallets/getMaterials").header("X-Access-Token", adminToken()).param("palletCode", ""))
                .andExpect(jsonPath("$.success", is(false)))
                .andExpect(jsonPath("$.message", is("参数异常")));
        // NO-SUCH-BOX has no stock row, so the merge fails and the server's own message comes back
        // as the response message.
        mockMvc.perform(post("/pda/mergePallets/merge").header("X-Access-Token", adminToken()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"palletCode\":\"" + pallet + "\",\"boxCodeList\":[\"NO-SUCH-BOX\"]}"))
                .andExpect(jsonPath("$.success", is(false)))
                .andExpect(jsonPath("$.message", is("箱码无库存")));
    }
}
