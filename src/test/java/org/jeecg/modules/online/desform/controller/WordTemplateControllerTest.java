/*
 * Covers a form's Word print templates through MockMvc as an admin. The first test walks a
 * template's lifecycle on one form: refused adds, an add by form code, list, edit, three read
 * endpoints, a render refused for a missing record, and delete, all keyed by the id the list
 * returned. The second test writes a real .docx with a {{title}} placeholder into the upload
 * folder and sets the upload type to minio for its duration. It checks that rendering fills that
 * template from a stored record, and that a template addressed at a local HTTP server is refused
 * without the server receiving any request.
 */
package org.jeecg.modules.online.desform.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.jeecg.ServerTestBase;
import org.jeecg.config.JeecgBaseConfig;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.mapper.DesignFormMapper;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

/** A form's Word templates: added to a form (refused without one), listed, edit, read through the API, render refused without data, delete. */
class WordTemplateControllerTest extends ServerTestBase {

    @Autowired
    DesignFormMapper designFormMapper;
    /**
     * Supplies the upload folder and the upload type; the second test changes the type on this
     * singleton bean, so it restores the old value in a finally block.
     */
    @Autowired
    JeecgBaseConfig baseConfig;
    @Autowired
    JdbcTemplate jdbc;

    @Test
    void keepsTheFormsWordTemplates() throws Exception {
        String token = adminToken();
        String code = "w" + UUID.randomUUID().toString().substring(0, 8);
        DesignForm form = new DesignForm();
        form.setDesformCode(code);
        form.setDesformName("套打表单");
        form.setDesformDesignJson("{\"list\":[]}");
        designFormMapper.insert(form);
        // The mapper insert fills the generated id back into the entity; that id is compared
        // against the template row and used for clean-up at the end.
        String formId = form.getId();

        // A body with no desformCode is refused with the message asking for a form to be chosen.
        mockMvc.perform(post("/desform/wordtemplate/add").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content("{\"templateUrl\":\"t/none.docx\"}")).andExpect(jsonPath("$.success").value(false))
                .andExpect(jsonPath("$.message").value("请选择表单"));
        // A code that names no form gets a different message, so the two refusals can be told
        // apart.
        mockMvc.perform(post("/desform/wordtemplate/add").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content("{\"desformCode\":\"missing-form\",\"templateUrl\":\"t/none.docx\"}")).andExpect(jsonPath("$.message").value("表单不存在"));
        // added by the form's code, the template is tied to the form's id too
        mockMvc.perform(post("/desform/wordtemplate/add").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content("{\"desformCode\":\"" + code + "\",\"templateUrl\":\"t/first.docx\"}")).andExpect(jsonPath("$.success").value(true));
        JSONArray rows = rows(token, code);
        assertThat(rows).hasSize(1);
        JSONObject row = rows.getJSONObject(0);
        // desformId matches the id the insert produced, though the add body carried only the code.
        assertThat(row.getString("desformId")).isEqualTo(formId);
        String id = row.getString("id");

        // an edit changes the address, not the form the template belongs to
        mockMvc.perform(put("/desform/wordtemplate/edit").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content("{\"id\":\"" + id + "\",\"desformCode\":\"other\",\"templateUrl\":\"t/second.docx\"}")).andExpect(jsonPath("$.success").value(true));
        // Querying by the original code still finds the template, now with the new address, so the
        // "other" code sent in the edit body was not applied.
        mockMvc.perform(get("/desform/wordtemplate/queryByCode").header("X-Access-Token", token).param("desformCode", code))
                .andExpect(jsonPath("$.result.templateUrl").value("t/second.docx"));
        // The lookup by form id returns a list whose first item is this template.
        mockMvc.perform(get("/desform/wordtemplate/queryTempWordByDesformIdOrCode").header("X-Access-Token", token).param("desformId", formId))
                .andExpect(jsonPath("$.result[0].id").value(id));
        // This endpoint answers with the bare template, not a result wrapper, so its fields sit at
        // the JSON root.
        mockMvc.perform(get("/desform/api/getTempFileByFileId").header("X-Access-Token", token).param("fileId", id))
                .andExpect(jsonPath("$.templateUrl").value("t/second.docx")).andExpect(jsonPath("$.desformCode").value(code));
        // desformDataId "missing" names no record, and the render fails with the message that the
        // form data does not exist.
        mockMvc.perform(get("/desform/wordtemplate/genWordTemplateUrl").header("X-Access-Token", token)
                .param("desformCode", code).param("desformDataId", "missing").param("id", id))
                .andExpect(jsonPath("$.success").value(false)).andExpect(jsonPath("$.message").value("表单数据不存在!"));

        mockMvc.perform(delete("/desform/wordtemplate/delete").header("X-Access-Token", token).param("id", id))
                .andExpect(jsonPath("$.success").value(true));
        assertThat(rows(token, code)).isEmpty();
        // Removes the form this test inserted, leaving no form behind.
        designFormMapper.deleteById(formId);
    }

