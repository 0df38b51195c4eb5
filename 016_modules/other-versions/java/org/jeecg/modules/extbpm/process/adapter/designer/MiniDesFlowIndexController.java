/*
 * Renders the mini flow-designer page for two cases, editing or starting a flow through index and
 * viewing an existing flow through preview. Both handlers check the request token first, then fill
 * the Spring model with page attributes and return the same view. getBaseUrl gives both handlers
 * the address the page uses to call back. preview first finds the flow data row for the given flow
 * code and data id, then the process definition row, and takes the instance and process ids from
 * them.
 */
package org.jeecg.modules.extbpm.process.adapter.designer;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.config.JeecgBaseConfig;
import org.jeecg.modules.extbpm.process.adapter.enums.StartEventType;
import org.jeecg.modules.extbpm.process.adapter.model.MiniDesRequest;
import org.jeecg.modules.extbpm.process.entity.ExtActFlowData;
import org.jeecg.modules.extbpm.process.entity.ExtActProcess;
import org.jeecg.modules.extbpm.process.service.IExtActFlowDataService;
import org.jeecg.modules.extbpm.service.ProcessUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller("miniDesFlowIndexController")
@RequestMapping("/act/designer/miniDesFlow")
public class MiniDesFlowIndexController {
    private final static Logger logger = LoggerFactory.getLogger(MiniDesFlowIndexController.class);

    private final static Log log = LogFactory.getLog(MiniDesFlowIndexController.class);

    @Lazy
    @Autowired
    private ISysBaseAPI sysBaseApi;
    @Lazy
    @Autowired
    private RedisUtil redisUtil;

    /*** 视图名称*/
    private static final String viewName = "joa/miniDesFlow/index";
    /*** 流程ID参数名*/
    private static final String idParam = "id";
    /*** 版本ID参数名*/
    private static final String realProcDefIdParam = "realProcDefId";
    /*** 分类参数名*/
    private static final String typeIdParam = "typeid";

    @Autowired
    private JeecgBaseConfig jeecgBaseConfig;
	@Autowired
	private IExtActFlowDataService extActFlowDataService;
	@Autowired
	private ProcessUtils processUtils;
    /**
     * 初始化流程
     * @param request
     * @param model
     * @param miniDesRequest
     * @return
     */
    @RequestMapping("/index")
    public String index(HttpServletRequest request, Model model, MiniDesRequest miniDesRequest) {
        log.info(" index 登录令牌token： ******");
        // The token check runs before any attribute is added to the model.
        TokenUtils.verifyToken(request, sysBaseApi, redisUtil);
        String domainUrl = getBaseUrl(request);
        String lowAppId = request.getParameter("lowAppId");
        // lowAppId is put in the model only when present, so otherwise the attribute is absent
        // rather than empty.
        if(oConvertUtils.isNotEmpty(lowAppId)) {
            model.addAttribute("lowAppId", lowAppId);
        }
        model.addAttribute("token", miniDesRequest.getToken());
        model.addAttribute("tenantId", miniDesRequest.getTenantId());
        model.addAttribute("preview", "false");
        model.addAttribute("domianURL", domainUrl);
        // 签名密钥只留在服务端，不写入页面
        model.addAttribute("signatureSecret", "");
		model.addAttribute("startType",miniDesRequest.getStartType());
		model.addAttribute("signName",miniDesRequest.getSignName());
		// For button-started flows an explicit customProcessId wins. Otherwise the request id is
		// used, but only when a process form is registered for it, so an unknown id leaves
		// customProcessId unset.
		if(StartEventType.buttonEvent.name().equals(miniDesRequest.getStartType())){
			if(oConvertUtils.isNotEmpty(miniDesRequest.getCustomProcessId())){
				model.addAttribute("customProcessId",miniDesRequest.getCustomProcessId());
			} else if(processUtils.selectProcessFormByProcessId(miniDesRequest.getId())!=null){
				model.addAttribute("customProcessId",miniDesRequest.getId());
			}
		}
		// 子表请求
		if(StartEventType.subEvent.name().equals(miniDesRequest.getStartType()) && oConvertUtils.isNotEmpty(miniDesRequest.getCustomProcessId())){
			model.addAttribute("customProcessId",miniDesRequest.getCustomProcessId());
		}
        model.addAttribute("formCode",miniDesRequest.getFormCode());
        model.addAttribute("formName",miniDesRequest.getFormName());
        model.addAttribute("titleField",miniDesRequest.getTitleField());
        model.addAttribute("formTableId",miniDesRequest.getFormTableId());
        model.addAttribute("subFormTableObject", miniDesRequest.getSubFormTableObject());
        model.addAttribute("isLowApp",miniDesRequest.getIsLowApp());
        model.addAttribute("toHistory",miniDesRequest.getToHistory());

        // The category is fixed to "oa" whatever the request contains.
        model.addAttribute(typeIdParam, "oa");
        model.addAttribute(idParam, miniDesRequest.getId());
        model.addAttribute(realProcDefIdParam, miniDesRequest.getRealProcDefId());
        return viewName;
    }


