package org.jeecg.modules.airag.flow.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.yomahub.liteflow.builder.el.LiteFlowChainELBuilder;
import com.yomahub.liteflow.core.FlowExecutor;
import com.yomahub.liteflow.flow.LiteflowResponse;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import com.alibaba.fastjson.JSONObject;
import org.jeecg.ServerTestBase;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.config.AiRagConfigBean;
import org.jeecg.config.JeecgBaseConfig;
import org.jeecg.common.system.vo.SysUserCacheInfo;
import org.jeecg.modules.airag.flow.context.JeecgFlowContext;
import org.jeecg.modules.airag.flow.exception.FlowNodeException;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.util.FileCopyUtils;

/** Flows of the flow's nodes, run by the program's LiteFlow executor. */
class FlowComponentsTest extends ServerTestBase {

    @Autowired
    private FlowExecutor flowExecutor;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private AiRagConfigBean aiRagConfigBean;

    @Autowired
    private JeecgBaseConfig jeecgBaseConfig;

    @Value("${spring.datasource.dynamic.datasource.master.url}")
    private String dbUrl;

    @Value("${spring.datasource.dynamic.datasource.master.username}")
    private String dbUser;

    @Value("${spring.datasource.dynamic.datasource.master.password}")
    private String dbPassword;

    private LiteflowResponse run(String chainId, String el, JeecgFlowContext context) {
        LiteFlowChainELBuilder.createChain().setChainId(chainId).setEL(el).build();
        return flowExecutor.execute2Resp(chainId, null, context);
    }

    @Test
    void userInfoThenMergeThenTextOutput() {
        JeecgFlowContext context = new JeecgFlowContext();
        SysUserCacheInfo user = new SysUserCacheInfo();
        user.setSysUserCode(ADMIN);
        context.setCacheUser(user);
        String el = "u = '{\"nodeId\":\"n1\",\"nodeType\":\"sysGetUserinfo\",\"options\":{\"fields\":[\"username\",\"realname\",\"phone\"]}}';"
                + "m = '{\"nodeId\":\"n2\",\"nodeType\":\"varMerge\",\"options\":{\"varGroups\":[{\"name\":\"contact\",\"type\":\"string\","
                + "\"vars\":[{\"nodeId\":\"n1\",\"field\":\"phone\"},{\"nodeId\":\"n1\",\"field\":\"realname\"}]}]}}';"
                + "e = '{\"nodeId\":\"n3\",\"nodeType\":\"end\",\"outputParams\":[{\"name\":\"who\",\"nodeId\":\"n1\",\"field\":\"username\"},"
                + "{\"name\":\"contact\",\"nodeId\":\"n2\",\"field\":\"contact\"}],\"options\":{\"outputType\":\"text\",\"outputContent\":\"{{who}} / {{contact}} / {{none}}\"}}';"
                + "THEN(sysGetUserinfo.data(u), varMerge.data(m), end.data(e));";

        LiteflowResponse resp = run("flowTestUserMergeEnd", el, context);

        assertTrue(resp.isSuccess(), String.valueOf(resp.getCause()));
        // the admin has no phone (stored as ""), so the merge falls back to the real name
        assertEquals("", context.getContextData("n1", "phone"));
        assertEquals("admin / 管理员 / ", context.getResult());
    }

    @Test
    void aNodeWithoutItsSettingsStopsTheFlow() {
        JeecgFlowContext context = new JeecgFlowContext();
        String el = "u = '{\"nodeId\":\"n1\",\"nodeType\":\"sysGetUserinfo\",\"text\":\"user\",\"options\":{\"fields\":[]}}';"
                + "e = '{\"nodeId\":\"n3\",\"nodeType\":\"end\",\"outputParams\":[]}';"
                + "THEN(sysGetUserinfo.data(u), end.data(e));";

        LiteflowResponse resp = run("flowTestNoFields", el, context);

        assertFalse(resp.isSuccess());
        assertInstanceOf(FlowNodeException.class, resp.getCause());
        assertEquals("n1", ((FlowNodeException) resp.getCause()).getNodeId());
        assertEquals(null, context.getResult());
    }