    private JSONArray rows(String token, String code) throws Exception {
        String body = mockMvc.perform(get("/desform/wordtemplate/list").header("X-Access-Token", token).param("desformCode", code))
                .andExpect(jsonPath("$.success").value(true)).andReturn().getResponse().getContentAsString();
        return JSONObject.parseObject(body).getJSONObject("result").getJSONArray("records");
    }

    @Test
    void fillsAStoredTemplateButFetchesNoAddressOfThisNetwork() throws Exception {
        String token = adminToken();
        String code = "w" + UUID.randomUUID().toString().substring(0, 8);
        DesignForm form = new DesignForm();
        form.setDesformCode(code);
        form.setDesformName("套打表单");
        // One input widget with model "title", also named as the titleField, so the record's title
        // is the value the {{title}} placeholder can draw on.
        form.setDesformDesignJson("{\"list\":[{\"type\":\"input\",\"key\":\"k_title\",\"model\":\"title\",\"name\":\"title\",\"options\":{}}],\"config\":{\"titleField\":\"title\"}}");
        designFormMapper.insert(form);
        String dataId = UUID.randomUUID().toString().replace("-", "");
        // The record's JSON sets title to "three days", the text looked for in the rendered
        // document.
        jdbc.update("INSERT INTO design_form_data (id, desform_code, desform_name, desform_data_json, del_flag, create_by, create_time)"
                + " VALUES (?, ?, '套打表单', '{\"title\":\"three days\"}', 0, 'admin', NOW())", dataId, code);
        // a template uploaded to the upload folder
        String stored = code + "/leave.docx";
        Path file = Path.of(baseConfig.getPath().getUpload(), stored);
        Files.createDirectories(file.getParent());
        // Both resources are closed before the block ends, so the file is complete on disk before
        // the render or the HTTP handler reads it.
        try (XWPFDocument doc = new XWPFDocument(); FileOutputStream out = new FileOutputStream(file.toFile())) {
            doc.createParagraph().createRun().setText("{{title}}");
            doc.write(out);
        }
        AtomicInteger fetched = new AtomicInteger();
        // Port 0 lets the operating system pick a free port, read back later through getAddress();
        // a backlog of 0 takes the system default.
        HttpServer templates = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler counts every request and serves the real template, so a fetch would succeed
        // if one were made; only the counter shows that none was.
        templates.createContext("/leave.docx", exchange -> {
            fetched.incrementAndGet();
            byte[] body = Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        templates.start();
        // The current upload type is kept so the finally block can put it back.
        String uploadType = baseConfig.getUploadType();
        baseConfig.setUploadType("minio");
        try {
            // the stored template is filled with the record and kept in the object storage
            String body = mockMvc.perform(get("/desform/wordtemplate/genWordTemplateUrl").header("X-Access-Token", token)
                    .param("desformCode", code).param("desformDataId", dataId).param("id", template(token, code, stored))).andReturn().getResponse().getContentAsString();
            // The response message carries the path of the filled document, relative to the upload
            // folder.
            String made = JSONObject.parseObject(body).getString("message");
            // The name starts with "minio/" and the template's base name followed by an
            // underscore.
            assertThat(made).startsWith("minio/leave_");
            try (XWPFDocument doc = new XWPFDocument(new FileInputStream(Path.of(baseConfig.getPath().getUpload(), made).toFile()));
                 XWPFWordExtractor text = new XWPFWordExtractor(doc)) {
                // The placeholder was replaced by the record's title.
                assertThat(text.getText()).contains("three days");
            }
            // a template at an address on this machine is not fetched
            mockMvc.perform(get("/desform/wordtemplate/genWordTemplateUrl").header("X-Access-Token", token)
                    .param("desformCode", code).param("desformDataId", dataId)
                    .param("id", template(token, code, "http://127.0.0.1:" + templates.getAddress().getPort() + "/leave.docx")))
                    .andExpect(jsonPath("$.success").value(false));
            // Zero requests reached the local server, so the template was refused before any
            // fetch.
            assertThat(fetched.get()).isZero();
        } finally {
            baseConfig.setUploadType(uploadType);
            // stop(0) closes the server without waiting for open exchanges.
            templates.stop(0);
        }
    }

    /** Adds a template at the address to the form; its id. */
    private String template(String token, String code, String url) throws Exception {
        mockMvc.perform(post("/desform/wordtemplate/add").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content("{\"desformCode\":\"" + code + "\",\"templateUrl\":\"" + url + "\"}")).andExpect(jsonPath("$.success").value(true));
        // queryForObject throws unless exactly one row matches, and each address is added only
        // once per form in these tests.
        return jdbc.queryForObject("SELECT id FROM design_form_word_template WHERE desform_code = ? AND template_url = ?", String.class, code, url);
    }
}
