/*
 * Drives the report designer's routes through MockMvc with the admin token, plus real HTTP where
 * the server must parse a multipart upload itself. Most tests build their own data, such as a
 * design JSON, a scratch table or dictionary rows, under a fresh UUID and delete it in finally.
 * The design and data set tests follow the designer's order. First the design is saved, then a SQL
 * or bean data set is parsed into fields and saved with them, and last the report is viewed so its
 * rows fill the cell templates. Other tests cover Excel import, QR code layers, paged bean counts,
 * the view page, the upload and rate limits, image addresses and stored data source passwords.
 */
package org.jeecg.modules.jmreport.desreport.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.time.LocalTime;
import java.util.UUID;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jeecg.ServerTestBase;
import org.jeecg.modules.jmreport.common.util.AesCryptoUtil;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * The report designer's routes (/jmreport/*): a design is saved, loaded, listed, copied and
 * deleted; a SQL data set is parsed, saved and its fields read; the report is viewed with the
 * data set's rows.
 */
class DesignReportControllerTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private JmReportBaseConfig baseConfig;

    @Test
    void savesLoadsListsCopiesAndDeletesADesign() throws Exception {
        // The id becomes the design id, and its first eight characters the name, so the name list
        // and the LIKE cleanup hit only this run's reports.
        String id = UUID.randomUUID().toString().replace("-", "");
        String name = "Design" + id.substring(0, 8);
        try {
            // TEXT is a placeholder replaced before each save, so the two saves differ only in the
            // first cell's text.
            String design = "{\"designerObj\":{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"type\":\"0\"},"
                    + "\"rows\":{\"0\":{\"cells\":{\"0\":{\"text\":\"TEXT\"}}}}}";
            // the first save inserts the design and asks the designer to reload it, the next one edits it
            assertTrue(save(design.replace("TEXT", "Hi")).getBooleanValue("isRefresh"));
            // The second save keeps the same id.
            JSONObject edited = save(design.replace("TEXT", "Hello"));
            assertEquals(id, edited.getString("id"));
            assertEquals(Boolean.FALSE, edited.getBoolean("isRefresh"));
            JSONObject loaded = call(get("/jmreport/get/" + id)).getJSONObject("result");
            assertEquals(name, loaded.getString("name"));
            assertEquals("Hello", JSONObject.parseObject(loaded.getString("jsonStr")).getJSONObject("rows")
                    .getJSONObject("0").getJSONObject("cells").getJSONObject("0").getString("text"));
            // excelQuery matches by name; only this one design exists yet.
            assertEquals(1, list(name).size());

            // The copy's name starts with the original name, so the list now finds two.
            assertTrue(call(get("/jmreport/reportCopy").param("id", id)).getBooleanValue("success"));
            JSONArray both = list(name);
            assertEquals(2, both.size());

            // The list drops the deleted design and keeps only the copy, whose id differs.
            assertTrue(call(delete("/jmreport/delete").param("id", id)).getBooleanValue("success"));
            JSONArray left = list(name);
            assertEquals(1, left.size());
            assertTrue(!id.equals(left.getJSONObject(0).getString("id")));
            // the recycle bin keeps the design: restored, it is as it was saved
            assertTrue(call(post("/jmreport/revertReportById").contentType(MediaType.APPLICATION_JSON)
                    .content("{\"id\":\"" + id + "\"}")).getBooleanValue("success"));
            // Restoring brings the count back to two, and the stored JSON equals the one loaded
            // before the delete.
            assertEquals(2, list(name).size());
            assertEquals(loaded.getString("jsonStr"), call(get("/jmreport/get/" + id)).getJSONObject("result").getString("jsonStr"));
        } finally {
            // LIKE with the name as prefix also removes the copy.
            jdbcTemplate.update("DELETE FROM jimu_report WHERE name LIKE ?", name + "%");
        }
    }

    /**
     * Parses SQL over a scratch table into fields, saves the design and the data set, checks a
     * stored default and a bean data set's fields, then views the report unfiltered and with a
     * query.
     */
    @Test
    void parsesSavesADataSetAndViewsItsRows() throws Exception {
        String report = UUID.randomUUID().toString().replace("-", "");
        String table = "t_design_" + report.substring(0, 8);
        jdbcTemplate.execute("CREATE TABLE " + table + " (name varchar(20), amount int)");
        jdbcTemplate.update("INSERT INTO " + table + " VALUES ('pear', 3), ('plum', 5)");
        // Ordered by amount so that the view's row order is fixed: pear 3, then plum 5.
        String sql = "select name, amount from " + table + " order by amount";
        try {
            JSONObject parsed = call(post("/jmreport/queryFieldBySql").contentType(MediaType.APPLICATION_JSON)
                    .content(new JSONObject().fluentPut("sql", sql).fluentPut("dbSource", "").toJSONString()));
            JSONArray fields = parsed.getJSONObject("result").getJSONArray("fieldList");
            assertEquals("name", fields.getJSONObject(0).getString("fieldName"));
            assertEquals("amount", fields.getJSONObject(1).getString("fieldName"));

            // Row 0 is a title and row 1 holds #{ds.name} and #{ds.amount}, which the view fills
            // from the data set whose code is ds.
            String rows = "{\"rows\":{\"0\":{\"cells\":{\"0\":{\"text\":\"Fruit\"}}},"
                    + "\"1\":{\"cells\":{\"0\":{\"text\":\"#{ds.name}\"},\"1\":{\"text\":\"#{ds.amount}\"}}},\"len\":50},"
                    + "\"cols\":{\"len\":26},"
                    + "\"designerObj\":{\"id\":\"" + report + "\",\"name\":\"ds" + report.substring(0, 8) + "\"}}";
            save(rows);
            // Gives the amount field a default search value of 5 before the data set is saved.
            fields.getJSONObject(1).fluentPut("searchValue", "5");
            JSONObject db = new JSONObject().fluentPut("jimuReportId", report).fluentPut("dbCode", "ds")
                    .fluentPut("dbChName", "ds").fluentPut("dbType", "0").fluentPut("dbDynSql", sql)
                    .fluentPut("isList", "1").fluentPut("isPage", "0").fluentPut("fieldList", fields);
            JSONObject saved = call(post("/jmreport/saveDb").contentType(MediaType.APPLICATION_JSON).content(db.toJSONString()));
            assertTrue(saved.getBooleanValue("success"), saved.toJSONString());
            assertTrue(call(get("/jmreport/field/tree/" + report)).getJSONArray("result").toJSONString().contains("amount"));
            // a query field keeps its default value
            assertEquals("5", jdbcTemplate.queryForObject("SELECT search_value FROM jimu_report_db_field WHERE field_name = 'amount'"
                    + " AND jimu_report_db_id IN (SELECT id FROM jimu_report_db WHERE jimu_report_id = ?)", String.class, report));
            // a JavaBean data set: the fields of the sample Spring bean's rows
            JSONObject bean = new JSONObject().fluentPut("javaType", "spring-key").fluentPut("javaValue", "testRpSpringBean")
                    .fluentPut("isPage", false).fluentPut("param", new JSONObject().fluentPut("sex", "2"));
            String beanFields = call(post("/jmreport/queryFieldByBean").contentType(MediaType.APPLICATION_JSON)
                    .content(bean.toJSONString())).getJSONArray("result").toJSONString();
            // The bean data set's fields must include value and sex; sex 2 goes along as a
            // parameter.
            assertTrue(beanFields.contains("\"fieldName\":\"value\"") && beanFields.contains("\"fieldName\":\"sex\""), beanFields);

            JSONObject viewed = call(get("/jmreport/show").param("id", report)).getJSONObject("result");
            JSONObject body = JSONObject.parseObject(viewed.getString("jsonStr")).getJSONObject("rows");
            // Row 1 gets the first data row, pear, and row 2 the second row's amount, 5, so the
            // list runs downward one sheet row per data row.
            assertEquals("pear", body.getJSONObject("1").getJSONObject("cells").getJSONObject("0").getString("text"));
            assertEquals("5", body.getJSONObject("2").getJSONObject("cells").getJSONObject("1").getString("text"));
            // the query form: a name left empty adds no condition, the amount alone filters the rows
            jdbcTemplate.update("UPDATE jimu_report_db_field SET search_flag = 1 WHERE jimu_report_db_id IN"
                    + " (SELECT id FROM jimu_report_db WHERE jimu_report_id = ?)", report);
            // Parameter keys join the data set code and the field name with two underscores, as in
            // ds__amount.
            JSONObject queried = call(get("/jmreport/show").param("id", report).param("params", "{\"ds__name\":\"\",\"ds__amount\":\"5\"}"));
            assertTrue(queried.getBooleanValue("success"), queried.toJSONString());
            JSONObject found = JSONObject.parseObject(queried.getJSONObject("result").getString("jsonStr")).getJSONObject("rows");
            // plum, with amount 5, is the first data row because the filter keeps only it.
            assertEquals("plum", found.getJSONObject("1").getJSONObject("cells").getJSONObject("0").getString("text"));
        } finally {
            jdbcTemplate.update("DELETE FROM jimu_report_db_field WHERE jimu_report_db_id IN (SELECT id FROM jimu_report_db WHERE jimu_report_id = ?)", report);
            jdbcTemplate.update("DELETE FROM jimu_report_db WHERE jimu_report_id = ?", report);
            jdbcTemplate.update("DELETE FROM jimu_report WHERE id = ?", report);
            jdbcTemplate.execute("DROP TABLE " + table);
        }
    }

    /** An imported sheet keeps a decimal as it shows and the style of a blank cell that has one. */
    @Test
    void importsASheetsDecimalsAndBlankCellStyles() throws Exception {
        // A sheet with 0.1 in the first cell and a blank second cell that carries only a thin
        // bottom border.
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            Row row = book.createSheet().createRow(0);
            row.createCell(0).setCellValue(0.1);
            CellStyle bordered = book.createCellStyle();
            bordered.setBorderBottom(BorderStyle.THIN);
            row.createCell(1).setCellStyle(bordered);
            book.write(xlsx);
        }
        // Uploaded as a MockMvc multipart; the result is the designer JSON of the sheet.
        JSONObject sheet = call(multipart("/jmreport/importExcel").file(new MockMultipartFile("file", "a.xlsx", null, xlsx.toByteArray())))
                .getJSONObject("result");
        JSONObject cells = sheet.getJSONObject("rows").getJSONObject("0").getJSONObject("cells");
        assertEquals("0.1", cells.getJSONObject("0").getString("text"));
        // A cell's style is an index into the styles array, and the blank cell's style must have a
        // border entry.
        JSONObject style = sheet.getJSONArray("styles").getJSONObject(cells.getJSONObject("1").getIntValue("style"));
        assertTrue(style.containsKey("border"), sheet.toJSONString());
    }

    @Test
    void viewsAQrCodeOnARowWithoutCells() throws Exception {
        String report = UUID.randomUUID().toString().replace("-", "");
        try {
            // Row 1 has only a height and no cells; the QR code sits on it at column 0, spanning
            // two columns, under layer qr1.
            save("{\"rows\":{\"0\":{\"cells\":{\"0\":{\"text\":\"Hi\"}}},\"1\":{\"height\":60},\"len\":50},\"cols\":{\"len\":26},"
                    + "\"qrcodeList\":[{\"row\":1,\"col\":0,\"colspan\":2,\"layer_id\":\"qr1\",\"jsonString\":\"{\\\"text\\\":\\\"Hi\\\"}\"}],"
                    + "\"designerObj\":{\"id\":\"" + report + "\",\"name\":\"qr" + report.substring(0, 8) + "\"}}");
            JSONObject cells = JSONObject.parseObject(call(get("/jmreport/show").param("id", report)).getJSONObject("result")
                    .getString("jsonStr")).getJSONObject("rows").getJSONObject("1").getJSONObject("cells");
            // the code's columns are held by empty cells of its layer
            assertEquals("qr1", cells.getJSONObject("0").getString("virtual"));
            assertEquals("qr1", cells.getJSONObject("1").getString("virtual"));
        } finally {
            jdbcTemplate.update("DELETE FROM jimu_report WHERE id = ?", report);
        }
    }

    @Test
    void aPagedBeanDataSetCountsItsRecordsNotItsPages() throws Exception {
        String report = UUID.randomUUID().toString().replace("-", "");
        // Dict codes are these 20 characters plus an index 0 to 2, so the bean__dictcode parameter
        // below is expected to narrow the bean's rows to these three.
        String code = report.substring(0, 20);
        for (int i = 0; i < 3; i++) {
            // Ids are 30 UUID characters plus the loop index, so each of the three rows gets its
            // own id.
            jdbcTemplate.update("INSERT INTO jimu_dict (id, dict_name, dict_code, del_flag, create_by) VALUES (?, 'bean', ?, 0, ?)",
                    report.substring(0, 30) + i, code + i, ADMIN);
        }
        try {
            save("{\"rows\":{\"0\":{\"cells\":{\"0\":{\"text\":\"#{bean.dictcode}\"}}},\"len\":50},\"cols\":{\"len\":26},"
                    + "\"designerObj\":{\"id\":\"" + report + "\",\"name\":\"bean" + report.substring(0, 8) + "\"}}");
            // dbType 2 with a Spring key and the bean name testRpSpringBean; isPage 1 asks for the
            // bean's rows a page at a time.
            JSONObject db = new JSONObject().fluentPut("jimuReportId", report).fluentPut("dbCode", "bean").fluentPut("dbChName", "bean")
                    .fluentPut("dbType", "2").fluentPut("javaType", "spring-key").fluentPut("javaValue", "testRpSpringBean")
                    .fluentPut("isList", "1").fluentPut("isPage", "1");
            assertTrue(call(post("/jmreport/saveDb").contentType(MediaType.APPLICATION_JSON).content(db.toJSONString())).getBooleanValue("success"));
            // three records, two to a page
            String params = new JSONObject().fluentPut("pageSize", "2").fluentPut("bean__dictcode", code).toJSONString();
            JSONObject shown = call(get("/jmreport/show").param("id", report).param("params", params))
                    .getJSONObject("result").getJSONObject("dataList").getJSONObject("bean");
            // list holds one page of 2, count the 3 records, and total the pages: 3 records at 2 a
            // page round up to 2.
            assertEquals(2, shown.getJSONArray("list").size());
            assertEquals(3, shown.getIntValue("count"));
            assertEquals(2, shown.getIntValue("total"));
        } finally {
            jdbcTemplate.update("DELETE FROM jimu_report_db WHERE jimu_report_id = ?", report);
            jdbcTemplate.update("DELETE FROM jimu_report WHERE id = ?", report);
            // The dict rows are removed by their code prefix.
            jdbcTemplate.update("DELETE FROM jimu_dict WHERE dict_code LIKE ?", code + "%");
        }
    }

    @Test
    void viewPageStopsAtTheHiddenViewRenderer() throws Exception {
        String report = UUID.randomUUID().toString().replace("-", "");
        // A bare report with empty JSON, so the view route has a report to load.
        jdbcTemplate.update("INSERT INTO jimu_report (id, code, name, json_str, del_flag) VALUES (?, ?, 'page', '{}', 0)", report, report);
        Throwable stop;
        try {
            // The view may throw out of MockMvc or end with a resolved exception, and both cases
            // land in stop.
            stop = mockMvc.perform(get("/jmreport/view/" + report).header("X-Access-Token", adminToken())).andReturn().getResolvedException();
        } catch (Exception e) {
            stop = e;
        } finally {
            // The report is deleted before the assertion, so a failed check leaves no row behind.
            jdbcTemplate.update("DELETE FROM jimu_report WHERE id = ?", report);
        }
        // the page is rendered by the project's encrypted classes, which this code base does not hold
        assertTrue(ExceptionUtils.getRootCause(stop) instanceof ClassNotFoundException, String.valueOf(stop));
    }

    @Test
    void refusesAScriptUploadAndViewsPastTheMinuteLimit() throws Exception {
        // over HTTP: the upload route casts the request to the multipart request that the server hands in
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        headers.set("X-Access-Token", adminToken());
        // The anonymous resource names the part a.jsp; the reply must mention jsp and report
        // success false.
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("file", new ByteArrayResource("<% %>".getBytes()) {
            @Override
            public String getFilename() {
                return "a.jsp";
            }
        });
        String refused = new RestTemplate().postForObject("http://localhost:" + port + "/jmreport/upload",
                new HttpEntity<>(form, headers), String.class);
        assertTrue(refused.contains("jsp") && !JSONObject.parseObject(refused).getBooleanValue("success"), refused);

        // a client of its own, so that no other test's views count, and all its views within one minute
        while (LocalTime.now().getSecond() > 50) {
            // Waits while the clock is past second 50, so the 121 requests start early in a minute
            // and fall within one.
            Thread.sleep(500);
        }
        int status = 0;
        // 121 requests from one address; the last must be answered 429 once the limit for the
        // minute is passed.
        for (int i = 0; i <= 120; i++) {
            try {
                status = mockMvc.perform(get("/jmreport/view/none").header("X-Access-Token", adminToken()).with(request -> {
                    request.setRemoteAddr("10.9.8.7");
                    return request;
                })).andReturn().getResponse().getStatus();
            } catch (Exception e) {
                status = 0; // a view within the limit runs on to the hidden renderer
            }
        }
        // Only the last status counts, since each loop pass overwrites it.
        assertEquals(429, status);
    }

    /**
     * Saves a design JSON and returns the result, which carries the id and the isRefresh flag.
     */
    private JSONObject save(String design) throws Exception {
        return call(post("/jmreport/save").contentType(MediaType.APPLICATION_JSON).content(design)).getJSONObject("result");
    }

    /** An image address without a web scheme is given back as it is: nothing is fetched. */
    @Test
    void imageAddressWithoutAWebSchemeIsGivenBack() throws Exception {
        // A relative path with no http or https scheme.
        JSONObject answer = call(get("/jmreport/download/image").param("imageUrl", "jmreport/img/logo.png"));
        assertTrue(answer.getBooleanValue("success"));
        assertEquals("jmreport/img/logo.png", answer.getString("result"));
    }

    /**
     * A data source's password is given back as it is kept, under the key set in
     * jeecg.jmreport.dbSecretKey, not in clear; one without a password is given back too.
     */
    @Test
    void dataSourcePasswordIsGivenBackAsKeptUnderTheSetKey() throws Exception {
        String id = UUID.randomUUID().toString().replace("-", "");
        String before = baseConfig.getDbSecretKey();
        try {
            // The shared config's key is replaced for the test and restored in finally.
            baseConfig.setDbSecretKey("local-db-key");
            // Built as the stored form: the prefix @JmAES followed by the Base64 AES cipher of
            // secret under that key.
            String kept = "@JmAES" + AesCryptoUtil.aesEncryptToBase64("secret", "local-db-key");
            jdbcTemplate.update("INSERT INTO jimu_report_data_source (id, name, code, db_type, db_password) VALUES (?, 'pw', ?, 'MYSQL', ?)",
                    id, id, kept);
            JSONObject source = call(get("/jmreport/getDataSourceById").param("id", id)).getJSONObject("result");
            // The route returns the stored value unchanged; decrypting it by its prefix gives
            // secret under the configured key.
            assertEquals(kept, source.getString("dbPassword"));
            assertEquals("secret", AesCryptoUtil.decryptWithPrefix(source.getString("dbPassword")));
            // A null password must not break the lookup, and the source still comes back with its
            // id.
            jdbcTemplate.update("UPDATE jimu_report_data_source SET db_password = NULL WHERE id = ?", id);
            assertEquals(id, call(get("/jmreport/getDataSourceById").param("id", id)).getJSONObject("result").getString("id"));
        } finally {
            baseConfig.setDbSecretKey(before);
            jdbcTemplate.update("DELETE FROM jimu_report_data_source WHERE id = ?", id);
        }
    }

    /**
     * Lists reports by name through excelQuery and returns the page's records.
     */
    private JSONArray list(String name) throws Exception {
        return call(get("/jmreport/excelQuery").param("name", name)).getJSONObject("result").getJSONArray("records");
    }

    /**
     * No status check here: a route's failure is read from the JSON success flag, and UTF-8
     * decoding keeps non-ASCII messages intact.
     */
    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        String body = mockMvc.perform(request.header("X-Access-Token", adminToken())).andReturn().getResponse()
                .getContentAsString(java.nio.charset.StandardCharsets.UTF_8);
        return JSONObject.parseObject(body);
    }
}
