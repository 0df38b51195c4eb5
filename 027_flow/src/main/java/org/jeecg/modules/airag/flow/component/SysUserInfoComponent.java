/*
 * Looks up the current user and writes the user attributes selected in the node's options into the
 * flow context. processNode first checks that options exist and that the fields list is non-empty.
 * It then gets a username from resolveUsername, which prefers the context's cached user and
 * otherwise parses the JWT of the HTTP request, and loads the LoginUser through ISysBaseAPI. Each
 * selected field is mapped by getUserField and stored under this node's id with the field name as
 * key. Missing config, no fields, no username or an unknown user raise FlowNodeException.
 */
package org.jeecg.modules.airag.flow.component;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.yomahub.liteflow.annotation.LiteflowMethod;
import com.yomahub.liteflow.core.NodeComponent;
import com.yomahub.liteflow.enums.LiteFlowMethodEnum;
import com.yomahub.liteflow.enums.NodeTypeEnum;

import javax.servlet.http.HttpServletRequest;

import java.util.Date;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.system.vo.SysUserCacheInfo;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.airag.flow.component.base.AbstractFlowNode;
import org.jeecg.modules.airag.flow.context.JeecgFlowContext;
import org.jeecg.modules.airag.flow.exception.FlowNodeException;
import org.jeecg.modules.airag.flow.vo.flow.config.FlowNodeConfig;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 系统获取用户信息节点
 *
 * 根据当前登录用户，查询并按勾选字段输出用户信息变量。
 */
@Slf4j
@Component("sysGetUserinfo")
public class SysUserInfoComponent extends AbstractFlowNode {

    @Autowired
    private ISysBaseAPI sysBaseAPI;

    @LiteflowMethod(value = LiteFlowMethodEnum.PROCESS, nodeType = NodeTypeEnum.COMMON)
    public void processNode(NodeComponent bindCmp) {
        JeecgFlowContext contextBean = getContext(bindCmp);
        FlowNodeConfig flowNodeConfig = getNodeConfig(bindCmp);
        log.info("[AI-FLOW]<{}>节点开始-[{}]-[{}]", flowNodeConfig.getNodeType(), flowNodeConfig.getText(), flowNodeConfig.getNodeId());

        // Rejects null or empty options before they are converted to JSON.
        if (oConvertUtils.isObjectEmpty(flowNodeConfig.getOptions())) {
            throw new FlowNodeException(flowNodeConfig.getNodeId(), flowNodeConfig.getText(), "节点配置错误");
        }
        // Round-trips the options through JSON to get a fastjson JSONObject.
        JSONObject options = JSONObject.parseObject(JSONObject.toJSONString(flowNodeConfig.getOptions()));

        // 校验：必须勾选至少一个输出字段
        JSONArray fields = options.getJSONArray("fields");
        if (fields == null || fields.isEmpty()) {
            throw new FlowNodeException(flowNodeConfig.getNodeId(), flowNodeConfig.getText(), "请至少勾选一个输出字段");
        }

        // 解析当前登录用户: 缓存用户优先，回退JWT
        String username = resolveUsername(contextBean);
        // Covers all three fallbacks failing: no cached user code, no request, or a JWT parse
        // error.
        if (oConvertUtils.isEmpty(username)) {
            throw new FlowNodeException(flowNodeConfig.getNodeId(), flowNodeConfig.getText(), "无法获取当前登录用户信息");
        }
        // A null result from the lookup becomes an error that carries the username.
        LoginUser user = sysBaseAPI.getUserByName(username);
        if (user == null) {
            throw new FlowNodeException(flowNodeConfig.getNodeId(), flowNodeConfig.getText(), "查询用户信息失败:" + username);
        }

        // 按勾选字段输出变量: 变量key=字段, 值=用户属性
        for (int i = 0; i < fields.size(); i++) {
            String field = fields.getString(i);
            if (oConvertUtils.isEmpty(field)) {
                continue;
            }
            Object value = getUserField(field, user);
            contextBean.setContextData(flowNodeConfig.getNodeId(), field, value != null ? value : "");
            log.info("[AI-FLOW]<{}>输出字段[{}]={}", flowNodeConfig.getNodeType(), field, value);
        }
    }

    /**
     * 先从上下文缓存用户取用户名，未命中时回退 JwtUtil 解析
     */
    private String resolveUsername(JeecgFlowContext contextBean) {
        // The cached user's code is used only when it is non-empty; otherwise the JWT is tried.
        SysUserCacheInfo cacheUser = contextBean.getCacheUser();
        if (cacheUser != null && oConvertUtils.isNotEmpty(cacheUser.getSysUserCode())) {
            return cacheUser.getSysUserCode();
        }
        try {
            HttpServletRequest req = contextBean.getHttpRequest();
            // With no request in the context, null is returned and processNode raises its error.
            if (req == null) {
                return null;
            }
            return JwtUtil.getUserNameByToken(req);
        } catch (Exception e) {
            log.error("[AI-FLOW]<{}>从JWT解析用户名失败:{}", "sysGetUserinfo", e.getMessage());
            return null;
        }
    }

    /**
     * 从用户对象取对应字段值
     */
    private Object getUserField(String field, LoginUser user) {
        // Field names must match exactly, case included; anything else falls to the default
        // branch.
        switch (field) {
            case "id":
                return user.getId();
            case "username":
                return user.getUsername();
            case "realname":
                return user.getRealname();
            case "orgCode":
                return user.getOrgCode();
            case "orgId":
                return user.getOrgId();
            case "roleCode":
                return user.getRoleCode();
            case "avatar":
                return user.getAvatar();
            case "workNo":
                return user.getWorkNo();
            case "post":
                return user.getPost();
            case "email":
                return user.getEmail();
            case "phone":
                return user.getPhone();
            case "telephone":
                return user.getTelephone();
            case "sex":
                return user.getSex();
            case "birthday":
                // Birthday is the only field reformatted, as "yyyy-MM-dd"; a missing date gives ""
                // rather than null.
                Date birthday = user.getBirthday();
                return birthday == null ? "" : DateUtils.formatDate(birthday, "yyyy-MM-dd");
            default:
                // Returning null makes processNode store "" for the unknown field.
                log.warn("[AI-FLOW]<{}>未知字段[{}],已忽略", "sysGetUserinfo", field);
                return null;
        }
    }
}
