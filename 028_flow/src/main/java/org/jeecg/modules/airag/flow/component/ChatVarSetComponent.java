/*
 * Sets chat variables for the current AI application and user from values configured on the node.
 * It first requires an app id in the context and a username read from the request's token, then
 * non-empty options with at least one variable; any of these missing throws FlowNodeException
 * before anything is written. Each variable is then written in list order through airagBaseApi.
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

@Component("chatVarSet")
@Slf4j
public class ChatVarSetComponent extends AbstractFlowNode {

    /**
     * This API receives each assignment, keyed by app id, username and variable name.
     */
    @Autowired
    private IAiragBaseApi airagBaseApi;

    @LiteflowMethod(value = LiteFlowMethodEnum.PROCESS, nodeType = NodeTypeEnum.COMMON)
    public void assignChatVariables(NodeComponent bindCmp) {
        JeecgFlowContext contextBean = getContext(bindCmp);
        FlowNodeConfig flowNodeConfig = getNodeConfig(bindCmp);

        log.info("[AI-FLOW]<{}>节点开始-[{}]-[{}]", flowNodeConfig.getNodeType(), flowNodeConfig.getText(), flowNodeConfig.getNodeId());

        // 验证是否从应用调用
        String appId = contextBean.getAppId();
        if (oConvertUtils.isEmpty(appId)) {
            throw new FlowNodeException(flowNodeConfig.getNodeId(), flowNodeConfig.getText(), "变量赋值需要关联AI应用，请在AI应用中使用该流程");
        }

        // 获取当前用户名
        String username = null;
        // Any failure while reading the token is only logged, so it ends up in the same "no user"
        // error as an empty username.
        try {
            HttpServletRequest req = contextBean.getHttpRequest();
            username = JwtUtil.getUserNameByToken(req);
        } catch (Exception e) {
            // 忽略，走下面的错误提示
            log.error(e.getMessage());
        }
        if (oConvertUtils.isEmpty(username)) {
            throw new FlowNodeException(flowNodeConfig.getNodeId(), flowNodeConfig.getText(), "无法获取当前用户信息");
        }

        // 获取配置
        if (oConvertUtils.isObjectEmpty(flowNodeConfig.getOptions())) {
            throw new FlowNodeException(flowNodeConfig.getNodeId(), flowNodeConfig.getText(), "节点配置错误");
        }
        JSONObject options = JSONObject.parseObject(JSONObject.toJSONString(flowNodeConfig.getOptions()));

        // 遍历变量列表进行赋值
        JSONArray variables = options.getJSONArray("variables");
        if (variables == null || variables.isEmpty()) {
            throw new FlowNodeException(flowNodeConfig.getNodeId(), flowNodeConfig.getText(), "请配置至少一个变量");
        }
        // Assignments happen one by one. An exception from the API stops the loop, and the
        // variables already written in earlier iterations have had their calls made.
        for (int i = 0; i < variables.size(); i++) {
            JSONObject varItem = variables.getJSONObject(i);
            String varName = varItem.getString("name");
            if (oConvertUtils.isEmpty(varName)) {
                // Entries without a name are skipped silently and do not count as an error, even
                // if every entry is unnamed.
                continue;
            }
            // 取值：有 nodeId+field 从上下文取值，否则用 customValue 固定值
            String value;
            String nodeId = varItem.getString("nodeId");
            String field = varItem.getString("field");
            // Both nodeId and field must be non-empty to read from the context. If either is
            // missing, customValue is used instead, and an absent customValue becomes "".
            if (oConvertUtils.isNotEmpty(nodeId) && oConvertUtils.isNotEmpty(field)) {
                Object contextValue = contextBean.getContextData(nodeId, field);
                // String.valueOf turns any context object into text, e.g. 42 becomes "42". A null
                // context value becomes "" rather than "null".
                value = contextValue != null ? String.valueOf(contextValue) : "";
            } else {
                String customValue = varItem.getString("customValue");
                value = customValue != null ? customValue : "";
            }
            // 调用 Api 赋值
            airagBaseApi.setChatVariable(appId, username, varName, value);
            log.info("[AI-FLOW]<{}>赋值变量[{}]={}", flowNodeConfig.getNodeType(), varName, value);
        }
    }
}
