/*
 * Tests the report AI assistant's SQL and chart endpoints. ChatModelStandIn is given the model's
 * reply in advance and keeps the last request the server sent, so each test checks both what the
 * endpoint returns and what it asked the model. The SQL tests clear the table's row in
 * chat2bi_table_meta before and after, so each test begins and ends without it. The chart test
 * follows the async stream to its final result event.
 */
package org.jeecg.modules.jmreport.ai.assistant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.asyncDispatch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;

import org.jeecg.ServerTestBase;
import org.jeecg.stubs.ai.ChatModelStandIn;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MvcResult;

/**
 * The report's AI assistant (/jmreport/ai/assistant) through its service on Spring AI's ChatClient
 * and the configured OpenAI-compatible model (here the local stand-in): a table's DDL and the
 * requirement are sent to the model and its SQL comes back without the semicolon; a chart is
 * designed over a stream by the tool-calling model, typed by the data set it names.
 */
class JimuAiAssistantControllerTest extends ServerTestBase {

    /**
     * A table present in the test database. Its DDL includes the exec_interval column that the
     * prompt is checked for.
     */
    private static final String TABLE = "jimu_report_export_job";

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void generatesSqlFromATablesDdlThroughTheModel() throws Exception {
        // Removes any stored metadata row for the table under db source 'default', so the test
        // runs without one.
        jdbcTemplate.update("DELETE FROM chat2bi_table_meta WHERE db_source_id = 'default' AND table_name = ?", TABLE);
        try {
            // The reply wraps the JSON in a json code fence and ends the SQL with a semicolon. The
            // message at 471 shows both removed.
            ChatModelStandIn.reply("```json\n{\"sql\":\"SELECT job_name FROM " + TABLE + ";\"}\n```");
            String body = mockMvc.perform(post("/jmreport/ai/assistant/generateSql").header("X-Access-Token", adminToken())
                    .contentType(MediaType.APPLICATION_JSON)
                    .content("{\"dbSource\":\"\",\"tables\":[\"" + TABLE + "\"],\"requirements\":\"每个导出任务的名称\"}"))
                    .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
            JSONObject res = JSONObject.parseObject(body);
            assertTrue(res.getBooleanValue("success"), body);
            assertEquals("SELECT job_name FROM " + TABLE, res.getString("message"));

            // The first message is the system prompt. The second carries the requirement text and
            // the table's DDL, which is confirmed by its exec_interval column.
            JSONArray messages = ChatModelStandIn.lastRequest().getJSONArray("messages");
            assertEquals("system", messages.getJSONObject(0).getString("role"));
            String user = messages.getJSONObject(1).getString("content");
            assertTrue(user.contains("每个导出任务的名称") && user.contains("exec_interval"), user);
            assertEquals("stand-in-chat", ChatModelStandIn.lastRequest().getString("model"));
        } finally {
            jdbcTemplate.update("DELETE FROM chat2bi_table_meta WHERE db_source_id = 'default' AND table_name = ?", TABLE);
        }
    }

    @Test
    void keepsCurlyQuotesInsideTheSqlOfAValidJsonReply() throws Exception {
        // The SQL holds curly quotes inside a string literal, and the reply is bare JSON with no
        // fence. The message must equal this SQL unchanged.
        String sql = "SELECT job_name FROM " + TABLE + " WHERE job_name LIKE '%“月报”%'";
        try {
            ChatModelStandIn.reply("{\"sql\":\"" + sql + "\"}");
            // The body is decoded as UTF-8 so that the curly quotes compare equal.
            String body = mockMvc.perform(post("/jmreport/ai/assistant/generateSql").header("X-Access-Token", adminToken())
                    .contentType(MediaType.APPLICATION_JSON)
                    .content("{\"dbSource\":\"\",\"tables\":[\"" + TABLE + "\"],\"requirements\":\"名称含“月报”的导出任务\"}"))
                    .andExpect(status().isOk()).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
            assertEquals(sql, JSONObject.parseObject(body).getString("message"), body);
        } finally {
            jdbcTemplate.update("DELETE FROM chat2bi_table_meta WHERE db_source_id = 'default' AND table_name = ?", TABLE);
        }
    }

    @Test
    void streamsAChartDesignedByTheToolCallingModel() throws Exception {
        // The model's reply names the chart type and the data set code "sales", which matches the
        // code in the request's datasetStructure.
        ChatModelStandIn.reply("{\"chart\":{\"chartType\":\"bar.simple\",\"dbCode\":\"sales\"}}");
        // The endpoint starts async processing. getAsyncResult waits up to 30 seconds, and
        // asyncDispatch then yields the streamed body.
        MvcResult started = mockMvc.perform(post("/jmreport/ai/assistant/generateChart/stream").header("X-Access-Token", adminToken())
                .contentType(MediaType.APPLICATION_JSON)
                .content("{\"requirements\":\"各地区销售额柱状图\",\"datasetStructure\":[{\"code\":\"sales\",\"type\":\"3\",\"dbId\":\"d1\"}]}"))
                .andExpect(request().asyncStarted()).andReturn();
        started.getAsyncResult(30_000);
        String events = mockMvc.perform(asyncDispatch(started)).andReturn().getResponse().getContentAsString();
        JSONObject result = null;
        // The stream is read line by line. The last "data:" line whose type is "result" wins, and
        // substring(5) drops the "data:" prefix.
        for (String line : events.split("\n")) {
            if (line.startsWith("data:") && line.contains("\"type\":\"result\"")) {
                result = JSONObject.parseObject(line.substring(5));
            }
        }
        assertTrue(result != null, events);
        // dataType "json" and dataId "d1" come from the data set the model named. Its entry in the
        // request has code sales, type "3" and dbId d1.
        JSONObject extData = result.getJSONObject("chart").getJSONObject("extData");
        assertEquals("bar.simple", extData.getString("chartType"));
        assertEquals("json", extData.getString("dataType"));
        assertEquals("d1", extData.getString("dataId"));
        // the model was offered the report's skill and script tools
        assertTrue(ChatModelStandIn.lastRequest().getJSONArray("tools").size() > 0);
    }
}
