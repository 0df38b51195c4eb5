/*
 * Builds flows as design JSON, a start node chained to the given nodes, and saves them through the
 * flow service. It then follows three paths. A timed trigger runs a flow that draws images with a
 * model served by the tests' own server, writes them into a knowledge base and ends with an answer
 * that is read back from sys_log. Direct runs and triggers fail with a message for a missing flow,
 * a missing prompt, an unknown node type, a branching start, a disabled trigger or a bad cron. A
 * flow is exported to Base64 text and imported again under a signed-in admin and a tenant.
 */
package org.jeecg.modules.airag.flow.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import com.alibaba.fastjson.JSONObject;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.util.ThreadContext;
import org.jeecg.ServerTestBase;
import org.jeecg.common.api.dto.AiragFlowDTO;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.exception.JeecgBootBizTipException;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.config.JeecgBaseConfig;
import org.jeecg.config.shiro.JwtToken;
import org.jeecg.modules.airag.flow.entity.AiragFlow;
import org.jeecg.modules.airag.flow.service.IAiragFlowExportService;
import org.jeecg.modules.airag.flow.service.IAiragFlowService;
import org.jeecg.modules.airag.flow.service.IAiragFlowTaskService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;

/** Flows stored in airag_flow, run by their timed trigger, and carried out and in as files. */
class FlowRunTest extends ServerTestBase {

    @Autowired
    private IAiragFlowService flowService;

    @Autowired
    private IAiragFlowTaskService flowTaskService;

    @Autowired
    private IAiragFlowExportService flowExportService;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Supplies the upload directory that the drawn images are saved under.
     */
    @Autowired
    private JeecgBaseConfig jeecgBaseConfig;

    /** A model of airag_model that is the local image model stand-in; returns its id. */
    private String addStandInModel(String credential) {
        // Adds an IMAGE model whose base URL is this test server's port. The credential is stored
        // exactly as given: JSON with an apiKey in the first test, plain text in the others.
        String id = oConvertUtils.id();
        jdbcTemplate.update("INSERT INTO airag_model (id, name, model_name, model_type, base_url, credential) VALUES (?,?,?,?,?,?)",
                id, "画图", "stand-in-image", "IMAGE", "http://localhost:" + port + "/stand-in/llm/v1", credential);
        return id;
    }

    /** A flow start -> the given nodes (in order); each node is {id, type, properties}. */
    private AiragFlow addFlow(String triggerCron, JSONObject... nodes) {
        // Each edge links a node to the one before it, so nodes a and b give start→a→b.
        // triggerCron may be null for flows that are only run directly.
        StringBuilder design = new StringBuilder("{\"nodes\":[{\"id\":\"start\",\"type\":\"start\",\"properties\":{}}");
        StringBuilder edges = new StringBuilder();
        String previous = "start";
        for (JSONObject node : nodes) {
            design.append(',').append(node.toJSONString());
            // The first edge is written without a leading comma, and every later edge gets one.
            edges.append(edges.length() == 0 ? "" : ",").append("{\"sourceNodeId\":\"").append(previous)
                    .append("\",\"targetNodeId\":\"").append(node.getString("id")).append("\"}");
            previous = node.getString("id");
        }
        AiragFlow flow = new AiragFlow();
        // For nodes g and k this yields {"nodes":[start,g,k],"edges":[start→g,g→k]}.
        flow.setDesign(design + "],\"edges\":[" + edges + "]}");
        flow.setTriggerCron(triggerCron);
        flowService.save(flow);
        return flow;
    }

    /**
     * The properties text is parsed so it is embedded as a JSON object rather than as a quoted
     * string.
     */
    private static JSONObject node(String id, String type, String properties) {
        JSONObject node = new JSONObject();
        node.put("id", id);
        node.put("type", type);
        node.put("properties", JSONObject.parseObject(properties));
        return node;
    }