    /**
     * 预览流程
     * @param request
     * @param miniDesRequest
     * @param model
     * @return
     */
    @RequestMapping("/preview")
    public String preview(HttpServletRequest request, MiniDesRequest miniDesRequest, Model model) {
        log.info(" index 登录令牌token： ******");
        TokenUtils.verifyToken(request, sysBaseApi, redisUtil);
        String domainUrl = getBaseUrl(request);

        model.addAttribute("token", miniDesRequest.getToken());
        model.addAttribute("preview", "true");
		// Preview passes an empty startType and never sets customProcessId, so neither start-event
		// branch from index applies here.
		model.addAttribute("startType","");
        model.addAttribute("domianURL", domainUrl);
        // 签名密钥只留在服务端，不写入页面
        model.addAttribute("signatureSecret", "");

		// Both ids default to empty strings, so the page gets blank values when no flow data or
		// process row is found.
		String instanceId = "";
		String processId = "";
		// The lookup goes from the flow data row, by relation code and form data id, to its
		// process key, and from there to the process record, whose id becomes the page id.
		ExtActFlowData flowData = queryFlowData(miniDesRequest.getFlowCode(), miniDesRequest.getDataId());
		if (ObjectUtils.isNotEmpty(flowData)) {
			instanceId = flowData.getProcessInstId();
			ExtActProcess extActProcessByProcessKey = processUtils.getExtActProcessByProcessKey(flowData.getProcessKey());
			if (ObjectUtils.isNotEmpty(extActProcessByProcessKey)) {
				processId = extActProcessByProcessKey.getId();
			}
		}
		model.addAttribute("instanceId",instanceId);

        model.addAttribute(typeIdParam, "oa");
        model.addAttribute(idParam, processId);
        model.addAttribute(realProcDefIdParam, "");
        return viewName;
    }

    /**
     * 获取基础访问地址
     * @param request
     * @return
     */
    private String getBaseUrl(HttpServletRequest request){
        // A gateway base path header takes priority and is returned as it is, without scheme, port
        // or context path added.
        String x_gateway_base_path = request.getHeader("X_GATEWAY_BASE_PATH");
        if (oConvertUtils.isNotEmpty(x_gateway_base_path)) {
            logger.info("x_gateway_base_path = " + x_gateway_base_path);
            return x_gateway_base_path;
        }

        // A scheme forwarded by a proxy is preferred over the scheme of the incoming connection.
        String base = request.getHeader("X-Forwarded-Scheme");
        if (oConvertUtils.isEmpty(base)) {
            base = request.getScheme();
        }
        String serverName = request.getServerName();
        int port = request.getServerPort();
        String ctxPath = request.getContextPath();
        Object uri = null;
        String url = null;
        if(80 == port){
            url = base+"://" + serverName + ctxPath;
        }else{
            url = base+"://" + serverName + ":" + port + ctxPath;
        }
        logger.info("================getBaseUrl==============: " + url);
        return url;
    }

	/**
	 * 根据关联编码和表单数据ID查询数据
	 * @param relationCodeParam
	 * @param formDataIdParam
	 * @return
	 */
	private ExtActFlowData queryFlowData(String relationCodeParam, String formDataIdParam) {
		ExtActFlowData flowDataQuery = null;
		LambdaQueryWrapper<ExtActFlowData> queryWrapper = new LambdaQueryWrapper<>();
		queryWrapper.eq(ExtActFlowData::getRelationCode, relationCodeParam);
		queryWrapper.eq(ExtActFlowData::getFormDataId, formDataIdParam);
		// Both conditions must match. No match gives null, and with MyBatis-Plus defaults more
		// than one matching row makes getOne throw.
		flowDataQuery = extActFlowDataService.getOne(queryWrapper);
		return flowDataQuery;
	}
}