    /** A run of a flow asked for over HTTP by the admin, in the given AI app. */
    private JeecgFlowContext requestContext(String appId) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("X-Access-Token", adminToken());
        JeecgFlowContext context = new JeecgFlowContext();
        context.setHttpRequest(request);
        context.setAppId(appId);
        return context;
    }

    @Test
    void chatVariablesAreKeptPerAppAndUserAndNeedAnApp() {
        String appId = oConvertUtils.randomGen(10);
        JeecgFlowContext context = requestContext(appId);
        context.setContextData("n0", "city", "杭州");
        String el = "s = '{\"nodeId\":\"n1\",\"nodeType\":\"chatVarSet\",\"options\":{\"variables\":[{\"name\":\"city\",\"nodeId\":\"n0\",\"field\":\"city\"},"
                + "{\"name\":\"mood\",\"customValue\":\"calm\"},{\"customValue\":\"no name\"}]}}';"
                + "g = '{\"nodeId\":\"n2\",\"nodeType\":\"chatVarGet\",\"options\":{\"variables\":[{\"name\":\"city\"},{\"name\":\"mood\"},{\"name\":\"never\"}]}}';"
                + "THEN(chatVarSet.data(s), chatVarGet.data(g));";

        assertTrue(run("flowTestChatVars", el, context).isSuccess());
        assertEquals("杭州", context.getContextData("n2", "city"));
        assertEquals("calm", context.getContextData("n2", "mood"));
        assertEquals("", context.getContextData("n2", "never"));
        JeecgFlowContext otherApp = requestContext(appId + "x");
        run("flowTestChatVarsOtherApp", "g = '{\"nodeId\":\"n2\",\"nodeType\":\"chatVarGet\",\"options\":{\"variables\":[{\"name\":\"city\"}]}}';"
                + "THEN(chatVarGet.data(g));", otherApp);
        assertEquals("", otherApp.getContextData("n2", "city"));

        JeecgFlowContext outside = requestContext(null);
        LiteflowResponse resp = run("flowTestChatVarsNoApp", el, outside);
        assertFalse(resp.isSuccess());
        assertEquals("变量赋值需要关联AI应用，请在AI应用中使用该流程", resp.getCause().getMessage());
    }

    @Test
    void knowledgeAndMemoryNodesWriteDocuments() {
        JeecgFlowContext context = new JeecgFlowContext();
        context.setMemoryId("mem-" + oConvertUtils.randomGen(6));
        context.setContextData("n0", "topic", "潮汐 $1");
        String el = "k = '{\"nodeId\":\"n1\",\"nodeType\":\"knowledgeWrite\",\"text\":\"记\",\"inputParams\":[{\"name\":\"topic\",\"nodeId\":\"n0\",\"field\":\"topic\"}],"
                + "\"options\":{\"knowIds\":[\"kb-text\"],\"content\":\"记: {{topic}}{{none}}\",\"segmentStrategy\":\"custom\",\"separator\":\"\\\\\\\\n\",\"textRules\":[\"trim\"]}}';"
                + "m = '{\"nodeId\":\"n2\",\"nodeType\":\"chatMemorySet\",\"text\":\"忆\",\"inputParams\":[{\"name\":\"t\",\"nodeId\":\"n0\",\"field\":\"topic\"}],"
                + "\"options\":{\"title\":\"关于 {{t}}\",\"content\":\"{{t}}\"}}';"
                + "THEN(knowledgeWrite.data(k), chatMemorySet.data(m));";

        LiteflowResponse resp = run("flowTestKnowledgeMemory", el, context);

        assertTrue(resp.isSuccess(), String.valueOf(resp.getCause()));
        Map<String, Object> doc = jdbcTemplate.queryForMap("SELECT knowledge_id, title, content, segment_config FROM airag_knowledge_doc WHERE id = ?",
                context.getContextData("n1", "documentId"));
        assertEquals("kb-text", doc.get("knowledge_id"));
        assertTrue(doc.get("title").toString().startsWith("记-"));
        assertEquals("记: 潮汐 $1", doc.get("content"));
        assertEquals(JSONObject.parseObject("{\"segmentStrategy\":\"custom\",\"maxSegment\":800,\"overlap\":10,\"separator\":\"\\\\n\",\"textRules\":\"[\\\"trim\\\"]\"}"),
                JSONObject.parseObject(doc.get("segment_config").toString()));
        Map<String, Object> memory = jdbcTemplate.queryForMap("SELECT knowledge_id, title, content FROM airag_knowledge_doc WHERE id = ?",
                context.getContextData("n2", "documentId"));
        assertEquals(context.getMemoryId(), memory.get("knowledge_id"));
        assertEquals("关于 潮汐 $1", memory.get("title"));
        assertEquals(List.of(context.getContextData("n2", "documentId")), context.getContextData("n2", "documentIds"));

        context.setMemoryId(null);
        resp = run("flowTestMemoryNoStore", "m = '{\"nodeId\":\"n2\",\"nodeType\":\"chatMemorySet\",\"options\":{\"content\":\"x\"}}';THEN(chatMemorySet.data(m));", context);
        assertEquals("记忆写入需要关联AI应用并配置记忆库", resp.getCause().getMessage());
    }

    @Test
    void aFileThatCannotBeTakenInStopsTheFlowOnlyUnderTheErrorStrategy() throws Exception {
        String name = "flow-test-" + oConvertUtils.randomGen(6) + ".txt";
        new File(jeecgBaseConfig.getPath().getUpload()).mkdirs();
        FileCopyUtils.copy("tide tables".getBytes(StandardCharsets.UTF_8), new File(jeecgBaseConfig.getPath().getUpload(), name));
        String el = "k = '{\"nodeId\":\"n1\",\"nodeType\":\"knowledgeWrite\",\"text\":\"files\",\"options\":{\"knowIds\":[\"kb-file\"],\"writeType\":\"file\","
                + "\"fileSources\":[{\"nodeId\":\"n0\",\"field\":\"files\"},{\"nodeId\":\"n0\"}],\"waitForVectorize\":true,\"waitTimeout\":1,\"vectorizeFailStrategy\":\"%s\"}}';"
                + "THEN(knowledgeWrite.data(k));";

        JeecgFlowContext context = new JeecgFlowContext();
        context.setContextData("n0", "files", name + ", missing/none.md");
        LiteflowResponse resp = run("flowTestFilesError", String.format(el, "error"), context);
        assertEquals("文档向量化失败，已根据策略中断流程", resp.getCause().getMessage());
        @SuppressWarnings("unchecked")
        List<String> ids = (List<String>) context.getContextData("n1", "documentIds");
        assertEquals(List.of("files-", "files-"), ids.stream().map(id -> jdbcTemplate.queryForObject(
                "SELECT title FROM airag_knowledge_doc WHERE id = ?", String.class, id).replaceAll("\\d+-\\d$", "")).collect(Collectors.toList()));
        assertEquals(List.of("complete", "failed"), ids.stream().map(id -> jdbcTemplate.queryForObject(
                "SELECT status FROM airag_knowledge_doc WHERE id = ?", String.class, id)).collect(Collectors.toList()));

        context = new JeecgFlowContext();
        context.setContextData("n0", "files", name + ",missing/none.md");
        assertTrue(run("flowTestFilesIgnore", String.format(el, "ignore"), context).isSuccess());

        context.setContextData("n0", "files", "run.exe");
        resp = run("flowTestFilesType", String.format(el, "ignore"), context);
        assertTrue(resp.getCause().getMessage().startsWith("不支持的文件格式: run.exe"), resp.getCause().getMessage());
    }

    @Test
    void theSqlNodeRunsOnlyWhenAllowedAndBindsItsInputs() {
        String code = "sqlnode_" + oConvertUtils.randomGen(6);
        jdbcTemplate.update("INSERT INTO sys_data_source (id, code, name, db_type, db_url, db_username, db_password) VALUES (?,?,?,?,?,?,?)",
                oConvertUtils.id(), code, "it's", "5", dbUrl, dbUser, dbPassword);
        JeecgFlowContext context = new JeecgFlowContext();
        context.setContextData("n0", "code", code);
        context.setContextData("n0", "remark", "checked 1' or '1'='1");
        String el = "q = '{\"nodeId\":\"n1\",\"nodeType\":\"sql\",\"inputParams\":[{\"name\":\"code\",\"nodeId\":\"n0\",\"field\":\"code\"}],"
                + "\"outputParams\":[{\"field\":\"body\",\"type\":\"object[]\"}],\"options\":{\"sql\":{\"dataSourceCode\":\"" + code + "\","
                + "\"outputSql\":\" select code, name from sys_data_source where code = \\\\u0027{{code}}\\\\u0027 \"}}}';"
                + "u = '{\"nodeId\":\"n2\",\"nodeType\":\"sql\",\"inputParams\":[{\"name\":\"code\",\"nodeId\":\"n0\",\"field\":\"code\"},{\"name\":\"remark\",\"nodeId\":\"n0\",\"field\":\"remark\"}],"
                + "\"outputParams\":[{\"field\":\"body\",\"type\":\"number\"}],\"options\":{\"sql\":{\"dataSourceCode\":\"" + code + "\","
                + "\"outputSql\":\"update sys_data_source set remark = \\\\u0027{{remark}}\\\\u0027 where code = \\\\u0027{{code}}\\\\u0027\"}}}';"
                + "THEN(sql.data(q), sql.data(u));";

        assertTrue(run("flowTestSqlOff", el, context).isSuccess());
        assertTrue(context.getContextData("n1", "body").toString().startsWith("SQL 功能已禁用"));

        aiRagConfigBean.setAllowSensitiveNodes("sql");
        try {
            LiteflowResponse resp = run("flowTestSqlOn", el, context);
            assertTrue(resp.isSuccess(), String.valueOf(resp.getCause()));
        } finally {
            aiRagConfigBean.setAllowSensitiveNodes(null);
        }
        assertEquals(List.of(Map.of("code", code, "name", "it's")), context.getContextData("n1", "body"));
        assertEquals(1, context.getContextData("n2", "body"));
        assertEquals("checked 1' or '1'='1", jdbcTemplate.queryForObject("SELECT remark FROM sys_data_source WHERE code = ?", String.class, code));
    }

    @Test
    void theToolsNodeCallsARouteAsTheRunsUser() {
        JeecgFlowContext context = requestContext(null);
        SysUserCacheInfo user = new SysUserCacheInfo();
        user.setSysUserCode(ADMIN);
        context.setCacheUser(user);
        context.setContextData("n0", "chart", "pie");
        String el = "t = '{\"nodeId\":\"n1\",\"nodeType\":\"tools\",\"inputParams\":[{\"name\":\"chart\",\"nodeId\":\"n0\",\"field\":\"chart\"}],"
                + "\"options\":{\"tools\":{\"toolName\":\"charts\",\"endpoint\":\"http://localhost:" + port + "/\",\"path\":\"airag/mcp/database/getChartExampleJson\","
                + "\"method\":\"get\",\"toolParameters\":[{\"name\":\"type\",\"location\":\"Query\",\"value\":\"{{chart}},{{sysUserCode}}\",\"required\":true},"
                + "{\"name\":\"unset\"}]}}}';THEN(tools.data(t));";

        assertTrue(run("flowTestTools", el, context).isSuccess());
        JSONObject answer = JSONObject.parseObject(context.getContextData("n1", "result").toString());
        assertEquals("pie", answer.getJSONObject("pie").getJSONArray("series").getJSONObject(0).getString("type"));
        assertEquals("not found!", answer.getString(ADMIN));
        // a host other than the one the user called gets no token
        run("flowTestToolsOtherHost", el.replace("//localhost:", "//127.0.0.1:"), context);
        assertTrue(context.getContextData("n1", "result").toString().startsWith("请求失败: 401"));

        LiteflowResponse resp = run("flowTestToolsRequired", el.replace("\"{{chart}},{{sysUserCode}}\"", "\"\""), context);
        assertEquals("必填参数未配置: type", resp.getCause().getMessage());
    }

    @Test
    void theImageNodeEditsReferenceImagesWithTheModel() throws Exception {
        String modelId = oConvertUtils.id();
        jdbcTemplate.update("INSERT INTO airag_model (id, model_name, base_url, credential) VALUES (?,?,?,?)",
                modelId, "stand-in-image", "http://localhost:" + port + "/stand-in/llm/v1/", "k");
        JeecgFlowContext context = new JeecgFlowContext();
        String el = "i = '{\"nodeId\":\"n1\",\"nodeType\":\"imageGen\",\"options\":{\"modelId\":\"" + modelId + "\",\"prompt\":\"bluer\","
                + "\"referenceImages\":[{\"url\":\"chat/a.png\"},{\"url\":\"\"}],\"width\":48,\"height\":40}}';THEN(imageGen.data(i));";

        LiteflowResponse resp = run("flowTestImageEdit", el, context);

        assertTrue(resp.isSuccess(), String.valueOf(resp.getCause()));
        String path = context.getContextData("n1", "data").toString();
        BufferedImage png = ImageIO.read(new File(jeecgBaseConfig.getPath().getUpload(), path));
        assertEquals(48, png.getWidth());
        assertEquals(40, png.getHeight());
    }
}
