/*
 * Builds the process-designer page for two entry points that both return the same view. Each
 * handler first runs the token check, then works out the site's base URL with getBaseUrl, fills
 * the Spring Model, and leaves signatureSecret empty. index passes the process id and
 * realProcDefId through, for editing a process or creating a new one. preview instead looks up the
 * flow data row by flowCode and dataId with findFlowData, resolves the instance id and the process
 * record's id from it, and marks the page as a preview.
 */
package org.jeecg.modules.extbpm.process.adapter.controller;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.config.JeecgBaseConfig;
import org.jeecg.modules.extbpm.process.entity.ExtActFlowData;
import org.jeecg.modules.extbpm.process.entity.ExtActProcess;
import org.jeecg.modules.extbpm.process.service.IExtActFlowDataService;
import org.jeecg.modules.joa.util.ProcessUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 流程设计器主页跳转控制器
 */
@Controller("miniDesFlowIndexController")
@RequestMapping("/act/designer/miniDesFlow")
public class ProcessDesignerIndexController {
    /**
     * Two loggers are kept: log is used for the token line, logger for the base URL lines.
     */
    private static final Logger logger = LoggerFactory.getLogger(ProcessDesignerIndexController.class);
    private static final Log log = LogFactory.getLog(ProcessDesignerIndexController.class);
    @Lazy
    @Autowired
    private ISysBaseAPI sysBaseApi;
    @Lazy
    @Autowired
    private RedisUtil redisUtil;

    /**
     * 流程设计主页视图名称
     */
    private static final String INDEX_VIEW = "joa/miniDesFlow/index";
    private static final String ID_KEY ="id";
    private static final String REAL_PROC_DEF_ID_KEY = "realProcDefId";
    private static final String TYPE_ID_KEY = "typeid";

    @Autowired
    private JeecgBaseConfig jeecgBaseConfig;
    @Autowired
    private IExtActFlowDataService extActFlowDataService;
    @Autowired
    private ProcessUtils processUtils;

    /**
     * 流程设计主页方法
     * @param request
     * @param id                 流程表id
     * @param realProcDefId
     * @param token
     * @param startType          流程启动类型，默认 manual
     * @param model
     * @return
     */
    @RequestMapping("/index")
    public String index(HttpServletRequest request,@RequestParam(name = ID_KEY,required = false, defaultValue = "") String id,
                        @RequestParam(name = REAL_PROC_DEF_ID_KEY,required = false, defaultValue = "") String realProcDefId,
                        @RequestParam(name = "token",required = false, defaultValue = "") String token,
                        @RequestParam(name="startType", required = false,defaultValue = "manual") String startType,Model model) {
        // 令牌不写入日志，只记录是否携带
        log.info(" index 登录令牌token： "+(oConvertUtils.isNotEmpty(token) ? "******" : ""));
        // Checks the request's token with the system API and Redis before any page attribute is
        // built.
        TokenUtils.verifyToken(request, sysBaseApi, redisUtil);
        // 获取当前访问的域名服务地址
        String baseUrl = this.getBaseUrl(request);

        // Read straight from the request rather than bound as a parameter, and added only when
        // non-empty, so otherwise the page gets no lowAppId attribute at all.
        String lowAppId = request.getParameter("lowAppId");
        if (oConvertUtils.isNotEmpty(lowAppId)) {
            model.addAttribute("lowAppId", lowAppId);
        }
        model.addAttribute("token",token);
        model.addAttribute("preview","false");
        model.addAttribute("domianURL",baseUrl);
        // 签名密钥只留在服务端，不写入页面
        model.addAttribute("signatureSecret","");
        //id为空，取启动类型参数
        if(StringUtils.isNotEmpty(id)){
            // A non-empty id means an existing process is opened, so the start type is blanked;
            // with id "" the caller's value, or "manual" by default, is passed on.
            startType="";
        }
        model.addAttribute("startType",startType);
        // The type id is fixed to "oa" in both handlers.
        model.addAttribute(TYPE_ID_KEY,"oa");

        model.addAttribute(ID_KEY,id);
        model.addAttribute(REAL_PROC_DEF_ID_KEY,realProcDefId);
        return INDEX_VIEW;
    }

