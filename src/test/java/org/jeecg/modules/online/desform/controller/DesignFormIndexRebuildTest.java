/*
 * Adds a form with a title input and a file upload widget, writes one record for it with JDBC, and
 * calls the rebuild twice with the form's id as the selection. The first call runs with nothing
 * listening on port 9200 and must still report success. The second runs while an in-process HTTP
 * server there records the method, path and body of every request. The test then takes the first
 * PUT under the form code's path and checks its path and document body.
 */
package org.jeecg.modules.online.desform.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.RequestBuilder;

/**
 * Rebuilding a form's search index (/desform/redoAllIndex, DesignFormEsSync's value conversion and
 * JeecgElasticsearchTemplate at the configured address on this machine): with no search server the
 * rebuild still answers; with one listening, each record of the selected form is sent as a document
 * under its id, its upload values left out.
 */
class DesignFormIndexRebuildTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbc;

    private JSONObject call(RequestBuilder request) throws Exception {
        return JSONObject.parseObject(mockMvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    @Test
    void sendsTheFormsRecordsToTheIndex() throws Exception {
        String token = adminToken();
        String code = "es" + UUID.randomUUID().toString().substring(0, 8);
        JSONObject form = new JSONObject();
        form.put("desformCode", code);
        form.put("desformName", "index");
        form.put("desformDesignJson", "{\"list\":[{\"type\":\"input\",\"key\":\"k_title\",\"model\":\"title\",\"name\":\"title\",\"options\":{}},"
                + "{\"type\":\"file-upload\",\"key\":\"k_file\",\"model\":\"file\",\"name\":\"file\",\"options\":{}}],\"config\":{}}");
        call(post("/desform/add").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON).content(form.toJSONString()));
        // The rebuild selects forms by their design_form id, not by code, so the id is read back
        // from the table.
        String formId = jdbc.queryForObject("SELECT id FROM design_form WHERE desform_code = ?", String.class, code);
        String dataId = UUID.randomUUID().toString().replace("-", "");
        // Unlike the seeds of the other tests, this row also sets desform_id, tying it to the
        // form's id.
        jdbc.update("INSERT INTO design_form_data (id, desform_id, desform_code, desform_name, desform_data_json, del_flag, create_by, create_time)"
                + " VALUES (?, ?, ?, 'index', '{\"title\":\"three days\",\"file\":\"a.pdf\"}', 0, 'admin', NOW())", dataId, formId, code);
        // selections holds the form id as a string and is the body of both rebuild calls.
        String selection = "{\"selections\":\"" + formId + "\"}";

        // no search server: the failed calls are logged, the rebuild answers
        assertThat(call(put("/desform/redoAllIndex").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON).content(selection))
                .getBoolean("success")).isTrue();

        List<String[]> received = new CopyOnWriteArrayList<>();
        // Port 9200 is bound directly, so the test fails if another process already holds it.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 9200), 0);
        server.createContext("/", exchange -> {
            received.add(new String[] {exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
            // Every request gets 200 with no body (length -1), which is enough for the rebuild to
            // go on.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            assertThat(call(put("/desform/redoAllIndex").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON).content(selection))
                    .getBoolean("success")).isTrue();
        } finally {
            server.stop(0);
        }
        // Other requests may arrive as well; only the first PUT under the form code's path is
        // taken as the record's document.
        String[] document = received.stream().filter(r -> r[0].startsWith("PUT /" + code)).findFirst().orElseThrow();
        // The path is code/design_form/dataId: the index named by the form code, then design_form,
        // then the record's id as the document id.
        assertThat(document[0]).isEqualTo("PUT /" + code + "/design_form/" + dataId);
        // The upload field's value a.pdf is dropped from the document while title is kept.
        assertThat((Map<String, Object>) JSONObject.parseObject(document[1])).containsEntry("title", "three days").doesNotContainKey("file");
    }
}
