/*
 * Renders the custom process designer page. index fills a map with the request's id, token,
 * optional lowAppId, tenant id, base URL, process category and bound form code. It then verifies
 * the token and hands the map to the designer.ftl FreeMarker template. getBaseUrl supplies the URL
 * either from a gateway header or from the request's scheme, host, port and context path.
 */
package org.jeecg.modules.act.designer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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

/**
 * 自定义流程设计器
 *
 */

@Slf4j
@Controller("designerNewController")
@RequestMapping("/act/designer")
public class DesignerNewController {

	/**
	 * A commons-logging logger kept beside the Lombok log; in this class it writes only the token
	 * debug line.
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
	 * 流程设计器入口
	 * @param request  请求参数
	 * @param response  返回
	 * @param id   流程id
	 * @param token  token值
	 * @throws Exception
	 */
	@RequestMapping("/index")
	public void index(HttpServletRequest request, HttpServletResponse response,
					  @RequestParam(name = "id", required = false, defaultValue = "") String id,
					  @RequestParam(name = "token", required = false, defaultValue = "") String token) throws Exception
	{

		// Every key put into this map becomes a variable in the designer.ftl template.
		Map content = new HashMap(5);

		content.put("id", id);
		content.put("token", token);

		//lowAppId：流程xml在低代码应用里的标识（可选）
		String lowAppId = request.getParameter("lowAppId");
		// lowAppId is put only when the parameter is non-empty, so the template otherwise sees no
		// such variable.
		if(oConvertUtils.isNotEmpty(lowAppId)) {
			content.put("lowAppId", lowAppId);
		}

		//租户id
		String tenantId = TokenUtils.getTenantIdByRequest(request);
		content.put("tenantId", tenantId);

		//域名
		String domianURL = getBaseUrl(request);
		content.put("domianURL", domianURL);

		//根据流程ID获取分类ID
		if(oConvertUtils.isNotEmpty(id)){
            ExtActProcess process = extActProcessService.getById(id);
            content.put("typeid", oConvertUtils.getString(process.getProcessType(),"test"));
        }else{
            // With no process id, the category defaults to "test", the same fallback used for a
            // process without a type.
            content.put("typeid", "test");
        }

		//根据流程ID查询表单信息
		String desformCode = extActProcessFormService.queryFormTableNameByProcessId(id);
		log.debug(" 查询表单设计器对应的表单  desformCode = " + desformCode);
		if(desformCode!=null){
			content.put("desformCode", desformCode);
		}else{
			String onlineCode = extActProcessFormService.queryOnlineFormTableNameByProcessId(id);
			log.debug(" 查询Online表单对应的表名  onlineCode = " + onlineCode);
			if(onlineCode!=null){
				content.put("onlineCode", onlineCode);
			}
		}

		// A non-empty token is logged as ******, while an empty one is logged as its empty value.
		commonsLog.debug(" index 登录令牌token： " + (oConvertUtils.isNotEmpty(token) ? "******" : token));
		// Verification runs after the model is built and before rendering, so the page is written
		// only if this call returns normally.
		TokenUtils.verifyToken(request, sysBaseAPI, redisUtil);
		FreemarkerPageRenderer.renderPage(request, response, "templates/desflow/designer.ftl", content);
	}
	
	/**
	 * 获取项目基础url
	 */
	private String getBaseUrl(HttpServletRequest request) {
		// 网关访问时获取的项目地址
		String x_gateway_base_path = request.getHeader("X_GATEWAY_BASE_PATH");
		// A non-empty gateway header is returned unchanged and overrides the scheme, host, port
		// and context path.
		if(oConvertUtils.isNotEmpty(x_gateway_base_path)) {
			log.info("x_gateway_base_path = " + x_gateway_base_path);
			return x_gateway_base_path;
		}
		//经代理转发时的协议 http或https
		String scheme = request.getHeader("X-Forwarded-Scheme");
		// X-Forwarded-Scheme is preferred so that a proxy in front of the server keeps its scheme,
		// for example https, in the URL.
		if(oConvertUtils.isEmpty(scheme)){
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

}