    /**
     * Same view as index, but with preview "true", no start type, an empty realProcDefId, and an
     * id taken from the flow data rather than from the request.
     */
    @RequestMapping("/preview")
    public String preview(HttpServletRequest request,@RequestParam(name = "flowCode",required = false, defaultValue = "") String flowCode,
                          @RequestParam(name = "dataId",required = false) String dataId,
                          @RequestParam(name = "token",required = false, defaultValue = "") String token,Model model) {
        // 令牌不写入日志，只记录是否携带
        log.info(" index 登录令牌token： "+(oConvertUtils.isNotEmpty(token) ? "******" : ""));
        TokenUtils.verifyToken(request, sysBaseApi, redisUtil);
        // 获取当前访问的域名服务地址
        String baseUrl = this.getBaseUrl(request);
        model.addAttribute("token",token);
        model.addAttribute("preview","true");
        model.addAttribute("startType","");
        model.addAttribute("domianURL",baseUrl);
        // 签名密钥只留在服务端，不写入页面
        model.addAttribute("signatureSecret","");

        //查询流程表数据
        ExtActFlowData extActFlowData = findFlowData(flowCode, dataId);
        // Both default to "", so the view still gets instanceId and id when no flow data or no
        // process matches.
        String processId="";
        String instanceId="";
        if(ObjectUtils.isNotEmpty(extActFlowData)){
            instanceId = extActFlowData.getProcessInstId();
            //查询流程表
            ExtActProcess extActProcess = processUtils.getExtActProcessByProcessKey(extActFlowData.getProcessKey());
            if(ObjectUtils.isNotEmpty(extActProcess)){
                processId=extActProcess.getId();
            }
        }
        model.addAttribute("instanceId",instanceId);
        model.addAttribute(TYPE_ID_KEY,"oa");
        model.addAttribute(ID_KEY,processId);
        model.addAttribute(REAL_PROC_DEF_ID_KEY,"");
        return INDEX_VIEW;
    }

    /**
     * 获取当前访问的域名服务地址
     * @param request
     * @return
     */
    private String getBaseUrl(HttpServletRequest request){
        // A gateway header wins and is returned as is, with no scheme, port or context path added.
        String baseUrl;
        String x_gateway_base_path = request.getHeader("X_GATEWAY_BASE_PATH");
        if(oConvertUtils.isNotEmpty(x_gateway_base_path)){
            logger.info("x_gateway_base_path = " + x_gateway_base_path);
            baseUrl = x_gateway_base_path;
            return baseUrl;
        }
        // A forwarded scheme header overrides the request's own scheme, e.g. "https" from a proxy
        // in front of a plain-http server.
        String scheme = request.getHeader("X-Forwarded-Scheme");
        if (oConvertUtils.isEmpty(scheme)){
            scheme = request.getScheme();
        }
        String serverName = request.getServerName();
        int serverPort = request.getServerPort();
        String contextPath = request.getContextPath();
        if (80 == serverPort){
            baseUrl = scheme + "://" + serverName + contextPath;
        } else{
            baseUrl = scheme + "://" + serverName + ":" + serverPort + contextPath;
        }
        logger.info("================getBaseUrl==============: "+baseUrl);
        return baseUrl;
    }

    /**
     * 根据关联编码和表单数据id查询
     *
     * @param relationCode
     * @param formDataId
     * @return
     */
    private ExtActFlowData findFlowData(String relationCode,String formDataId) {
        // Both conditions are ANDed; getOne returns null when no row matches and, in
        // MyBatis-Plus's default form, throws when more than one does.
        LambdaQueryWrapper<ExtActFlowData> columnConditionMapQueryWrapper = new LambdaQueryWrapper<>();
        columnConditionMapQueryWrapper.eq(ExtActFlowData::getRelationCode, relationCode);
        columnConditionMapQueryWrapper.eq(ExtActFlowData::getFormDataId, formDataId);
        return extActFlowDataService.getOne(columnConditionMapQueryWrapper);
    }

}
