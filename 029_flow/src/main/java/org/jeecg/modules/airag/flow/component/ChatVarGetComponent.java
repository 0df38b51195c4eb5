/*
 * Reads named chat variables for the current AI app and user, and stores each in the flow context
 * under this node's id for later nodes. The prerequisites are checked in order: app id, user name
 * from the request token, then a non-empty "variables" list in the options. The first one missing
 * raises a FlowNodeException, so no variable is read until all are present.
 */
package org.jeecg.modules.airag.flow.component;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.yomahub.liteflow.annotation.LiteflowMethod;
import com.yomahub.liteflow.core.NodeComponent;
import com.yomahub.liteflow.enums.LiteFlowMethodEnum;
import com.yomahub.liteflow.enums.NodeTypeEnum;

import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.airag.api.IAiragBaseApi;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.airag.flow.component.base.AbstractFlowNode;
import org.jeecg.modules.airag.flow.context.JeecgFlowContext;
import org.jeecg.modules.airag.flow.exception.FlowNodeException;
import org.jeecg.modules.airag.flow.vo.flow.config.FlowNodeConfig;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 聊天变量读取组件
 *
 * 读取指定对话变量值，写入流程上下文供下游节点使用。
 */
@Slf4j
@Component("chatVarGet")
public class ChatVarGetComponent extends AbstractFlowNode {

    @Autowired
    private IAiragBaseApi airagBaseApi;

    @LiteflowMethod(value = LiteFlowMethodEnum.PROCESS, nodeType = NodeTypeEnum.COMMON)
    public void process(NodeComponent bindCmp) {
        JeecgFlowContext contextBean = this.getContext(bindCmp);
        FlowNodeConfig flowNodeConfig = this.getNodeConfig(bindCmp);
        log.info("[AI-FLOW]<{}>节点开始-[{}]-[{}]", flowNodeConfig.getNodeType(), flowNodeConfig.getText(), flowNodeConfig.getNodeId());

        // 从上下文获取 appId
        String appId = contextBean.getAppId();
        // Variables are looked up per app, so the flow must run inside an AI app that sets the app
        // id.
        if (oConvertUtils.isEmpty(appId)) {
            throw new FlowNodeException(flowNodeConfig.getNodeId(), flowNodeConfig.getText(),
                "变量读取需要关联AI应用，请在AI应用中使用该流程");
        }

        // 从请求中获取当前用户
        String username = null;
        // A token-parsing failure is only logged. That case and a missing user name both end in
        // the same error below.
        try {
            HttpServletRequest req = contextBean.getHttpRequest();
            username = JwtUtil.getUserNameByToken(req);
        } catch (Exception e) {
            log.error(e.getMessage());
        }
        if (oConvertUtils.isEmpty(username)) {
            throw new FlowNodeException(flowNodeConfig.getNodeId(), flowNodeConfig.getText(), "无法获取当前用户信息");
        }

        // 解析节点配置中的变量列表
        if (oConvertUtils.isObjectEmpty(flowNodeConfig.getOptions())) {
            throw new FlowNodeException(flowNodeConfig.getNodeId(), flowNodeConfig.getText(), "节点配置错误");
        }
        // The options are round-tripped through JSON to get a JSONObject with a "variables" array
        // of objects carrying "name".
        JSONObject options = JSONObject.parseObject(JSONObject.toJSONString(flowNodeConfig.getOptions()));
        JSONArray variables = options.getJSONArray("variables");
        if (variables == null || variables.isEmpty()) {
            throw new FlowNodeException(flowNodeConfig.getNodeId(), flowNodeConfig.getText(), "请配置至少一个变量");
        }

        // 逐个读取变量，写入流程上下文
        for (int i = 0; i < variables.size(); i++) {
            JSONObject varItem = variables.getJSONObject(i);
            String varName = varItem.getString("name");
            // Entries without a name are skipped silently rather than failing the node.
            if (oConvertUtils.isEmpty(varName)) {
                continue;
            }
            // There is one API lookup per variable, keyed by app id, user name and variable name.
            String value = airagBaseApi.getChatVariable(appId, username, varName);
            log.info("[AI-FLOW]<{}>读取变量[{}]={}", flowNodeConfig.getNodeType(), varName, value);
            // A null value is stored as an empty string. Later nodes read it by this node's id and
            // the variable name as the field.
            contextBean.setContextData(flowNodeConfig.getNodeId(), varName, value != null ? value : "");
        }
    }
}
