/*
 * Exercises the upload service two ways: over HTTP through the routes with the admin token, and
 * directly through the service bean with user and tenant passed in. The created table is checked
 * with the schema helper and raw JDBC. The direct test is order-bound: begin creates the table and
 * the record whose id and table name every later step uses, appendRows fills the table, and cancel
 * must come last because it removes both.
 */
package org.jeecg.modules.chat2bi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jeecg.ServerTestBase;
import org.jeecg.modules.chat2bi.common.Chat2biSysTables;
import org.jeecg.modules.chat2bi.report.dao.Chat2biUploadDao;
import org.jeecg.modules.chat2bi.report.service.IChat2biQuickScopeService.QuickScopeException;
import org.jeecg.modules.chat2bi.report.service.IChat2biUploadService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * Uploads `upload`: the routes read the tenant through the request helper's encrypted call and stop
 * there with the route's error, no upload begun (README); a batch with no table number is refused before it. Below the routes, a sheet
 * becomes a table, its rows are written with the column types and read back, rows past the
 * declared count are refused, and a cancel drops the table and its record through the cleaner.
 */
class Chat2biUploadTest extends ServerTestBase {

    /**
     * One file holding one sheet that declares two rows and three columns (text with a maximum
     * length, decimal with scale 2, int); begin trims the backslash path in the file name down to
     * "orders.csv".
     */
    private static final String SHEET = "{\"files\":[{\"name\":\"C:\\\\data\\\\orders.csv\",\"tables\":[{\"sheet\":\"订单\",\"rowCount\":2,"
            + "\"columns\":[{\"name\":\"客户\",\"type\":\"text\",\"maxLen\":20},{\"name\":\"金额\",\"type\":\"decimal\",\"scale\":2},"
            + "{\"name\":\"数量\",\"type\":\"int\"}]}]}]}";

    @Autowired
    private IChat2biUploadService uploadService;
    @Autowired
    private Chat2biUploadDao uploadDao;
    @Autowired
    private Chat2biSysTables sysTables;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void routesRefuseABatchWithoutTableNumberAndStopAtTheTenant() throws Exception {
        // A batch with no table index is answered with code 400 and the index message, even though
        // the upload id "x" names no upload.
        JSONObject rows = post("/jimu/chat2bi/upload/rows", "{\"uploadId\":\"x\",\"rows\":[[\"a\"]]}");
        assertEquals(400, rows.getIntValue("code"));
        assertEquals("数据表序号不正确", rows.getString("message"));
        // The record count taken before begin shows that the refused begin left no upload record
        // for the admin.
        int before = uploadDao.listByUser(ADMIN).size();
        assertEquals("上传失败，请稍后重试或联系管理员", post("/jimu/chat2bi/upload/begin", SHEET).getString("message"));
        assertEquals(before, uploadDao.listByUser(ADMIN).size());
    }

    @Test
    @SuppressWarnings("unchecked")
    void aSheetBecomesATableReadBackAndCancelled() {
        // The admin and tenant 0 are passed straight to the service, so no route reads the tenant
        // here.
        Map<String, Object> begun = uploadService.begin(JSON.parseObject(SHEET), ADMIN, 0);
        String id = (String) begun.get("uploadId");
        List<Map<String, Object>> tables = (List<Map<String, Object>>) begun.get("tables");
        assertEquals("orders.csv", tables.get(0).get("file"));
        assertEquals(3, tables.get(0).get("cols"));
        // The physical table name is read from the first entry of the stored record's tables JSON,
        // since the begin result holds only file and column count.
        String table = JSON.parseArray(uploadDao.get(id).getTablesJson()).getJSONObject(0).getString("table");
        assertTrue(sysTables.exists(table));

        // The second row carries "abc" in the decimal column and the number 2, not a string, in
        // the int column.
        Map<String, Object> added = uploadService.appendRows(id, 0,
                Arrays.asList(Arrays.asList("王五", "1,234.567", "3"), Arrays.asList("赵六", "abc", 2)), ADMIN, 0);
        // Both rows count as loaded while the bad count is 1, so a bad value does not drop its
        // row.
        assertEquals(2, added.get("loaded"));
        assertEquals(1, added.get("bad"));
        // Columns are named c1 to c3 in declared order; ordering by c3 descending puts the row
        // with 3 first.
        List<Map<String, Object>> back = jdbcTemplate.queryForList("SELECT c1, c2, c3 FROM " + table + " ORDER BY c3 DESC");
        assertEquals("王五", back.get(0).get("c1"));
        // "1,234.567" loses its grouping comma and is rounded to scale 2, giving 1234.57.
        assertEquals(new BigDecimal("1234.57"), back.get(0).get("c2"));
        // The unparsable "abc" is stored as null.
        assertNull(back.get(1).get("c2"));
        assertEquals(2L, ((Number) back.get(1).get("c3")).longValue());

        // Two rows are already in, so one more exceeds the declared rowCount of 2 and is refused
        // with a QuickScopeException.
        QuickScopeException over = assertThrows(QuickScopeException.class, () -> uploadService.appendRows(id, 0,
                Arrays.asList(Arrays.asList("多余", "1", "1")), ADMIN, 0));
        assertEquals("数据行数超过了声明的行数，请重新上传", over.getMessage());

        // Cancel removes both the table and the upload record.
        uploadService.cancel(id, ADMIN, 0);
        assertTrue(!sysTables.exists(table));
        assertNull(uploadDao.get(id));
    }

    /**
     * Posts JSON with the admin token and reads the body as UTF-8 so the Chinese messages compare
     * exactly.
     */
    private JSONObject post(String url, String body) throws Exception {
        return JSONObject.parseObject(mockMvc.perform(MockMvcRequestBuilders.post(url).header("X-Access-Token", adminToken())
                .contentType(MediaType.APPLICATION_JSON).content(body)).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }
}
