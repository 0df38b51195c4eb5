package org.jeecg.modules.airag.flow.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.yomahub.liteflow.builder.el.LiteFlowChainELBuilder;
import com.yomahub.liteflow.core.FlowExecutor;
import com.yomahub.liteflow.flow.LiteflowResponse;
import org.jeecg.ServerTestBase;
import org.jeecg.common.system.vo.SysUserCacheInfo;
import org.jeecg.modules.airag.flow.context.JeecgFlowContext;
import org.jeecg.modules.airag.flow.exception.FlowNodeException;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Flows of the flow's nodes, run by the program's LiteFlow executor. */
class FlowComponentsTest extends ServerTestBase {

    @Autowired
    private FlowExecutor flowExecutor;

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
}
