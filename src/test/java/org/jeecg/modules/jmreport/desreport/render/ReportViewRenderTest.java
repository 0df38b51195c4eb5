package org.jeecg.modules.jmreport.desreport.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.UUID;

import org.jeecg.ServerTestBase;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Viewing a report: a row whose cell reads a SQL data set is expanded by the row handler into one
 * row a record; a group cell sorts the records and merges equal values. No built route reaches the report service's view yet (the designer controller is
 * out), so the service bean is called as the designer's view route calls it.
 */
class ReportViewRenderTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private IJimuReportService jimuReportService;

    @Test
    void rendersTheRowsOfASqlDataSet() {
        JSONObject rows = view("#{ds.name}", "('pear', 3), ('plum', 5)");
        assertEquals("Fruit", rows.getJSONObject("0").getJSONObject("cells").getJSONObject("0").getString("text"));
        assertEquals("pear", rows.getJSONObject("1").getJSONObject("cells").getJSONObject("0").getString("text"));
        assertEquals("5", rows.getJSONObject("2").getJSONObject("cells").getJSONObject("1").getString("text"));
        assertEquals("plum", rows.getJSONObject("2").getJSONObject("cells").getJSONObject("0").getString("text"));
        assertEquals("end", rows.getJSONObject("3").getJSONObject("cells").getJSONObject("0").getString("text"));
    }

    @Test
    void groupsEqualValuesIntoOneMergedCell() {
        JSONObject rows = view("#{ds.group(name)}\", \"aggregate\": \"group", "('plum', 7), ('pear', 3), ('plum', 5)");
        // sorted by the group, the two plums' names merged over their rows
        assertEquals("pear", rows.getJSONObject("1").getJSONObject("cells").getJSONObject("0").getString("text"));
        JSONObject plum = rows.getJSONObject("2").getJSONObject("cells").getJSONObject("0");
        assertEquals("plum", plum.getString("text"));
        assertEquals(1, plum.getJSONArray("merge").getIntValue(0));
        assertEquals(null, rows.getJSONObject("3").getJSONObject("cells").get("0"));
        assertEquals("7", rows.getJSONObject("3").getJSONObject("cells").getJSONObject("1").getString("text"));
    }

    /** A group of three rows after a single one: its merge range starts at its own first row (A3, the sheet's third). */
    @Test
    void mergeOfAGroupOfThreeStartsAtItsFirstRow() {
        JSONObject rows = view("#{ds.group(name)}\", \"aggregate\": \"group", "('pear', 3), ('plum', 5), ('plum', 6), ('plum', 7)");
        assertEquals(2, rows.getJSONObject("2").getJSONObject("cells").getJSONObject("0").getJSONArray("merge").getIntValue(0));
        assertEquals("[\"A3:A5\"]", merges.toJSONString());
    }

    /** The merge ranges of the last view. */
    private JSONArray merges;

    private JSONObject view(String nameCell, String values) {
        String report = UUID.randomUUID().toString().replace("-", "");
        String table = "t_view_" + report.substring(0, 8);
        jdbcTemplate.execute("CREATE TABLE " + table + " (name varchar(20), amount int)");
        jdbcTemplate.update("INSERT INTO " + table + " VALUES " + values);
        String json = "{\"rows\":{\"0\":{\"cells\":{\"0\":{\"text\":\"Fruit\"},\"1\":{\"text\":\"Amount\"}}},"
                + "\"1\":{\"cells\":{\"0\":{\"text\":\"" + nameCell + "\"},\"1\":{\"text\":\"#{ds.amount}\"}}},"
                + "\"2\":{\"cells\":{\"0\":{\"text\":\"end\"}}},\"len\":50},\"cols\":{\"len\":26}}";
        jdbcTemplate.update("INSERT INTO jimu_report (id, code, name, json_str, del_flag) VALUES (?, ?, 'view', ?, 0)", report, report, json);
        jdbcTemplate.update("INSERT INTO jimu_report_db (id, jimu_report_id, db_code, db_ch_name, db_type, db_dyn_sql, is_list, is_page) "
                + "VALUES (?, ?, 'ds', 'ds', '0', ?, '1', '0')", report, report, "select name, amount from " + table + " order by amount");
        try {
            JSONObject shown = jimuReportService.show(report, null, null).getResult().getJsonStrJson();
            merges = shown.getJSONArray("merges");
            return shown.getJSONObject("rows");
        } finally {
            jdbcTemplate.update("DELETE FROM jimu_report_db WHERE id = ?", report);
            jdbcTemplate.update("DELETE FROM jimu_report WHERE id = ?", report);
            jdbcTemplate.execute("DROP TABLE " + table);
        }
    }
}
