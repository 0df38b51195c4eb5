package org.jeecg.modules.jmreport.desreport.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.jeecg.ServerTestBase;
import org.jeecg.modules.jmreport.desreport.render.echarts.IJimuEchartsRender;
import org.jeecg.modules.jmreport.desreport.render.echarts.model.JimuEchartsRenderParams;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The report's render strategies, each picked by the report service's view from the design (a loop
 * block, linked data sets, groups with subtotals, a custom group, dynamic columns, the Python group
 * engine, a fill-in form), the chart renderer and a comparison in a cell expression. The service bean is
 * called as the designer's /jmreport/show route calls it, to try each strategy on its own.
 */
class ReportRenderStrategiesTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private IJimuReportService jimuReportService;

    @Autowired
    private IJimuEchartsRender echartsRender;

    /** Rows 0-1 are repeated once a record, the row after the block follows the copies. */
    @Test
    void loopBlockRepeatsItsRowsForEachRecord() {
        JSONObject rows = view("{\"0\":{\"cells\":{\"0\":{\"text\":\"#{ds.name}\"}}},"
                + "\"1\":{\"cells\":{\"0\":{\"text\":\"#{ds.amount}\"}}},\"2\":{\"cells\":{\"0\":{\"text\":\"end\"}}}}",
                ",\"loopBlockList\":[{\"sri\":0,\"eri\":1,\"sci\":0,\"eci\":0,\"db\":\"ds\"}]", FRUITS);
        assertEquals("pear", text(rows, 0, 0));
        assertEquals("3", text(rows, 1, 0));
        assertEquals("plum", text(rows, 2, 0));
        assertEquals("5", text(rows, 3, 0));
        assertEquals("end", text(rows, 4, 0));
    }

    /** A row far below the loop block keeps its distance from the copies (rows 1-10 are blank). */
    @Test
    void rowFarBelowTheLoopBlockKeepsItsDistance() {
        JSONObject rows = view("{\"0\":{\"cells\":{\"0\":{\"text\":\"#{ds.name}\"}}},\"11\":{\"cells\":{\"0\":{\"text\":\"end\"}}}}",
                ",\"loopBlockList\":[{\"sri\":0,\"eri\":0,\"sci\":0,\"eci\":0,\"db\":\"ds\"}]", FRUITS);
        assertEquals("plum", text(rows, 1, 0));
        assertEquals("end", text(rows, 12, 0));
    }

    /** A row reading a main data set and its linked sub data set: the main record is repeated for each sub record. */
    @Test
    void linkedSubDataSetExpandsTheMainRecord() {
        String report = UUID.randomUUID().toString().replace("-", "");
        String orders = "t_ord_" + report.substring(0, 8);
        String items = "t_item_" + report.substring(0, 8);
        jdbcTemplate.execute("CREATE TABLE " + orders + " (id varchar(10), customer varchar(20))");
        jdbcTemplate.execute("CREATE TABLE " + items + " (ord_id varchar(10), name varchar(20))");
        jdbcTemplate.update("INSERT INTO " + orders + " VALUES ('o1', 'ann')");
        jdbcTemplate.update("INSERT INTO " + items + " VALUES ('o1', 'bolt'), ('o1', 'nut'), ('o2', 'gear')");
        String json = "{\"rows\":{\"0\":{\"cells\":{\"0\":{\"text\":\"#{ord.customer}\"},\"1\":{\"text\":\"#{item.name}\"}}},\"len\":50},\"cols\":{\"len\":26}}";
        jdbcTemplate.update("INSERT INTO jimu_report (id, code, name, json_str, del_flag) VALUES (?, ?, 'linked', ?, 0)", report, report, json);
        jdbcTemplate.update("INSERT INTO jimu_report_db (id, jimu_report_id, db_code, db_ch_name, db_type, db_dyn_sql, is_list, is_page) "
                + "VALUES (?, ?, 'ord', 'ord', '0', ?, '1', '0')", report, report, "select id, customer from " + orders);
        jdbcTemplate.update("INSERT INTO jimu_report_db (id, jimu_report_id, db_code, db_ch_name, db_type, db_dyn_sql, is_list, is_page) "
                + "VALUES (?, ?, 'item', 'item', '0', ?, '1', '0')", "i" + report.substring(1), report, "select name from " + items + " where ord_id = '${ordId}' order by name");
        jdbcTemplate.update("INSERT INTO jimu_report_link (id, report_id, parameter, link_type) VALUES (?, ?, ?, '4')", report, report,
                "{\"main\":\"ord\",\"sub\":\"item\",\"subReport\":[{\"mainField\":\"id\",\"subParam\":\"ordId\"}]}");
        try {
            JSONObject rows = jimuReportService.show(report, null, null).getResult().getJsonStrJson().getJSONObject("rows");
            assertEquals("ann", text(rows, 0, 0));
            assertEquals(1, rows.getJSONObject("0").getJSONObject("cells").getJSONObject("0").getJSONArray("merge").getIntValue(0));
            assertEquals("bolt", text(rows, 0, 1));
            assertEquals("nut", text(rows, 1, 1));
        } finally {
            jdbcTemplate.update("DELETE FROM jimu_report_link WHERE id = ?", report);
            jdbcTemplate.update("DELETE FROM jimu_report_db WHERE jimu_report_id = ?", report);
            jdbcTemplate.update("DELETE FROM jimu_report WHERE id = ?", report);
            jdbcTemplate.execute("DROP TABLE " + orders);
            jdbcTemplate.execute("DROP TABLE " + items);
        }
    }

    /** A fill-in form (submitForm 1) is laid out as designed: its rows are not expanded by the data set. */
    @Test
    void formReportKeepsItsRows() {
        String report = UUID.randomUUID().toString().replace("-", "");
        String json = "{\"rows\":{\"0\":{\"cells\":{\"0\":{\"text\":\"#{ds.name}\"}}},\"1\":{\"cells\":{\"0\":{\"text\":\"end\"}}},\"len\":50},\"cols\":{\"len\":26}}";
        jdbcTemplate.update("INSERT INTO jimu_report (id, code, name, json_str, del_flag, submit_form) VALUES (?, ?, 'form', ?, 0, 1)", report, report, json);
        jdbcTemplate.update("INSERT INTO jimu_report_db (id, jimu_report_id, db_code, db_ch_name, db_type, db_dyn_sql, is_list, is_page) "
                + "VALUES (?, ?, 'ds', 'ds', '0', ?, '1', '0')", report, report, "select 'pear' as name union all select 'plum'");
        try {
            JSONObject rows = jimuReportService.show(report, null, null).getResult().getJsonStrJson().getJSONObject("rows");
            assertEquals("${ds.name}", text(rows, 0, 0));
            assertEquals("end", text(rows, 1, 0));
        } finally {
            jdbcTemplate.update("DELETE FROM jimu_report_db WHERE id = ?", report);
            jdbcTemplate.update("DELETE FROM jimu_report WHERE id = ?", report);
        }
    }

    /** A row that holds only a height (a resized empty row) does not stop the view. */
    @Test
    void rowWithOnlyAHeightIsShown() {
        JSONObject rows = view("{\"0\":{\"cells\":{\"0\":{\"text\":\"#{ds.name}\"}}},\"1\":{\"height\":40}}", "", FRUITS);
        assertEquals("plum", text(rows, 1, 0));
    }

    /** A column sum of decimal amounts reads as the decimal total. */
    @Test
    void sumOfDecimalAmountsIsTheDecimalTotal() {
        JSONObject rows = view("{\"0\":{\"cells\":{\"0\":{\"text\":\"#{ds.name}\"},\"1\":{\"text\":\"#{ds.sum(amount)}\"}}}}", "",
                "('pear', 'jan', 0.1), ('plum', 'jan', 0.2)", "decimal(10,1)");
        assertEquals("0.3", text(rows, 0, 1));
    }

    /** A custom group lays the distinct values of its field out to the right, one cell each. */
    @Test
    void customGroupLaysDistinctValuesOutAcross() {
        JSONObject rows = view("{\"0\":{\"cells\":{\"0\":{\"text\":\"#{ds.customGroup(name)}\"}}}}", "", FRUITS);
        assertEquals("pear", text(rows, 0, 0));
        assertEquals("plum", text(rows, 0, 1));
    }

    /** A group with a subtotal: each name's records are followed by a row with the sum of their amounts. */
    @Test
    void groupSubtotalRowsFollowEachGroup() {
        JSONObject rows = view("{\"0\":{\"cells\":{\"0\":{\"text\":\"#{ds.group(name)}\",\"aggregate\":\"group\",\"subtotal\":\"groupField\"},"
                + "\"1\":{\"text\":\"#{ds.amount}\",\"subtotal\":\"-1\",\"funcname\":\"SUM\"}}}}", "",
                "('pear', 'jan', 3), ('pear', 'feb', 4), ('plum', 'jan', 5)");
        assertEquals("pear", text(rows, 0, 0));
        assertEquals("4", text(rows, 1, 1));
        assertEquals("合计", text(rows, 2, 0));
        assertEquals("7", text(rows, 2, 1));
        assertEquals("plum", text(rows, 3, 0));
        assertEquals("5", text(rows, 4, 1));
    }

    /** A report grouped by the Python engine runs up to the group scripts, which are not in this code base. */
    @Test
    void pythonGroupEngineStopsAtTheMissingScripts() {
        RuntimeException stop = assertThrows(RuntimeException.class, () -> view("{\"0\":{\"cells\":{\"0\":{\"text\":\"#{ds.group(name)}\",\"aggregate\":\"group\"},"
                + "\"1\":{\"text\":\"#{ds.amount}\"}}}}", ",\"pyGroupEngine\":true", FRUITS));
        assertEquals("您目前无法使用该功能", stop.getMessage());
    }

    /** Months grouped to the right become columns, names grouped down become rows, amounts fill the grid. */
    @Test
    void dynamicColumnsSpreadGroupValuesAcross() {
        JSONObject rows = view("{\"0\":{\"cells\":{\"0\":{\"text\":\"Fruit\"},\"1\":{\"text\":\"#{ds.groupRight(month)}\",\"direction\":\"right\"}}},"
                + "\"1\":{\"cells\":{\"0\":{\"text\":\"#{ds.group(name)}\",\"aggregate\":\"group\"},\"1\":{\"text\":\"#{ds.dynamic(amount)}\"}}}}", "",
                "('pear', 'jan', 3), ('plum', 'jan', 5), ('pear', 'feb', 4), ('plum', 'feb', 6)");
        assertEquals("feb", text(rows, 0, 1));
        assertEquals("jan", text(rows, 0, 2));
        assertEquals("pear", text(rows, 1, 0));
        assertEquals("4", text(rows, 1, 1));
        assertEquals("3", text(rows, 1, 2));
        assertEquals("plum", text(rows, 2, 0));
        assertEquals("6", text(rows, 2, 1));
        assertEquals("5", text(rows, 2, 2));
    }

    /** A label holding quotes in the row of the dynamic columns keeps its quotes. */
    @Test
    void quotedLabelBesideDynamicColumnsIsKept() {
        JSONObject rows = view("{\"0\":{\"cells\":{\"0\":{\"text\":\"Fruit\"},\"1\":{\"text\":\"#{ds.groupRight(month)}\",\"direction\":\"right\"}}},"
                + "\"1\":{\"cells\":{\"0\":{\"text\":\"#{ds.group(name)}\",\"aggregate\":\"group\"},\"1\":{\"text\":\"#{ds.dynamic(amount)}\"},"
                + "\"2\":{\"text\":\"say \\\"hi\\\"\"}}}}", "", FRUITS);
        assertEquals("say \"hi\"", text(rows, 1, 2));
    }

    /**
     * A bar chart's ECharts option gets its axis labels and values from the chart's SQL data set
     * and is rendered to a PNG of the asked size (the ECharts renderer is a stand-in that draws none).
     */
    @Test
    void chartOptionIsFilledFromItsDataSetAndRenderedToAnImage() throws Exception {
        String id = UUID.randomUUID().toString().replace("-", "");
        String table = "t_chart_" + id.substring(0, 8);
        jdbcTemplate.execute("CREATE TABLE " + table + " (name varchar(20), amount int)");
        jdbcTemplate.update("INSERT INTO " + table + " VALUES ('pear', 3), ('plum', 5)");
        jdbcTemplate.update("INSERT INTO jimu_report_db (id, jimu_report_id, db_code, db_ch_name, db_type, db_dyn_sql, is_list, is_page) "
                + "VALUES (?, ?, 'chart', 'chart', '0', ?, '1', '0')", id, id, "select name, amount from " + table + " order by amount");
        try {
            JimuEchartsRenderParams params = new JimuEchartsRenderParams();
            params.setWidth(200);
            params.setConfig(JSONObject.parseObject("{\"xAxis\":{},\"yAxis\":{},\"series\":[{\"type\":\"bar\"}]}"));
            params.setDataConfig(JSONObject.parseObject("{\"dataType\":\"sql\",\"chartType\":\"bar.simple\",\"dataId\":\"" + id
                    + "\",\"axisX\":\"name\",\"axisY\":\"amount\"}"));
            params.setQueryParam(new JSONObject());
            String png = echartsRender.render(params);
            assertEquals("[\"pear\",\"plum\"]", params.getConfig().getJSONObject("xAxis").getJSONArray("data").toJSONString());
            assertEquals("[3,5]", params.getConfig().getJSONArray("series").getJSONObject(0).getJSONArray("data").toJSONString());
            assertEquals(200, ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(png))).getWidth());
        } finally {
            jdbcTemplate.update("DELETE FROM jimu_report_db WHERE id = ?", id);
            jdbcTemplate.execute("DROP TABLE " + table);
        }
    }

    /** A multi-series bar chart over a numeric year column: values sit under the queried years, each series in its own colour. */
    @Test
    void multiSeriesChartFillsValuesUnderNumericCategories() {
        String id = UUID.randomUUID().toString().replace("-", "");
        String table = "t_chart_" + id.substring(0, 8);
        jdbcTemplate.execute("CREATE TABLE " + table + " (yr int, name varchar(20), amount int)");
        jdbcTemplate.update("INSERT INTO " + table + " VALUES (2023, 'pear', 3), (2023, 'plum', 5), (2024, 'pear', 4)");
        jdbcTemplate.update("INSERT INTO jimu_report_db (id, jimu_report_id, db_code, db_ch_name, db_type, db_dyn_sql, is_list, is_page) "
                + "VALUES (?, ?, 'chart', 'chart', '0', ?, '1', '0')", id, id, "select yr, name, amount from " + table + " order by yr");
        try {
            JimuEchartsRenderParams params = new JimuEchartsRenderParams();
            params.setWidth(200);
            params.setConfig(JSONObject.parseObject("{\"xAxis\":{\"data\":[\"x\"]},\"yAxis\":{},\"legend\":{},"
                    + "\"colors\":[{\"color\":\"red\"},{\"color\":\"blue\"}],\"series\":[{\"type\":\"bar\",\"itemStyle\":{}}]}"));
            params.setDataConfig(JSONObject.parseObject("{\"dataType\":\"sql\",\"chartType\":\"bar.multi\",\"dataId\":\"" + id
                    + "\",\"axisX\":\"yr\",\"axisY\":\"amount\",\"series\":\"name\"}"));
            params.setQueryParam(new JSONObject());
            echartsRender.render(params);
            assertEquals("[2023,2024]", params.getConfig().getJSONObject("xAxis").getJSONArray("data").toJSONString());
            JSONArray series = params.getConfig().getJSONArray("series");
            int pear = "pear".equals(series.getJSONObject(0).getString("name")) ? 0 : 1;
            assertEquals("[3,4]", series.getJSONObject(pear).getJSONArray("data").toJSONString());
            assertNotEquals(series.getJSONObject(0).getJSONObject("itemStyle").getString("color"),
                    series.getJSONObject(1).getJSONObject("itemStyle").getString("color"));
        } finally {
            jdbcTemplate.update("DELETE FROM jimu_report_db WHERE id = ?", id);
            jdbcTemplate.execute("DROP TABLE " + table);
        }
    }

    /** A number and a numeric text compare as numbers: 3 == '3.00' and 5 > '40' is false. */
    @Test
    void comparisonOperatorsCompareNumbersWithNumericText() {
        JSONObject data = JSONObject.parseObject("{\"styles\":[],\"rows\":{\"0\":{\"cells\":{"
                + "\"0\":{\"text\":\"x\"},\"1\":{\"text\":\"=3 == '3.00'\"},\"2\":{\"text\":\"=5 > '40'\"}}}}}");
        org.jeecg.modules.jmreport.desreport.express.ExpressUtil.renderCells(data);
        JSONObject cells = data.getJSONObject("rows").getJSONObject("0").getJSONObject("cells");
        assertEquals("true", cells.getJSONObject("1").getString("text"));
        assertEquals("false", cells.getJSONObject("2").getString("text"));
    }

    /** A total below a row that expands to three records sums all three (the reference is widened to B2:B4). */
    @Test
    void totalBelowAnExpandingRowSumsEveryRecord() {
        JSONObject rows = view("{\"0\":{\"cells\":{\"0\":{\"text\":\"Fruit\"}}},\"1\":{\"cells\":{\"0\":{\"text\":\"#{ds.name}\"},"
                + "\"1\":{\"text\":\"#{ds.amount}\"}}},\"2\":{\"cells\":{\"1\":{\"text\":\"=SUM(B2)\"}}}}", "",
                "('pear', 'jan', 30), ('plum', 'jan', 50), ('fig', 'feb', 70)");
        assertEquals("70", text(rows, 3, 1));
        assertEquals("150", text(rows, 4, 1));
    }

    /** One-digit numbers are numbers: 1 + 2 is 3, not "12". */
    @Test
    void oneDigitNumbersAreAddedAsNumbers() {
        JSONObject data = JSONObject.parseObject("{\"styles\":[],\"rows\":{\"0\":{\"cells\":{"
                + "\"0\":{\"text\":\"1\"},\"1\":{\"text\":\"2\"},\"2\":{\"text\":\"=A1+B1\"},\"3\":{\"text\":\"=SUM(A1:B1)\"}}}}}");
        org.jeecg.modules.jmreport.desreport.express.ExpressUtil.renderCells(data);
        JSONObject cells = data.getJSONObject("rows").getJSONObject("0").getJSONObject("cells");
        assertEquals("3", cells.getJSONObject("2").getString("text"));
        assertEquals("3", cells.getJSONObject("3").getString("text"));
    }

    /** Two formulas that name each other are worked out once each instead of recursing without end. */
    @Test
    void formulasThatNameEachOtherDoNotRecurseWithoutEnd() {
        JSONObject data = JSONObject.parseObject("{\"styles\":[],\"rows\":{\"0\":{\"cells\":{"
                + "\"0\":{\"text\":\"=B1+1\"},\"1\":{\"text\":\"=A1+1\"},\"2\":{\"text\":\"=1+2\"}}}}}");
        org.jeecg.modules.jmreport.desreport.express.ExpressUtil.renderCells(data);
        assertEquals("3", data.getJSONObject("rows").getJSONObject("0").getJSONObject("cells").getJSONObject("2").getString("text"));
    }

    private static String text(JSONObject rows, int row, int col) {
        return rows.getJSONObject(String.valueOf(row)).getJSONObject("cells").getJSONObject(String.valueOf(col)).getString("text");
    }

    private static final String FRUITS = "('pear', 'jan', 3), ('plum', 'jan', 5)";

    /** Saves a design over a table of fruits (name, month, amount) and views it. */
    private JSONObject view(String rows, String extra, String values) {
        return view(rows, extra, values, "int");
    }

    private JSONObject view(String rows, String extra, String values, String amountType) {
        String report = UUID.randomUUID().toString().replace("-", "");
        String table = "t_strategy_" + report.substring(0, 8);
        jdbcTemplate.execute("CREATE TABLE " + table + " (name varchar(20), month varchar(10), amount " + amountType + ")");
        jdbcTemplate.update("INSERT INTO " + table + " VALUES " + values);
        String json = "{\"rows\":" + rows.substring(0, rows.length() - 1) + ",\"len\":50},\"cols\":{\"len\":26}" + extra + "}";
        jdbcTemplate.update("INSERT INTO jimu_report (id, code, name, json_str, del_flag) VALUES (?, ?, 'strategy', ?, 0)", report, report, json);
        jdbcTemplate.update("INSERT INTO jimu_report_db (id, jimu_report_id, db_code, db_ch_name, db_type, db_dyn_sql, is_list, is_page) "
                + "VALUES (?, ?, 'ds', 'ds', '0', ?, '1', '0')", report, report, "select name, month, amount from " + table + " order by amount");
        try {
            return jimuReportService.show(report, null, null).getResult().getJsonStrJson().getJSONObject("rows");
        } finally {
            jdbcTemplate.update("DELETE FROM jimu_report_db WHERE id = ?", report);
            jdbcTemplate.update("DELETE FROM jimu_report WHERE id = ?", report);
            jdbcTemplate.execute("DROP TABLE " + table);
        }
    }
}
