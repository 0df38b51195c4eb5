/*
 * Serves the process designer page in two modes. index fills a model from the request's
 * MiniDesRequest fields for editing. preview looks up the running flow of one form record and
 * fills the model with its instance and process ids. Both verify the token before building the
 * model, get the callback base URL from resolveBaseUrl, and render the same FreeMarker template
 * through TemplateRenderer. The only shared state is the injected services, and each request
 * builds its own model map.
 */
package org.jeecg.modules.extbpm.process.adapter.reflection;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.config.JeecgBaseConfig;
import org.jeecg.modules.extbpm.process.adapter.model.MiniDesRequest;
import org.jeecg.modules.extbpm.process.adapter.mq.utils.TemplateRenderer;
import org.jeecg.modules.extbpm.process.adapter.template.StartEventType;
import org.jeecg.modules.extbpm.process.entity.ExtActFlowData;
import org.jeecg.modules.extbpm.process.entity.ExtActProcess;
import org.jeecg.modules.extbpm.process.service.IExtActFlowDataService;
import org.jeecg.modules.extbpm.service.ProcessUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller("miniDesFlowIndexController")
@RequestMapping("/act/designer/miniDesFlow")
public class MiniDesFlowIndexController {
    private static final Logger logger = LoggerFactory.getLogger(MiniDesFlowIndexController.class);
    private static final Log commonsLog = LogFactory.getLog(MiniDesFlowIndexController.class);

    /**
     * With lazy injection these two beans are handed in as proxies, so they are resolved on first
     * use by verifyToken rather than when the controller is created.
     */
    @Lazy(value = true)
    @Autowired
    private ISysBaseAPI sysBaseApi;
    @Lazy(value = true)
    @Autowired
    private RedisUtil redisUtil;
    private static final String INDEX_TEMPLATE = "joa/miniDesFlow/index";

    private static final String ID_PARAM = "id";
    private static final String REAL_PROC_DEF_ID_PARAM = "realProcDefId";
    private static final String TYPE_ID_PARAM = "typeid";

    @Autowired
    private JeecgBaseConfig jeecgBaseConfig;
    @Autowired
    private IExtActFlowDataService extActFlowDataService;
    @Autowired
    private ProcessUtils processUtils;

    @RequestMapping("/index")
    public void index(HttpServletRequest request, HttpServletResponse response, MiniDesRequest miniDesRequest) throws Exception {
        // Only whether a token was sent is logged: it shows as asterisks, and an absent token logs
        // an empty string.
        commonsLog.info(" index 登录令牌token： " + (oConvertUtils.isNotEmpty(miniDesRequest.getToken()) ? "******" : ""));
        Map<String, Object> data = new HashMap<>(5);
        // 验证 token
        TokenUtils.verifyToken(request, sysBaseApi, redisUtil);
        String domianURL = resolveBaseUrl(request);
        //微应用id
        String lowAppId = request.getParameter("lowAppId");
        // lowAppId goes into the model only when non-empty. Most other keys are put even when
        // their value is null.
        if (oConvertUtils.isNotEmpty(lowAppId)) {
            data.put("lowAppId", lowAppId);
        }
        data.put("token", miniDesRequest.getToken());
        data.put("tenantId", miniDesRequest.getTenantId());
        // preview is the text false here and true in preview, so the shared template can tell the
        // two modes apart.
        data.put("preview", "false");
        data.put("domianURL", domianURL);
        // 签名密钥只留在服务端，不写入页面
        data.put("signatureSecret", "");
        data.put("startType", miniDesRequest.getStartType());
        data.put("signName", miniDesRequest.getSignName());
        // For a button start, an explicit customProcessId wins. Otherwise the request id becomes
        // customProcessId only when a process form is found for it. With neither, the key is left
        // out.
        if (StartEventType.buttonEvent.name().equals(miniDesRequest.getStartType())) {
            if (oConvertUtils.isNotEmpty(miniDesRequest.getCustomProcessId())) {
                data.put("customProcessId", miniDesRequest.getCustomProcessId());
            } else if (processUtils.selectProcessFormByProcessId(miniDesRequest.getId()) != null) {
                data.put("customProcessId", miniDesRequest.getId());
            }
        }
        // A sub-process start passes customProcessId only when it is given explicitly. Start types
        // other than button and sub-process never set it.
        if (StartEventType.subEvent.name().equals(miniDesRequest.getStartType()) && oConvertUtils.isNotEmpty(miniDesRequest.getCustomProcessId()) ) {
                data.put("customProcessId", miniDesRequest.getCustomProcessId());
        }
        data.put("formCode", miniDesRequest.getFormCode());
        data.put("formName", miniDesRequest.getFormName());
        data.put("titleField", miniDesRequest.getTitleField());
        data.put("formTableId", miniDesRequest.getFormTableId());
        data.put("subFormTableObject", miniDesRequest.getSubFormTableObject());
        data.put("isLowApp", miniDesRequest.getIsLowApp());
        data.put("toHistory", miniDesRequest.getToHistory());
        // typeid is fixed to oa whatever the request carries.
        data.put("typeid", "oa");
        data.put("id", miniDesRequest.getId()); //流程id参数
        data.put("realProcDefId", miniDesRequest.getRealProcDefId());
        // 渲染模板
        TemplateRenderer.render(request, response, "templates/" + INDEX_TEMPLATE + ".ftl",
                data);
    }

