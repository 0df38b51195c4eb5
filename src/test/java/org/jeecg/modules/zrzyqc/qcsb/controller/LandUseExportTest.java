/*
 * Exports land-use report rows through exportXls2 and reads the returned workbook back with Apache
 * POI to check its cell texts. The first test seeds a dictionary item, a report whose syqsyfs
 * holds that item's value and an enterprise row with the same creator. It expects the header 取得方式
 * and the item's text, not the raw code. The second seeds a report whose creator has no qc_qyxx
 * row and expects that report to be exported anyway. Both tests delete the report rows they add.
 */
package org.jeecg.modules.zrzyqc.qcsb.controller;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The land-use report's export writes the dictionary text of a coded column (取得方式) into the
 * workbook, through the Excel stand-in and the system API's dictionaries.
 */
class LandUseExportTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void exportWritesTheDictionaryTextOfACode() throws Exception {
        // nanoTime modulo 1000000 keeps the id to at most six digits after the prefix; the same
        // value serves as create_by.
        String id = "landexp" + System.nanoTime() % 1000000;
        // INSERT IGNORE lets reruns keep the fixed item id instead of failing on it; only the
        // item's value hbqd is referenced by the report row.
        jdbcTemplate.update("INSERT IGNORE INTO sys_dict_item (id, dict_id, item_text, item_value, sort_order, status)"
                + " VALUES ('landexp-item', 'd0000000000000000000000000000007', '划拨取得', 'hbqd', 1, 1)");
        // The enterprise shares its create_by with the report, which links the two by creator for
        // the export.
        jdbcTemplate.update("INSERT INTO qc_qyxx (id, create_by, sjdw) VALUES (?, ?, '上级单位')", id, id);
        jdbcTemplate.update("INSERT INTO qc_ssgqzysytdqk (id, create_by, sys_org_code, syqsyfs) VALUES (?, ?, 'A03T', 'hbqd')", id, id);

        // selections limits the export to this one row.
        byte[] body = mockMvc.perform(get("/qcsb/qcSsgqzysytdqk/exportXls2").param("selections", id)
                .header("X-Access-Token", adminToken())).andReturn().getResponse().getContentAsByteArray();

        List<String> texts = new ArrayList<>();
        try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(body))) {
            // Every cell of the first sheet is collected into one list, so the checks do not
            // depend on column positions.
            for (Row row : workbook.getSheetAt(0)) {
                for (Cell cell : row) {
                    texts.add(cell.toString());
                }
            }
        }
        assertTrue(texts.contains("取得方式"), texts.toString());
        assertTrue(texts.contains("划拨取得"), texts.toString());
        // The raw code must not appear anywhere, showing it was replaced by its text rather than
        // written alongside it.
        assertTrue(!texts.contains("hbqd"), texts.toString());
        // The report and the enterprise rows are removed; the dictionary item stays for later
        // runs.
        jdbcTemplate.update("DELETE FROM qc_ssgqzysytdqk WHERE id = ?", id);
        jdbcTemplate.update("DELETE FROM qc_qyxx WHERE id = ?", id);
    }

    @Test
    void exportWritesARowWhoseCreatorHasNoEnterprise() throws Exception {
        String id = "landexp" + System.nanoTime() % 1000000;
        // The dk column is given the id, so the exported row can be recognised by that value.
        jdbcTemplate.update("INSERT INTO qc_ssgqzysytdqk (id, create_by, sys_org_code, dk) VALUES (?, ?, 'A03T', ?)", id, id, id);
        byte[] body = mockMvc.perform(get("/qcsb/qcSsgqzysytdqk/exportXls2").param("selections", id)
                .header("X-Access-Token", adminToken())).andReturn().getResponse().getContentAsByteArray();
        // The report is deleted right after the export, before any assertion, so a failing check
        // does not leave it behind.
        jdbcTemplate.update("DELETE FROM qc_ssgqzysytdqk WHERE id = ?", id);

        List<String> texts = new ArrayList<>();
        try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(body))) {
            for (Row row : workbook.getSheetAt(0)) {
                for (Cell cell : row) {
                    texts.add(cell.toString());
                }
            }
        }
        // The id appears as the row's dk, so finding it shows the row was written despite the
        // missing enterprise.
        assertTrue(texts.contains(id), texts.toString());
    }
}