    @Test
    void aTimedFlowDrawsWithTheModelWritesToTheKnowledgeBaseAndAnswers() throws Exception {
        String modelId = addStandInModel("{\"apiKey\":\"k\"}");
        // A cron of six stars fires every second. The trigger's inputParams give start a topic of
        // "sunrise", which the prompt "a {{topic}}" fills in. Node g asks for two 320×200 images,
        // node k writes g's data into knowledge base kb1, and node e answers with both values.
        AiragFlow flow = addFlow("{\"cronExp\":\"* * * * * *\",\"enabled\":true,\"inputParams\":{\"topic\":\"sunrise\"}}",
                node("g", "imageGen", "{\"text\":\"draw\",\"inputParams\":[{\"name\":\"topic\",\"nodeId\":\"start\",\"field\":\"topic\"}],"
                        + "\"options\":{\"modelId\":\"" + modelId + "\",\"prompt\":\"a {{topic}}\",\"width\":320,\"height\":200,\"imageCount\":2}}"),
                node("k", "knowledgeWrite", "{\"text\":\"keep\",\"inputParams\":[{\"name\":\"img\",\"nodeId\":\"g\",\"field\":\"data\"}],"
                        + "\"options\":{\"knowIds\":[\"kb1\"],\"content\":\"images: {{img}}\",\"waitForVectorize\":true,\"vectorizeFailStrategy\":\"error\"}}"),
                node("e", "end", "{\"outputParams\":[{\"name\":\"img\",\"nodeId\":\"g\",\"field\":\"data\"},{\"name\":\"doc\",\"nodeId\":\"k\",\"field\":\"documentId\"}],"
                        + "\"options\":{\"outputType\":\"text\",\"outputContent\":\"the flow's \\\"answer\\\": {{img}} | {{doc}}\"}}"));

        // released: the start's scheduling takes it up
        flow.setStatus("release");
        // The status is saved before initCronTasksFromDB so that the released flow is among the
        // tasks it schedules.
        flowService.updateById(flow);
        flowTaskService.initCronTasksFromDB();
        String log = null;
        try {
            // Polls up to 40 times at 250 ms, about 10 seconds, for a sys_log row that mentions
            // the flow id.
            for (int i = 0; i < 40 && log == null; i++) {
                Thread.sleep(250);
                List<String> logs = jdbcTemplate.queryForList("SELECT log_content FROM sys_log WHERE log_content LIKE ?", String.class, "%" + flow.getId() + "%");
                log = logs.isEmpty() ? null : logs.get(0);
            }
        } finally {
            // The every-second task is cancelled and the flow removed even if polling fails, so
            // the flow does not keep running into later tests.
            flowTaskService.cancelCronTask(flow.getId());
            flowService.removeById(flow.getId());
        }

        assertTrue(log != null && log.contains("结果: 成功"), String.valueOf(log));
        // The text after the four-character output marker is a JSON string, and parsing it undoes
        // the escaped quotes around "answer".
        String answer = JSONObject.parseObject(log.substring(log.indexOf("输出: ") + 4), String.class);
        // After the fixed prefix, the answer is "images | documentId". The pipe is escaped because
        // split takes a regular expression.
        String[] parts = answer.substring("the flow's \"answer\": ".length()).split(" \\| ");
        // g's data is a comma-separated list of file names relative to the upload path, one per
        // image.
        String[] images = parts[0].split(",");
        assertEquals(2, images.length);
        for (String image : images) {
            BufferedImage png = ImageIO.read(new File(jeecgBaseConfig.getPath().getUpload(), image));
            assertEquals(320, png.getWidth());
            assertEquals(200, png.getHeight());
        }
        // The written document belongs to kb1, holds the content template filled with the same
        // image list, and is complete because the node waited for vectorizing.
        Map<String, Object> doc = jdbcTemplate.queryForMap("SELECT knowledge_id, content, status FROM airag_knowledge_doc WHERE id = ?", parts[1]);
        assertEquals("kb1", doc.get("knowledge_id"));
        assertEquals("images: " + parts[0], doc.get("content"));
        assertEquals("complete", doc.get("status"));
    }

    @Test
    void aFlowThatCannotRunSaysWhy() {
        String modelId = addStandInModel("k");
        // A flow id with no row gives the not-found message instead of an exception.
        assertEquals("AI流程未找到", flowService.runFlow(AiragFlowDTO.builder().flowId("none").build()).getMessage());

        // An imageGen node with a model but no prompt fails the run with the empty-prompt message.
        AiragFlow noPrompt = addFlow(null, node("g", "imageGen", "{\"text\":\"draw\",\"options\":{\"modelId\":\"" + modelId + "\"}}"));
        Result<?> result = flowService.runFlow(AiragFlowDTO.builder().flowId(noPrompt.getId()).build());
        assertFalse(result.isSuccess());
        assertEquals("提示词不能为空", result.getMessage());

        // An unknown node type fails the run with a message that names the type.
        AiragFlow unknown = addFlow(null, node("x", "noSuchNode", "{}"));
        assertEquals("不支持的节点类型: noSuchNode", flowService.runFlow(AiragFlowDTO.builder().flowId(unknown.getId()).build()).getMessage());

        AiragFlow branching = addFlow(null, node("a", "end", "{\"outputParams\":[]}"));
        // The edited design gives start an edge to b besides its edge to a, and the run refuses a
        // node with more than one outgoing line.
        branching.setDesign(branching.getDesign().replace("]}", ",{\"sourceNodeId\":\"start\",\"targetNodeId\":\"b\"}]}"));
        flowService.updateById(branching);
        assertEquals("节点 start 有多条出线，流程不支持分支", flowService.runFlow(AiragFlowDTO.builder().flowId(branching.getId()).build()).getMessage());

        // a trigger that is switched off or whose cron is not one schedules nothing
        assertFalse(flowTaskService.addCronTask(addFlow("{\"cronExp\":\"* * * * * *\",\"enabled\":false}")));
        AiragFlow badCron = addFlow("{\"cronExp\":\"every minute\",\"enabled\":true}");
        // An expression that is not a valid cron throws a business exception naming it, rather
        // than returning false.
        assertEquals("every minute 不是一个有效的cron表达式",
                assertThrows(JeecgBootBizTipException.class, () -> flowTaskService.addCronTask(badCron)).getMessage());
    }

