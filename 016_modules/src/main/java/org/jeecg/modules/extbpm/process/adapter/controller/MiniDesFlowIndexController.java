/*
 * Renders one page template (templates/joa/miniDesFlow/index.ftl) for the process designer/runner,
 * through two entry points: a normal view and a read-only preview. Each request first has its
 * token checked by TokenUtils.verifyToken, then gets its base URL from resolveBaseUrl, and then
 * fills a raw map of template variables that TemplatePageRenderer writes straight to the response.
 * index mostly passes request fields through and picks customProcessId according to the start
 * type. preview instead looks up the stored flow-data row by flow code and form data id, which
 * gives the process instance id and the process id.
 */
package org.jeecg.modules.extbpm.process.adapter.controller;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.config.JeecgBaseConfig;
import org.jeecg.modules.extbpm.process.adapter.enums.TriggerType;
import org.jeecg.modules.extbpm.process.adapter.model.MiniDesRequest;
import org.jeecg.modules.extbpm.process.adapter.mq.utils.TemplatePageRenderer;
import org.jeecg.modules.extbpm.process.entity.ExtActFlowData;
import org.jeecg.modules.extbpm.process.entity.ExtActProcess;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessForm;
import org.jeecg.modules.extbpm.process.service.IExtActFlowDataService;
import org.jeecg.modules.extbpm.service.ProcessUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller(value = "miniDesFlowIndexController")
@Slf4j
@RequestMapping({"/act/designer/miniDesFlow"})
public class MiniDesFlowIndexController {

    // Commons-logging logger used for the masked token lines, while the Lombok log field is used
    // inside resolveBaseUrl.
    private static final Log commonsLog = LogFactory.getLog(MiniDesFlowIndexController.class);

    // Used only for token verification; @Lazy injects a proxy that resolves the real bean on first
    // use.
    @Lazy
    @Autowired
    private ISysBaseAPI sysBaseApi;

    // Passed to TokenUtils.verifyToken together with sysBaseApi.
    @Lazy
    @Autowired
    private RedisUtil redisUtil;

    /**
     * 流程渲染首先页面入口
     */
    private final static String indexViewPath = "joa/miniDesFlow/index";
    private static final String idKey = "id";
    private static final String realProcDefIdKey = "realProcDefId";

    private static final String typeIdKey = "typeid";


    @Autowired
    private JeecgBaseConfig jeecgBaseConfig;

    // Backs findFlowData, which preview uses to find the flow-data row linked to a form record.
    @Autowired
    private IExtActFlowDataService extActFlowDataService;
    // Looks up the process form for index's buttonEvent fallback and the process definition for
    // preview.
    @Autowired
    private ProcessUtils processUtils;

    /**
     *  @MethodName MiniDesFlowIndexController.index
     *  @Description 默认输出mprocess流程库主页面
     *  @param request
     */
    @RequestMapping({"/index"})
    public void index(HttpServletRequest request, HttpServletResponse response,MiniDesRequest miniDesRequest) throws Exception {
        // Logs only whether a token arrived, masked as asterisks; an empty or missing token logs
        // an empty string.
        commonsLog.info(" index 登录令牌token： " + (oConvertUtils.isNotEmpty(miniDesRequest.getToken()) ? "******" : ""));
        // The capacity of 5 only sizes the map at the start; it grows as the roughly twenty keys
        // below are added.
        Map content = new HashMap(5);
        // 调用jeecg-system的service判断令牌是否有效
        TokenUtils.verifyToken(request, sysBaseApi, redisUtil);
        // Computed only after verifyToken returns, so a request that fails verification never
        // reaches template building.
        String domianURL = this.resolveBaseUrl(request);
        String lowAppId = request.getParameter("lowAppId");

        // The key is added only when lowAppId is non-empty, so the template sees it missing rather
        // than blank.
        if (oConvertUtils.isNotEmpty(lowAppId)) {
            content.put("lowAppId", lowAppId);
        }

        // 令牌设置到模板
        content.put("token", miniDesRequest.getToken());
        content.put("tenantId", miniDesRequest.getTenantId());
        content.put("preview", "false");
        content.put("domianURL", domianURL);
        // 签名密钥只留在服务端，不写入页面
        content.put("signatureSecret", "");

        // 流程的启动方式，buttonEvent为表单按钮启动，subEvent为子表启动
        content.put("startType", miniDesRequest.getStartType());

        // 业务系统登录信息名称
        content.put("signName",miniDesRequest.getSignName());

        // For buttonEvent, an explicit customProcessId wins; otherwise the request id is used, but
        // only if a process form is bound to it, and if neither holds no customProcessId key is
        // set.
        if (TriggerType.buttonEvent.name().equals(miniDesRequest.getStartType())) {
            // 按钮来源的流程,直接取customProcessId
            if (oConvertUtils.isNotEmpty(miniDesRequest.getCustomProcessId())) {
                content.put("customProcessId", miniDesRequest.getCustomProcessId());
            } else {
                ExtActProcessForm extActProcessForm = processUtils.selectProcessFormByProcessId(miniDesRequest.getId());
                if(extActProcessForm!=null){
                    content.put("customProcessId", miniDesRequest.getId());
                }
            }
        }

        // For subEvent there is no fallback lookup, so customProcessId is set only when the
        // request supplies one; other start types never get the key.
        if (TriggerType.subEvent.name().equals(miniDesRequest.getStartType()) && oConvertUtils.isNotEmpty(miniDesRequest.getCustomProcessId())) {
            // 子表来源的流程,直接取customProcessId
            content.put("customProcessId", miniDesRequest.getCustomProcessId());
        }

        content.put("formCode",miniDesRequest.getFormCode());
        content.put("formName",miniDesRequest.getFormName());
        content.put("titleField",miniDesRequest.getTitleField());
        content.put("formTableId",miniDesRequest.getFormTableId());
        // 子表流程由于没有data，因此需要前端通过访问网络获取子表的tablename
        content.put("subFormTableObject",miniDesRequest.getSubFormTableObject());
        content.put("isLowApp",miniDesRequest.getIsLowApp());
        // 针对自建流程，跳转到历史-任务-详情，toHistory为true，仅用于阅读，false则为流程跳转到任务-办理任务菜单中进行处理。
        content.put("toHistory",miniDesRequest.getToHistory());

        // typeid is fixed to "oa" in both endpoints, whatever the request holds.
        content.put("typeid","oa");
        content.put("id",miniDesRequest.getId());
        content.put("realProcDefId",miniDesRequest.getRealProcDefId());

        // The view path becomes "templates/joa/miniDesFlow/index.ftl"; the response is written
        // directly, so the method returns nothing.
        TemplatePageRenderer.render(request, response, "templates/"+indexViewPath+".ftl", content);
    }

