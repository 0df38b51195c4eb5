/*
 * Serves the process designer page. The index handler gathers the process id, login token,
 * optional low-code app id, tenant id, a computed base URL, the process type and a linked form
 * code into a model map. It then verifies the login token and renders a Freemarker designer
 * template with that map. getBaseUrl supplies the base URL from gateway or forwarding headers,
 * falling back to the request's own scheme, host, port and context path.
 */
package org.jeecg.modules.designer;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.extbpm.process.entity.ExtActProcess;
import org.jeecg.modules.extbpm.process.service.IExtActProcessFormService;
import org.jeecg.modules.extbpm.process.service.IExtActProcessService;
import org.jeecg.modules.extbpm.util.FreemarkerPageRenderer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller("designerNewController")
@RequestMapping("/act/designer")
@Slf4j
public class DesignerNewController {
    /**
     * A second logger alongside the Lombok one; here only the token message goes through it.
     */
    private static final Log commonsLog = LogFactory.getLog(DesignerNewController.class);
    @Lazy
    @Autowired
    private ISysBaseAPI sysBaseAPI;
    @Autowired
    @Lazy
    private RedisUtil redisUtil;
    @Autowired
    private IExtActProcessService extActProcessService;
    @Autowired
    private IExtActProcessFormService extActProcessFormService;


    /**
     * 流程设计器
     *
     * @param request  请求
     * @param response 响应
     * @throws Exception
     */
    @RequestMapping(value = "/index")
    public void openDesigner(HttpServletRequest request, HttpServletResponse response, @RequestParam(name = "id", required = false, defaultValue = "") String id, @RequestParam(name = "token", required = false, defaultValue = "") String token) throws Exception {
        // Model handed to the template, so every key put here becomes a template variable; the
        // capacity is only an initial size, and the map grows as more keys are added.
        Map content = new HashMap(5);
        content.put("id", id);
        content.put("token", token);

        // lowAppId is put in the model only when present, so otherwise the template sees no such
        // key at all.
        String lowAppId = request.getParameter("lowAppId");
        if (oConvertUtils.isNotEmpty(lowAppId)) {
            content.put("lowAppId",lowAppId);
        }

        String tenantId = TokenUtils.getTenantIdByRequest(request);
        content.put("tenantId",tenantId);

        String domianURL = getBaseUrl(request);
        content.put("domianURL", domianURL);

        // 查询流程类型
        if (oConvertUtils.isNotEmpty(id)) {
            ExtActProcess process = extActProcessService.getById(id);
            content.put("typeid", oConvertUtils.getString(process.getProcessType(), "test"));
        } else {
            content.put("typeid", "test");
        }

        // 查询表单设计器
        String desformCode = extActProcessFormService.queryFormTableNameByProcessId(id);
        log.debug(" 查询表单设计器对应的表单  desformCode = " + desformCode);
        if (desformCode != null) {
            content.put("desformCode", desformCode);
        } else {
            // --------------- 读取 online 表单配置 ---------------------------
            String onlineCode = extActProcessFormService.queryOnlineFormTableNameByProcessId(id);
            log.debug(" 查询Online表单对应的表名  onlineCode = " + onlineCode);
            if (onlineCode != null) {
                content.put("onlineCode", onlineCode);
            }
        }

        // A non-empty token is masked before logging.
        commonsLog.debug(" index 登录令牌token： " + (oConvertUtils.isNotEmpty(token) ? "******" : token));
        // 校验登录令牌
        TokenUtils.verifyToken(request, sysBaseAPI, redisUtil);
        FreemarkerPageRenderer.renderPage(request, response, "templates/desflow/designer.ftl", content);
    }

    /**
     * 获取访问地址，定义getBaseUrl变量
     * @param request
     * @return
     */
    private String getBaseUrl(HttpServletRequest request){
        // 直接获取网关传递过来的 请求路径
        String x_gateway_base_path = request.getHeader("X_GATEWAY_BASE_PATH");
        // A gateway-supplied base path is returned as is, skipping all the scheme, host and port
        // logic below.
        if (oConvertUtils.isNotEmpty(x_gateway_base_path)){
            log.info("x_gateway_base_path = " + x_gateway_base_path);
            return x_gateway_base_path;
        }
        
        // 支持 X-Forwarded-Scheme 和 X-Forwarded-Proto 两种headers
        String scheme = request.getHeader("X-Forwarded-Scheme");
        if(oConvertUtils.isEmpty(scheme)){
            String proto = request.getHeader("X-Forwarded-Proto");
            if(oConvertUtils.isNotEmpty(proto)){
                // 多个协议时取第一个（例如：https,http）
                scheme = proto.split(",")[0].trim();
            }
        }
        // With neither forwarding header set, the scheme the container saw is used.
        if(oConvertUtils.isEmpty(scheme)){
            scheme = request.getScheme();
        }
        
        String serverName = request.getServerName();
        int serverPort = request.getServerPort();
        String contextPath = request.getContextPath();
        // 如果是80端口就不用了添加了
        // 最终拼接的结果： "http://127.0.0.1/flowable"
        String baseDomainPath = null;
        if(80 == serverPort) {
            baseDomainPath = scheme + "://" + serverName + contextPath;
        }else {
            baseDomainPath = scheme + "://" + serverName + ":" + serverPort + contextPath;
        }
        log.debug("================getBaseUrl==============: " + baseDomainPath);
        return baseDomainPath;
    }

}