    @Test
    void aFlowIsExportedWithItsModelAndImportedOnceUnderTheImporter() throws Exception {
        // A recognisable credential lets the assertions show that it is left out of the export and
        // the import.
        String modelId = addStandInModel("secret-key");
        String mcpId = oConvertUtils.id();
        // An MCP row that the llm node's plugins point to, so the export has a tool to carry along
        // with the model.
        jdbcTemplate.update("INSERT INTO airag_mcp (id, name, endpoint) VALUES (?,?,?)", mcpId, "tool", "http://localhost/mcp");
        AiragFlow flow = addFlow(null, node("l", "llm", "{\"options\":{\"model\":{\"modeId\":\"" + modelId + "\"},\"plugins\":[{\"pluginId\":\"" + mcpId + "\"}]}}"));

        // The export is Base64 text of a JSON object whose flowCorrelation carries the related
        // models.
        String exported = flowExportService.exportFlow(flow.getId(), 0);
        JSONObject carried = JSONObject.parseObject(new String(Base64.getDecoder().decode(exported), "UTF-8"));
        // The exported model entry has an empty credential, so the key never leaves the database.
        assertEquals("", carried.getJSONObject("flowCorrelation").getJSONArray("modeData").getJSONObject(0).getString("credential"));
        MockMultipartFile file = new MockMultipartFile("file", "flow.jeecgai", "text/plain", exported.getBytes());

        // The import needs a logged-in subject. The logout and unbindSubject in finally keep the
        // admin from staying bound to this thread for later tests.
        SecurityUtils.getSubject().login(new JwtToken(adminToken()));
        try {
            // Importing while the flow still exists is refused with the already-exists message.
            assertEquals("插入失败，该流程已存在！",
                    assertThrows(JeecgBootBizTipException.class, () -> flowExportService.importFlow(file, "7")).getMessage());
            // The same content under a .json file name is refused with the upload-a-jeecgai-file
            // message.
            assertEquals("请上传jeecgai文件", assertThrows(JeecgBootBizTipException.class,
                    () -> flowExportService.importFlow(new MockMultipartFile("file", "flow.json", "text/plain", exported.getBytes()), "7")).getMessage());

            // With the flow and its model deleted, the import recreates both under tenant 7.
            jdbcTemplate.update("DELETE FROM airag_flow WHERE id = ?", flow.getId());
            jdbcTemplate.update("DELETE FROM airag_model WHERE id = ?", modelId);
            flowExportService.importFlow(file, "7");
        } finally {
            SecurityUtils.getSubject().logout();
            ThreadContext.unbindSubject();
        }

        // The flow comes back under its old id with the same design. Its tenant comes from the
        // import argument and its creator from the signed-in admin.
        AiragFlow imported = flowService.getById(flow.getId());
        assertEquals(flow.getDesign(), imported.getDesign());
        assertEquals("7", imported.getTenantId());
        assertEquals(ADMIN, imported.getCreateBy());
        Map<String, Object> model = jdbcTemplate.queryForMap("SELECT credential, create_by, tenant_id FROM airag_model WHERE id = ?", modelId);
        // The model is recreated with the empty credential that was exported, and is owned by the
        // importer.
        assertEquals("", model.get("credential"));
        assertEquals(ADMIN, model.get("create_by"));
        // The MCP row was never deleted, and after the import there is still exactly one, not a
        // duplicate.
        assertEquals(1, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM airag_mcp WHERE id = ?", Integer.class, mcpId));
    }
}