    /**
     *  @MethodName MiniDesFlowIndexController.preview
     *  @Description 预览流程
     *  查询流程对应的数据，以便查信息  subEvent，buttonEvent
     *  @param request
     */
    @RequestMapping({"/preview"})
    public void preview(HttpServletRequest request, HttpServletResponse response, MiniDesRequest miniDesRequest) throws Exception {
        commonsLog.info(" index 登录令牌token： " + (oConvertUtils.isNotEmpty(miniDesRequest.getToken()) ? "******" : ""));

        // 调用jeecg-system的service判断令牌是否有效
        TokenUtils.verifyToken(request, sysBaseApi, redisUtil);

        // Unlike index, preview puts no tenantId, form fields or customProcessId into the
        // template.
        Map content = new HashMap(5);
        String domianURL = this.resolveBaseUrl(request);

        // 令牌设置到模板
        content.put("token", miniDesRequest.getToken());
        content.put("preview", "true");
        // startType is blank here, while index passes on the request's own value.
        content.put("startType","");
        content.put("domianURL", domianURL);
        // 签名密钥只留在服务端，不写入页面
        content.put("signatureSecret", "");

        // Returns null when no row matches both flowCode and dataId; instanceId and id then stay
        // empty strings.
        ExtActFlowData extActFlowData = findFlowData(miniDesRequest.getFlowCode(), miniDesRequest.getDataId());


        String instanceId = "";
        String processId = "";

        if (ObjectUtils.isNotEmpty(extActFlowData)) {
            instanceId = extActFlowData.getProcessInstId();
            // The process is found by the flow data's process key, so a missing process leaves id
            // empty even when instanceId is set.
            ExtActProcess extActProcess = processUtils.getExtActProcessByProcessKey(extActFlowData.getProcessKey());
            if (ObjectUtils.isNotEmpty(extActProcess)) {
                processId = extActProcess.getId();
            }
        }

        content.put("instanceId", instanceId);

        content.put("typeid","oa");
        content.put("id",processId);
        content.put("realProcDefId","");


        TemplatePageRenderer.render(request, response, "templates/"+indexViewPath+".ftl", content);
    }

    /**
     * 解析请求所用基地址
     * @param request
     * @return
     */
    private String resolveBaseUrl(HttpServletRequest request) {
        /**
         * 基于三级网关路由进行穿透请求
         */
        String x_gateway_base_path = request.getHeader("X_GATEWAY_BASE_PATH");
        // A non-empty gateway base-path header is returned exactly as received, skipping all
        // scheme, host and port logic.
        if (oConvertUtils.isNotEmpty(x_gateway_base_path)) {
            log.info("x_gateway_base_path = " + x_gateway_base_path);
            return x_gateway_base_path;
        }
        // A forwarded scheme header replaces the container's own scheme, e.g. "https" behind a
        // proxy that talks plain HTTP to this server.
        String scheme = request.getHeader("X-Forwarded-Scheme");
        if (oConvertUtils.isEmpty(scheme)) {
            scheme = request.getScheme();
        }
        String serverName = request.getServerName();
        int serverPort = request.getServerPort();
        String contextPath = request.getContextPath();

        String baseDomainPath = null;
        if (80 == serverPort) {
            baseDomainPath = scheme + "://" + serverName + contextPath;
        } else {
            baseDomainPath = scheme + "://" + serverName + ":" + serverPort + contextPath;
        }
        log.debug("================getBaseUrl==============: " + baseDomainPath);
        return baseDomainPath;
    }

    // Both conditions are ANDed; MyBatis-Plus getOne returns null for no match and throws if more
    // than one row matches.
    private ExtActFlowData findFlowData(String flowCode, String dataId) {
        LambdaQueryWrapper<ExtActFlowData> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(ExtActFlowData::getRelationCode, flowCode);
        queryWrapper.eq(ExtActFlowData::getFormDataId, dataId);
        return extActFlowDataService.getOne(queryWrapper);
    }
}
