/*
 * Exercises the form record endpoints against the database and MongoDB, putting records in
 * directly because the add and edit paths stop before storing. Each test adds a form through the
 * designer with addForm. seed then writes a design_form_data row plus its title row in
 * design_form_column_data, which is what the list query and the exports read. call parses a JSON
 * answer, titles flattens the first sheet of an exported workbook into pipe-separated text, and
 * zipped lists the entry names of a download zip.
 */
package org.jeecg.modules.online.desform.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.jeecg.ServerTestBase;
import org.jeecg.config.JeecgBaseConfig;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.RequestBuilder;

/**
 * A form's records (/desform/data, the SQL data service on design_form_data). Adding and saving an
 * edit walk the design through DesformWidgetUtil.getDesignList, whose feature check stays in force;
 * a form code request outside a low-code app first meets the permission interceptor's hidden
 * mock-user check; logical delete first meets the process module's licence start. Records are put in
 * behind those stops, so the list, the query and the refusals are tried.
 */
class DesignFormDataControllerTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private MongoTemplate mongoTemplate;
    /**
     * Supplies the upload folder that stored-file downloads are resolved against.
     */
    @Autowired
    private JeecgBaseConfig baseConfig;

    /**
     * Performs the request and parses the UTF-8 body as a JSON object; the status is not checked,
     * so refusals are read from the message field.
     */
    private JSONObject call(RequestBuilder request) throws Exception {
        return JSONObject.parseObject(mockMvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    /**
     * Writes a live record (del_flag 0, created by admin now) with the given title and returns its
     * id, a random UUID with its dashes removed.
     */
    private String seed(String code, String title) {
        String id = UUID.randomUUID().toString().replace("-", "");
        jdbc.update("INSERT INTO design_form_data (id, desform_code, desform_name, desform_data_json, del_flag, create_by, create_time)"
                + " VALUES (?, ?, 'leave', ?, 0, 'admin', NOW())", id, code, "{\"title\":\"" + title + "\"}");
        // the query's index row (the program's index write stops at the design walk's feature check)
        jdbc.update("INSERT INTO design_form_column_data (id, desform_code, data_id, field_name, value) VALUES (?, ?, ?, 'title', ?)",
                UUID.randomUUID().toString().replace("-", ""), code, id, title);
        return id;
    }

    /**
     * Adds a form whose config names title as its title field and returns its random code.
     */
    private String addForm(String token) throws Exception {
        return addForm(token, "{\"titleField\":\"title\"}");
    }

    private String addForm(String token, String config) throws Exception {
        return addForm(token, config, "");
    }

    /**
     * moreWidgets is spliced into the widget list as raw JSON text after the title input, so it
     * must begin with a comma when not empty, as the callers pass it.
     */
    private String addForm(String token, String config, String moreWidgets) throws Exception {
        String code = "f" + UUID.randomUUID().toString().substring(0, 8);
        JSONObject form = new JSONObject();
        form.put("desformCode", code);
        form.put("desformName", "leave");
        form.put("desformDesignJson", "{\"list\":[{\"type\":\"input\",\"key\":\"k_title\",\"model\":\"title\",\"name\":\"title\",\"options\":{}}" + moreWidgets
                + "],\"config\":" + config + "}");
        // The add must succeed, since every later step looks the form up by this code.
        assertThat(call(post("/desform/add").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON).content(form.toJSONString()))
                .getBoolean("success")).isTrue();
        return code;
    }

    /** The titles in a workbook's first sheet. */
    private String titles(RequestBuilder export) throws Exception {
        // The export answer is read as raw bytes; WorkbookFactory tells the workbook format from
        // the content.
        byte[] xls = mockMvc.perform(export).andReturn().getResponse().getContentAsByteArray();
        StringBuilder text = new StringBuilder();
        try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(xls))) {
            for (Row row : workbook.getSheetAt(0)) {
                // Each cell is formatted as displayed and followed by a pipe, so a header cell
                // named linked gives the text linked| that a later test looks for.
                row.forEach(cell -> text.append(new DataFormatter().formatCellValue(cell)).append('|'));
            }
        }
        return text.toString();
    }

    @Test
    void keepsRecords() throws Exception {
        String token = adminToken();
        String code = addForm(token);

        // add: the form is found, then the design walk's feature check refuses; nothing is stored
        JSONObject data = new JSONObject();
        data.put("desformCode", code);
        data.put("desformData", JSONObject.parseObject("{\"title\":\"three days\"}"));
        // The form exists, so this refusal comes after the form lookup, from the design walk.
        JSONObject added = call(post("/desform/data/add").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON).content(data.toJSONString()));
        assertThat(added.getString("message")).contains("encrypted classes are not part of this code base");
        // No row under this code shows the refused add wrote nothing.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM design_form_data WHERE desform_code = ?", Integer.class, code)).isZero();
        // An unknown code is refused with the code itself in the message.
        data.put("desformCode", "nosuchform");
        assertThat(call(post("/desform/data/add").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON).content(data.toJSONString()))
                .getString("message")).contains("nosuchform").contains("不存在");

        // list with a query: the records of the form, the id parameter picks one
        String first = seed(code, "three days");
        seed(code, "one day");
        // Without the X-Low-App-ID header the list is refused; the calls below send it.
        assertThat(call(get("/desform/data/list").header("X-Access-Token", token).param("desformCode", code)).getString("message"))
                .contains("encoded strings are not decoded");
        JSONArray all = call(get("/desform/data/list").header("X-Access-Token", token).header("X-Low-App-ID", "app1").param("desformCode", code))
                .getJSONObject("result").getJSONArray("records");
        assertThat(all).hasSize(2);
        // The id parameter narrows the list to the first seeded record.
        JSONArray one = call(get("/desform/data/list").header("X-Access-Token", token).header("X-Low-App-ID", "app1").param("desformCode", code).param("id", first))
                .getJSONObject("result").getJSONArray("records");
        assertThat(one).hasSize(1);
        assertThat(one.getJSONObject(0).getJSONObject("desformData").getString("title")).isEqualTo("three days");

        // edit: an unknown record is refused; a known one is merged and updated, then the search
        // index's design walk stops and the update is rolled back
        data.put("desformCode", code);
        // An id with no stored record is refused with the not-found message before any merge.
        data.put("id", "nosuchrecord");
        assertThat(call(put("/desform/data/edit").header("X-Access-Token", token).header("X-Low-App-ID", "app1").contentType(MediaType.APPLICATION_JSON).content(data.toJSONString()))
                .getString("message")).isEqualTo("未找到对应数据!");
        data.put("id", first);
        data.put("desformData", JSONObject.parseObject("{\"title\":\"four days\"}"));
        assertThat(call(put("/desform/data/edit").header("X-Access-Token", token).header("X-Low-App-ID", "app1").contentType(MediaType.APPLICATION_JSON).content(data.toJSONString()))
                .getString("message")).contains("encrypted classes are not part of this code base");

        // delete: the process signal's licence start refuses, the record stays
        assertThat(call(delete("/desform/data/" + code + "/delete").header("X-Access-Token", token).param("id", first)).getString("message"))
                .contains("processHandlerClient");
        // Flag and JSON are unchanged, so neither the refused edit nor the refused delete left a
        // trace on the row.
        assertThat(jdbc.queryForMap("SELECT del_flag, desform_data_json FROM design_form_data WHERE id = ?", first))
                .containsEntry("del_flag", 0).containsEntry("desform_data_json", "{\"title\":\"three days\"}");
    }

    @Test
    void listsInTheAskedOrder() throws Exception {
        String token = adminToken();
        String code = addForm(token);
        String older = seed(code, "older");
        // Dating one record a day back makes the order independent of how fast the seeds run; with
        // order=asc it must come first.
        jdbc.update("UPDATE design_form_data SET create_time = NOW() - INTERVAL 1 DAY WHERE id = ?", older);
        seed(code, "newer");
        JSONArray records = call(get("/desform/data/list").header("X-Access-Token", token).header("X-Low-App-ID", "app1")
                .param("desformCode", code).param("order", "asc")).getJSONObject("result").getJSONArray("records");
        assertThat(records.getJSONObject(0).getString("id")).isEqualTo(older);
        // an order on a form field, which the record table has no column for, is left out
        records = call(get("/desform/data/list").header("X-Access-Token", token).header("X-Low-App-ID", "app1")
                .param("desformCode", code).param("column", "title")).getJSONObject("result").getJSONArray("records");
        // Both records still come back, so the list answers in full despite the column it cannot
        // sort on.
        assertThat(records).hasSize(2);
    }

    @Test
    void filtersWithEitherWord() throws Exception {
        String token = adminToken();
        String code = addForm(token);
        seed(code, "王立");
        seed(code, "陈芳");
        seed(code, "李四");
        // A fourth record that matches both words sits in another form, so it must not appear in
        // this form's result.
        seed(addForm(token), "王芳");
        // like_with_or splits val at the comma and matches a title holding either word: 王立 has the
        // first, 陈芳 the second, 李四 neither.
        String rule = "[{\"type\":\"input\",\"field\":\"title\",\"rule\":\"like_with_or\",\"val\":\"王,芳\"}]";
        // The rule list is a JSON string under superQueryParams, and the whole object travels as
        // the single superQuery parameter.
        JSONObject page = call(get("/desform/data/list").header("X-Access-Token", token).header("X-Low-App-ID", "app1").param("desformCode", code)
                .param("superQuery", new JSONObject().fluentPut("superQueryParams", rule).toJSONString())).getJSONObject("result");
        // total agrees with the two returned records, not the four seeded under this form.
        assertThat(page.getInteger("total")).isEqualTo(2);
        assertThat(page.getJSONArray("records").toJSONString()).contains("王立", "陈芳").doesNotContain("李四", "王芳");
    }

    @Test
    void exportsTheSelectedRecordsOnly() throws Exception {
        String token = adminToken();
        String code = addForm(token);
        String one = seed(code, "one day");
        String two = seed(code, "two days");
        seed(code, "three days");
        seed(code, "four days");
        // The chosen ids are joined with commas; exportXls takes them as selections and
        // lowAppExport as selectedIds.
        String selection = one + "," + two;
        String picked = titles(get("/desform/data/exportXls/" + code).header("X-Access-Token", token).param("selections", selection));
        assertThat(picked).contains("one day", "two days").doesNotContain("three days", "four days");
        String lowApp = titles(get("/desform/data/lowAppExport/" + code).header("X-Access-Token", token).param("selectedIds", selection));
        assertThat(lowApp).contains("one day", "two days").doesNotContain("three days", "four days");
        // without a selection every record is exported
        assertThat(titles(get("/desform/data/exportXls/" + code).header("X-Access-Token", token))).contains("one day", "four days");
        // a form without a title field is exported too
        String untitled = addForm(token, "{}");
        // The empty config gives this form no title field.
        seed(untitled, "five days");
        assertThat(titles(get("/desform/data/lowAppExport/" + untitled).header("X-Access-Token", token))).contains("five days");
    }

    @Test
    void completesOnlyMissingDelFlags() throws Exception {
        String token = adminToken();
        String code = addForm(token);
        // Documents go straight into a MongoDB collection named after the form code; this first
        // one has no del_flag.
        mongoTemplate.insert(new JSONObject().fluentPut("_id", "old"), code);
        mongoTemplate.insert(new JSONObject().fluentPut("_id", "deleted").fluentPut("del_flag", 1), code);
        assertThat(call(get("/desform/data/completeData").header("X-Access-Token", token)).getBoolean("success")).isTrue();
        // The missing flag has been filled with 0.
        assertThat(mongoTemplate.findById("old", JSONObject.class, code).getInteger("del_flag")).isZero();
        // a deleted record stays deleted
        assertThat(mongoTemplate.findById("deleted", JSONObject.class, code).getInteger("del_flag")).isEqualTo(1);
    }

    @Test
    void exportsALinkRecordFieldWithoutOptions() throws Exception {
        String token = adminToken();
        // A link-record widget with no options object is added after the title input.
        String code = addForm(token, "{\"titleField\":\"title\"}",
                ",{\"type\":\"link-record\",\"key\":\"k_link\",\"model\":\"link\",\"name\":\"linked\"}");
        seed(code, "one day");
        // linked| shows the widget's name became a header cell even without options.
        assertThat(titles(get("/desform/data/exportXls/" + code).header("X-Access-Token", token))).contains("linked|", "one day");
    }

    @Test
    void exportsTheSubTableOfAFormWithoutTitleField() throws Exception {
        String token = adminToken();
        // A sub-table container whose one column holds an item input; the config names no title
        // field.
        String code = addForm(token, "{}", ",{\"type\":\"sub-table-design\",\"isContainer\":true,\"key\":\"k_items\",\"model\":\"items\",\"name\":\"items\","
                + "\"options\":{},\"columns\":[{\"list\":[{\"type\":\"input\",\"key\":\"k_item\",\"model\":\"item\",\"name\":\"item\",\"options\":{}}]}]}");
        String id = seed(code, "one day");
        // The record's JSON is rewritten so the items sub-table holds one row whose item is pen.
        jdbc.update("UPDATE design_form_data SET desform_data_json = ? WHERE id = ?", "{\"title\":\"one day\",\"items\":[{\"item\":\"pen\"}]}", id);
        // items is asked for as a sub-table, so the workbook must carry it as a sheet after the
        // main one.
        byte[] xlsx = mockMvc.perform(get("/desform/data/lowAppExport/" + code).header("X-Access-Token", token).param("subTables", "items"))
                .andReturn().getResponse().getContentAsByteArray();
        try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(xlsx))) {
            assertThat(workbook.getNumberOfSheets()).isEqualTo(2);
            // Row 0 of the sub-table sheet is its header, so the first value sits at row 1, cell
            // 0.
            assertThat(new DataFormatter().formatCellValue(workbook.getSheetAt(1).getRow(1).getCell(0))).isEqualTo("pen");
        }
    }

    @Test
    void downloadsStoredFilesButFetchesNoAddressOfThisNetwork() throws Exception {
        String token = adminToken();
        String dir = "t" + UUID.randomUUID().toString().substring(0, 8);
        // The file goes under the configured upload folder, in a random directory so runs do not
        // clash.
        Path stored = Path.of(baseConfig.getPath().getUpload(), dir, "leave.txt");
        Files.createDirectories(stored.getParent());
        Files.writeString(stored, "three days");
        AtomicInteger fetched = new AtomicInteger();
        // A local HTTP server on a free port (port 0) counts every request it receives.
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/note.txt", exchange -> {
            fetched.incrementAndGet();
            byte[] body = "a note".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        files.start();
        try {
            // a file of the upload folder is zipped
            assertThat(zipped(token, dir + "/leave.txt")).containsExactly("leave.txt");
            // an address on this machine is not fetched
            assertThat(zipped(token, "http://127.0.0.1:" + files.getAddress().getPort() + "/note.txt")).isEmpty();
            // A count of zero shows no request reached the server at all, not only that its answer
            // was left out of the zip.
            assertThat(fetched.get()).isZero();
        } finally {
            // stop(0) frees the port at once, whether or not the assertions passed.
            files.stop(0);
        }
    }

    /** The names of the entries of the zip that /desform/data/downloadByFiles answers. */
    private List<String> zipped(String token, String urls) throws Exception {
        // urls is passed as one parameter, and the answer is read as bytes whatever its status.
        byte[] zip = mockMvc.perform(get("/desform/data/downloadByFiles").header("X-Access-Token", token).param("urls", urls))
                .andReturn().getResponse().getContentAsByteArray();
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Reading stops when getNextEntry returns null, so an empty zip gives an empty list,
            // as the local-address case expects.
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        return names;
    }
}
