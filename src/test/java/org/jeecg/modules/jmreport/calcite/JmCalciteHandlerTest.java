package org.jeecg.modules.jmreport.calcite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * A report's file data source (/jmreport/source/datasource/files): an uploaded Excel sheet and a
 * CSV file become tables that the preview queries with SQL through Calcite; a sheet column's
 * numbers are typed from all its cells; a data set on a file is previewed in the designer.
 */
class JmCalciteHandlerTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void queriesUploadedFilesWithSql() throws Exception {
        // A fresh report id keeps the uploaded sources apart from other runs; no report row is
        // created for it.
        String reportId = UUID.randomUUID().toString().replace("-", "");
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet("orders");
            // The header row is text; 3 and 12.5 are numeric cells, one whole and one fractional,
            // and both must come back as numbers.
            Object[][] rows = {{"name", "amount"}, {"pen", 3d}, {"ink", 12.5d}};
            for (int i = 0; i < rows.length; i++) {
                Row row = sheet.createRow(i);
                row.createCell(0).setCellValue(String.valueOf(rows[i][0]));
                // Numbers get numeric cells and the header gets string cells, so the column's type
                // has to be worked out from its cells.
                if (rows[i][1] instanceof Double) {
                    row.createCell(1).setCellValue((Double) rows[i][1]);
                } else {
                    row.createCell(1).setCellValue(String.valueOf(rows[i][1]));
                }
            }
            workbook.write(out);
            upload(reportId, "sales.xlsx", out.toByteArray());
        }
        // The second data row quotes a value that holds a comma, which must stay one field.
        upload(reportId, "people.csv", "name,city\nAnna,Graz\n\"Lee, Jo\",Linz\n".getBytes(StandardCharsets.UTF_8));
        try {
            JSONArray orders = call(get("/jmreport/source/datasource/files/preview").param("reportId", reportId)
                    .param("tableName", "jmf.orders_sales_excel")).getJSONArray("result");
            // Two rows, because the first sheet row is taken as the header.
            assertEquals(2, orders.size());
            assertEquals("pen", orders.getJSONObject(0).getString("name"));
            // 3.0 shows that the whole-number cell is read as a number.
            assertEquals(3.0, orders.getJSONObject(0).getDoubleValue("amount"));
            assertEquals(12.5, orders.getJSONObject(1).getDoubleValue("amount"));

            JSONArray people = call(get("/jmreport/source/datasource/files/preview").param("reportId", reportId)
                    .param("tableName", "jmf.people_csv")).getJSONArray("result");
            assertEquals(2, people.size());
            // Index 1 is the quoted row: the name is Lee, Jo in full, and the city is Linz, not a
            // fragment shifted by the comma.
            assertEquals("Lee, Jo", people.getJSONObject(1).getString("name"));
            assertEquals("Linz", people.getJSONObject(1).getString("city"));

            // a data set on the CSV file, saved as the designer saves it, and the designer's preview of its rows
            String source = jdbcTemplate.queryForObject("SELECT MIN(id) FROM jimu_report_data_source WHERE report_id = ?", String.class, reportId);
            // The data set's SQL names the same table that the preview route used.
            String sql = "select * from jmf.people_csv";
            // The SQL is first parsed into a field list, which is saved with the data set as the
            // designer does.
            JSONArray fields = call(post("/jmreport/queryFieldBySql").contentType(MediaType.APPLICATION_JSON)
                    .content(new JSONObject().fluentPut("sql", sql).fluentPut("dbSource", source).toJSONString()))
                    .getJSONObject("result").getJSONArray("fieldList");
            // The data set points at the file source by the id read from the data source table.
            JSONObject db = new JSONObject().fluentPut("jimuReportId", reportId).fluentPut("dbCode", "people").fluentPut("dbType", "0")
                    .fluentPut("dbSource", source).fluentPut("dbDynSql", sql).fluentPut("isList", "1").fluentPut("fieldList", fields);
            String dbId = call(post("/jmreport/saveDb").contentType(MediaType.APPLICATION_JSON).content(db.toJSONString()))
                    .getJSONObject("result").getString("id");
            // qurestSql previews a saved data set by its id.
            JSONObject preview = call(post("/jmreport/qurestSql").contentType(MediaType.APPLICATION_JSON)
                    .content(new JSONObject().fluentPut("apiSelectId", dbId).toJSONString()));
            assertEquals("Linz", preview.getJSONArray("result").getJSONObject(1).getString("city"), preview.toJSONString());
        } finally {
            // Fields are deleted first, through their data sets, while the data set rows still
            // exist for the subquery.
            jdbcTemplate.update("DELETE FROM jimu_report_db_field WHERE jimu_report_db_id IN (SELECT id FROM jimu_report_db WHERE jimu_report_id = ?)", reportId);
            jdbcTemplate.update("DELETE FROM jimu_report_db WHERE jimu_report_id = ?", reportId);
            jdbcTemplate.update("DELETE FROM jimu_report_data_source WHERE report_id = ?", reportId);
        }
    }

    @Test
    void aSheetWhoseNameEndsAnotherSheetsNameGetsItsOwnTable() throws Exception {
        String reportId = UUID.randomUUID().toString().replace("-", "");
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (String name : new String[] {"preorders", "orders"}) {
                Sheet sheet = workbook.createSheet(name);
                sheet.createRow(0).createCell(0).setCellValue("item");
                sheet.createRow(1).createCell(0).setCellValue(name + " row");
            }
            workbook.write(out);
            upload(reportId, "book.xlsx", out.toByteArray());
        }
        try {
            JSONArray orders = call(get("/jmreport/source/datasource/files/preview").param("reportId", reportId)
                    .param("tableName", "jmf.orders_book_excel")).getJSONArray("result");
            // orders row proves that the table was built from the orders sheet and not from
            // preorders.
            assertEquals("orders row", orders.getJSONObject(0).getString("item"));
        } finally {
            jdbcTemplate.update("DELETE FROM jimu_report_data_source WHERE report_id = ?", reportId);
        }
    }

    /** Over HTTP, so that the server resolves the multipart request as it does for a browser. */
    private void upload(String reportId, String fileName, byte[] content) {
        // The form carries the report id and the file; the anonymous resource supplies a file
        // name, without which Spring does not send the part as a file.
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("reportId", reportId);
        form.add("file", new ByteArrayResource(content) {
            @Override
            public String getFilename() {
                return fileName;
            }
        });
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        headers.set("X-Access-Token", adminToken());
        // port is the running server's port; the reply must report success, or the test fails
        // showing it.
        JSONObject answer = JSONObject.parseObject(new RestTemplate().postForObject(
                "http://localhost:" + port + "/jmreport/source/datasource/files/add", new HttpEntity<>(form, headers), String.class));
        assertEquals(true, answer.getBooleanValue("success"), answer.toJSONString());
    }

    /**
     * Adds the admin token, requires HTTP 200, and parses the body as JSON.
     */
    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        String body = mockMvc.perform(request.header("X-Access-Token", adminToken())).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        return JSONObject.parseObject(body);
    }
}