    @RequestMapping("/preview")
    public void preview(HttpServletRequest request, HttpServletResponse response, MiniDesRequest miniDesRequest) throws Exception {
        commonsLog.info(" index 登录令牌token： " + (oConvertUtils.isNotEmpty(miniDesRequest.getToken()) ? "******" : ""));
        // 验证 token
        TokenUtils.verifyToken(request, sysBaseApi, redisUtil);
        Map<String, Object> data = new HashMap<>(5);
        String domianURL = resolveBaseUrl(request);
        data.put("token", miniDesRequest.getToken());
        data.put("preview", "true");
        // startType and realProcDefId are blank in preview, so none of the start-type handling in
        // index applies here.
        data.put("startType", "");
        data.put("domianURL", domianURL);
        // 签名密钥只留在服务端，不写入页面
        data.put("signatureSecret", "");
        // Both ids stay empty text when the form record has no flow data or its process key
        // matches no process.
        String instanceId = "";
        String flowId = "";
        // flowCode and dataId together select the flow-data row of one form record.
        ExtActFlowData extActFlowData = findFlowData(miniDesRequest.getFlowCode(), miniDesRequest.getDataId());
        if (ObjectUtils.isNotEmpty(extActFlowData)) {
            instanceId = extActFlowData.getProcessInstId();
            // The flow's process key leads to the process record, whose id is sent as id, the same
            // slot index fills from the request.
            ExtActProcess extActProcess = processUtils.getExtActProcessByProcessKey(extActFlowData.getProcessKey());
            if (ObjectUtils.isNotEmpty(extActProcess)) {
                flowId = extActProcess.getId();
            }
        }
        data.put("instanceId", instanceId);
        data.put("typeid", "oa");
        data.put("id", flowId); //流程id参数
        data.put("realProcDefId", "");
        // 渲染模板
        TemplateRenderer.render(request, response, "templates/" + INDEX_TEMPLATE + ".ftl",
                data);
    }

    private String resolveBaseUrl(HttpServletRequest request) {
        String baseUrl = request.getHeader("X_GATEWAY_BASE_PATH");
        if (oConvertUtils.isNotEmpty(baseUrl)) {
            logger.info("x_gateway_base_path = " + baseUrl);
            return baseUrl;
        }
        String forwardedProto = request.getHeader("X-Forwarded-Scheme");
        // X-Forwarded-Scheme replaces only the scheme, so server name and port still come from the
        // request itself.
        String scheme = oConvertUtils.isEmpty(forwardedProto) ? request.getScheme() : forwardedProto;
        String serverName = request.getServerName();
        int serverPort = request.getServerPort();
        String contextPath = request.getContextPath();
        String serverUrl = null;
        //端口为 80 时地址中省略端口
        if(80==serverPort){
            serverUrl = scheme + "://" + serverName + contextPath;
        }else{
            serverUrl = scheme + "://" + serverName + ":" + serverPort + contextPath;
        }
        logger.info("================getBaseUrl==============: " + serverUrl);
        return serverUrl;
    }

    /**
     * 通过表单编码及表单数据id查询流程信息
     *
     * @param relationCode flowCode
     * @param formDataId   formDataId
     * @return
     */
    private ExtActFlowData findFlowData(String relationCode, String formDataId) {
        // Both conditions are joined with AND. getOne returns null when nothing matches, and this
        // MyBatis-Plus overload raises an error when several rows match.
        LambdaQueryWrapper<ExtActFlowData> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(ExtActFlowData::getRelationCode, relationCode);
        wrapper.eq(ExtActFlowData::getFormDataId, formDataId);
        return extActFlowDataService.getOne(wrapper);
    }
}
