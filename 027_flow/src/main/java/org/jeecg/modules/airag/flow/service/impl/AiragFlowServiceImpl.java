/*
 * Turns a flow's stored design into a LiteFlow EL chain and runs it. runFlow loads the flow.
 * buildChainEl then walks from the start node along single outgoing edges, found by nextNode, and
 * writes one EL variable and one THEN entry per node. The chain is registered under an id derived
 * from the flow's id and executed with a fresh JeecgFlowContext, which holds the input under the
 * start node's id and whose result runFlow returns.
 */
package org.jeecg.modules.airag.flow.service.impl;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.yomahub.liteflow.builder.el.LiteFlowChainELBuilder;
import com.yomahub.liteflow.core.FlowExecutor;
import com.yomahub.liteflow.flow.FlowBus;
import com.yomahub.liteflow.flow.LiteflowResponse;
import lombok.extern.slf4j.Slf4j;
import org.jeecg.common.api.dto.AiragFlowDTO;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.airag.flow.context.JeecgFlowContext;
import org.jeecg.modules.airag.flow.entity.AiragFlow;
import org.jeecg.modules.airag.flow.mapper.AiragFlowMapper;
import org.jeecg.modules.airag.flow.service.IAiragFlowService;
import org.jeecg.modules.airag.flow.service.IAiragFlowTaskService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

/**
 * Runs a flow's design on LiteFlow: the start node holds the flow's input, each following node
 * (along the edges) runs as the component named by its type, with its properties as its data.
 */
@Slf4j
@Service("airagFlowServiceImpl")
public class AiragFlowServiceImpl extends ServiceImpl<AiragFlowMapper, AiragFlow> implements IAiragFlowService {

    /**
     * The type value that marks the node whose id holds the flow's input.
     */
    private static final String START_NODE = "start";

    @Autowired
    private FlowExecutor flowExecutor;

    /**
     * Injected lazily, so the task service is resolved only when it is first used.
     */
    @Lazy
    @Autowired
    private IAiragFlowTaskService flowTaskService;

    /** Schedules the released flows that have a timed trigger once the server is up. */
    @EventListener(ApplicationReadyEvent.class)
    public void startCronTasks() {
        flowTaskService.initCronTasksFromDB();
    }

    @Override
    public Result<?> runFlow(AiragFlowDTO dto) {
        AiragFlow flow = baseMapper.getFlowByIdIgnoreTenant(dto.getFlowId());
        // A missing flow and a flow with an empty design get the same error.
        if (flow == null || oConvertUtils.isEmpty(flow.getDesign())) {
            return Result.error("AI流程未找到");
        }
        JeecgFlowContext context = new JeecgFlowContext();
        String el;
        try {
            // Design problems surface as IllegalArgumentException and become an error result with
            // their message: no start node, a branch, a loop, an unknown type or nothing to run.
            // By then the input may already be in the context.
            el = buildChainEl(JSONObject.parseObject(flow.getDesign()), dto.getInputParams(), context);
        } catch (IllegalArgumentException e) {
            return Result.error(e.getMessage());
        }
        String chainId = "airag_flow_" + flow.getId();
        // The chain is built from the current design on every run, under an id that is fixed per
        // flow.
        LiteFlowChainELBuilder.createChain().setChainId(chainId).setEL(el).build();
        // No request data is passed here; nodes reach the run's data through the context bean
        // given here.
        LiteflowResponse resp = flowExecutor.execute2Resp(chainId, null, context);
        if (!resp.isSuccess()) {
            log.warn("[AI-FLOW] 流程 {} 运行失败: {}", flow.getId(), resp.getMessage());
            return Result.error(resp.getMessage());
        }
        return Result.OK(context.getResult());
    }

    /**
     * The chain of the nodes after the start node, in edge order, e.g.
     * {@code n1 = '{...}'; n2 = '{...}'; THEN(varMerge.data(n1), end.data(n2));}. Puts the input
     * under the start node's id.
     */
    private String buildChainEl(JSONObject design, Map<String, Object> inputParams, JeecgFlowContext context) {
        JSONArray nodes = design.getJSONArray("nodes");
        JSONArray edges = design.getJSONArray("edges");
        JSONObject node = null;
        // Scans every node, so if several nodes are of type start, the last one wins.
        for (int i = 0; nodes != null && i < nodes.size(); i++) {
            if (START_NODE.equals(nodes.getJSONObject(i).getString("type"))) {
                node = nodes.getJSONObject(i);
            }
        }
        if (node == null) {
            throw new IllegalArgumentException("流程缺少开始节点");
        }
        if (inputParams != null) {
            String startId = node.getString("id");
            // Each input field is stored under the start node's id; a null value is skipped,
            // because setContextData removes the field rather than storing it.
            inputParams.forEach((field, value) -> context.setContextData(startId, field, value));
        }
        StringBuilder vars = new StringBuilder();
        StringBuilder then = new StringBuilder();
        Set<String> visited = new HashSet<>();
        // The walk ends when the current node has no outgoing edge, or when its edge points to an
        // id that is not among the nodes.
        while ((node = nextNode(node.getString("id"), nodes, edges)) != null) {
            String id = node.getString("id");
            String type = node.getString("type");
            // If add returns false, the node was reached before, so the edges form a loop.
            if (!visited.add(id)) {
                throw new IllegalArgumentException("流程存在循环连线: " + id);
            }
            if (!FlowBus.containNode(type)) {
                throw new IllegalArgumentException("不支持的节点类型: " + type);
            }
            // The node's properties object gets nodeId and nodeType added; through its data, a
            // node learns its own id and type.
            JSONObject config = node.getJSONObject("properties") == null ? new JSONObject() : node.getJSONObject("properties");
            config.put("nodeId", id);
            config.put("nodeType", type);
            // the data is a string literal of the EL, whose backslashes and quotes are escaped
            String var = "n" + visited.size();
            // Backslashes are doubled before quotes are escaped; in the other order, the backslash
            // added before each quote would be doubled too. For example, it's becomes it\'s inside
            // the quotes.
            vars.append(var).append(" = '").append(config.toJSONString().replace("\\", "\\\\").replace("'", "\\'")).append("';");
            // The first entry gets no leading comma, so a node of type llm followed by one of type
            // end gives llm.data(n1), end.data(n2).
            then.append(then.length() == 0 ? "" : ", ").append(type).append(".data(").append(var).append(")");
        }
        // A start node with no outgoing edge leaves nothing to run.
        if (then.length() == 0) {
            throw new IllegalArgumentException("流程没有可运行的节点");
        }
        return vars + "THEN(" + then + ");";
    }

    /** The node that the only edge leaving sourceId leads to; null at the end of the flow. */
    private JSONObject nextNode(String sourceId, JSONArray nodes, JSONArray edges) {
        String targetId = null;
        for (int i = 0; edges != null && i < edges.size(); i++) {
            JSONObject edge = edges.getJSONObject(i);
            if (sourceId.equals(edge.getString("sourceNodeId"))) {
                // A second edge from the same source is rejected, because the chain is a plain
                // sequence.
                if (targetId != null) {
                    throw new IllegalArgumentException("节点 " + sourceId + " 有多条出线，流程不支持分支");
                }
                targetId = edge.getString("targetNodeId");
            }
        }
        for (int i = 0; targetId != null && i < nodes.size(); i++) {
            if (targetId.equals(nodes.getJSONObject(i).getString("id"))) {
                return nodes.getJSONObject(i);
            }
        }
        return null;
    }
}
