/*
 * Renders the Freemarker pages of the drag designer, viewer, share and list screens. Each handler
 * checks the request token through the token client and fills a model map with the page id, a
 * component name ("DragEngine" to edit, "ViewEngine" to view) and a style. It then hands the map
 * to renderView, which adds shared settings and renders a template. The designer entries first
 * pass checkAuth, which renders error.ftl and stops the handler when the saas mode denies editing.
 * shareView picks between login verification and share-token verification.
 */
package org.jeecg.modules.drag.controller;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jeecg.modules.drag.entity.OnlDragPage;
import org.jeecg.modules.drag.service.IOnlDragPageService;
import org.jeecg.modules.drag.service.IOnlDragShareService;
import org.jeecg.modules.drag.util.AiUtil;
import org.jeecg.modules.drag.util.Base64Util;
import org.jeecg.modules.drag.util.FreemarkerResponder;
import org.jeecg.modules.drag.util.SpringContextUtils;
import org.jeecg.modules.drag.util.TokenHelper;
import org.jeecg.modules.drag.util.ValueUtil;
import org.jeecg.modules.jmreport.common.annotation.JimuNoLoginRequired;
import org.jeecg.modules.jmreport.common.util.SqlInjectionUtil;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.config.vo.GaoDeApi;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 大屏设计器及预览、分享页面跳转
 *
 */
@Slf4j
@Controller("dragIndexController")
@RequestMapping({"/jimubi", "/drag"})
@AllArgsConstructor
public class DragIndexController {
	// Commons logger used for the masked token lines in view and share, next to the Lombok log
	// used elsewhere.
	private static final Log commonsLog = LogFactory.getLog(DragIndexController.class);

	// Model-map keys shared by every handler and renderView; the templates read their values under
	// these names.
	public static final String PAGE_ID = "pageId";

	public static final String COMP_NAME = "compName";

	public static final String STYLE = "style";

	public static final String SYS_PARAMS = "sysParams";

	// @Lazy makes Spring inject a proxy, so the token client bean is resolved on first call rather
	// than at controller creation.
	@Lazy
	@Autowired
	private JmReportTokenClient onlDragTokenClient;
	@Autowired
	private JmReportBaseConfig jmBaseConfig;

	@Autowired
	private IOnlDragShareService onlDragShareService;
	@Autowired
    private IOnlDragPageService onlDragPageService;
	
	/**
	 * 跳转主页面
	 *
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	@RequestMapping("/index")
	public void index(HttpServletRequest request, HttpServletResponse response,
					  @RequestParam(name = PAGE_ID, required = false, defaultValue = "") String id,
					  @RequestParam(name = "token", required = false, defaultValue = "") String token) throws Exception {
		//校验Token登录是否有效
		onlDragTokenClient.verifyToken(request);
		//校验编辑权限，无权限时渲染错误页面
		if (!this.checkAuth(request, response, id, "default")) {
			return;
		}
		Map content = new HashMap(5);
		// With no firewall section the data-source flag defaults to true; it reaches the template
		// as the string "true" or "false".
		boolean dataSourceSafe = jmBaseConfig.getFirewall() != null ? jmBaseConfig.getFirewall().getDataSourceSafe().booleanValue() : true;
		String domainUrl = AiUtil.getDomainUrl(request);
		content.put("token", token);
		content.put("domainURL", domainUrl);
		content.put("dataSourceSafe", String.valueOf(dataSourceSafe));
		content.put(PAGE_ID, id);
		content.put(COMP_NAME, "DragEngine");
		content.put(STYLE, "drag");
		this.renderView(request, response, content, "templates/drag/view/index.ftl");
	}

	/**
	 * 跳转大屏主页面
	 *
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	@RequestMapping("/bigindex")
	public void bigIndex(HttpServletRequest request, HttpServletResponse response,
		@RequestParam(name = PAGE_ID, required = false, defaultValue = "") String id,
		@RequestParam(name = "token", required = false, defaultValue = "") String token) throws Exception {
		//校验Token登录是否有效
		onlDragTokenClient.verifyToken(request);
		//校验编辑权限，无权限时渲染错误页面
		if (!this.checkAuth(request, response, id, "bigScreen")) {
			return;
		}
		Map content = new HashMap(5);
		boolean dataSourceSafe = jmBaseConfig.getFirewall() != null ? jmBaseConfig.getFirewall().getDataSourceSafe().booleanValue() : true;
		String domainUrl = AiUtil.getDomainUrl(request);
		content.put("token", token);
		content.put("domainURL", domainUrl);
		content.put("dataSourceSafe", String.valueOf(dataSourceSafe));
		content.put(PAGE_ID, id);
		content.put(COMP_NAME, "DragEngine");
		// bigIndex differs from index only in this style value and in the style passed to
		// checkAuth for the error page.
		content.put(STYLE, "bigScreen");
		this.renderView(request, response, content, "templates/drag/view/index.ftl");
	}

	/**
	 * 登录后的开放访问
	 *
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	@JimuNoLoginRequired
	@RequestMapping("/view")
	public void view(HttpServletRequest request, HttpServletResponse response,
		@RequestParam(name = PAGE_ID, required = false, defaultValue = "") String id,
		@RequestParam(name = "token", required = false, defaultValue = "") String token) throws Exception {
		// Only a mask is logged, never the token value itself.
		commonsLog.info(" view 登录令牌token： ******");
		onlDragTokenClient.verifyToken(request);
		Map content = new HashMap(5);
		String domainUrl = AiUtil.getDomainUrl(request);
		content.put("domainURL", domainUrl);
		content.put("token", token);
		content.put(PAGE_ID, id);
		content.put(COMP_NAME, "ViewEngine");
		// The style is looked up only for a non-empty id; with an empty id the STYLE key stays
		// absent from the model.
		if (ValueUtil.isNotEmpty(id)) {
			content.put(STYLE, onlDragShareService.getPageStyle(id));
		}
		this.renderView(request, response, content, "templates/drag/view/index.ftl");
	}

	/**
	 * 分享登录后的权限访问
	 *
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	@RequestMapping("/share")
	public void share(HttpServletRequest request, HttpServletResponse response,
		@RequestParam(name = PAGE_ID, required = false, defaultValue = "") String id,
		@RequestParam(name = "token", required = false, defaultValue = "") String token) throws Exception {
		commonsLog.info(" share 登录令牌token： ******");
		onlDragTokenClient.verifyToken(request);
		Map content = new HashMap(5);
		String domainUrl = AiUtil.getDomainUrl(request);
		content.put("domainURL", domainUrl);
		// Unlike view, no token entry is put here, so renderView reads null from
		// content.get("token") when building sysParams.
		content.put(PAGE_ID, id);
		content.put(COMP_NAME, "ViewEngine");
		if (ValueUtil.isNotEmpty(id)) {
			content.put(STYLE, onlDragShareService.getPageStyle(id));
		}
		this.renderView(request, response, content, "templates/drag/view/index.ftl");
	}

	/**
	 * [main]图表分享页面
	 *
	 * @param request
	 * @param response
	 * @param id
	 * @throws Exception
	 */
	@JimuNoLoginRequired
	@RequestMapping("/share/view/{id}")
	public void shareView(HttpServletRequest request, HttpServletResponse response, @PathVariable("id") String id,
						  @RequestParam(name = "token", required = false, defaultValue = "") String token) throws Exception {
		// A failed or throwing login check leaves this false, so an anonymous visitor falls
		// through to the share-token branch instead of getting an error.
		Boolean verifyToken = false;
		try {
			verifyToken = onlDragTokenClient.verifyToken(request);
		} catch (Exception e) {
			log.debug("【Token登录校验】校验失败: {}", e.getMessage(), e);
		}
		Map content = new HashMap(5);
		String pageStyle = "default";
		//Token不为空且登录校验通过
		if (!ValueUtil.isEmpty(token) && verifyToken) {
			// The logged-in path needs both a non-empty token parameter and a passing login check;
			// verifyPage returns the page style and, on denial, an errorMsg.
			Map verifyMap = onlDragShareService.verifyPage(id, request);
			pageStyle = (String)verifyMap.get("pageStyle");
			//校验错误信息不为空，使用错误FTL展示
			if (verifyMap.containsKey("errorMsg")) {
				content.put("errorMsg", verifyMap.get("errorMsg"));
				content.put(STYLE, pageStyle);
				this.renderView(request, response, content, "templates/drag/view/error.ftl");
				return;
			}
		} else {
			Map verifyMap = onlDragShareService.verifyShareToken(id, request);
			pageStyle = (String)verifyMap.get("pageStyle");
			// The effectiveToken entry is cast and unboxed, so the share-token result has to carry
			// it.
			boolean effectiveShareToken = ((Boolean) verifyMap.get("effectiveToken")).booleanValue();
			if (!effectiveShareToken) {
				content.put("errorMsg", verifyMap.get("errorMsg"));
				content.put(STYLE, pageStyle);
				this.renderView(request, response, content, "templates/drag/view/error.ftl");
				return;
			}
			//存在预览密钥时返回前端
			if (verifyMap.containsKey("previewLock")) {
				content.put("previewLock", verifyMap.get("previewLock"));
			}
		}

		String domainUrl = AiUtil.getDomainUrl(request);
		content.put("domainURL", domainUrl);
		content.put("token", token);
		content.put(PAGE_ID, id);
		content.put(COMP_NAME, "ViewEngine");
		// The style comes from whichever verify result ran, replacing the initial "default".
		content.put(STYLE, pageStyle);
		this.renderView(request, response, content, "templates/drag/view/index.ftl");
	}

	/**
	 * 跳转列表页面
	 *
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	@RequestMapping("/list")
	public void list(HttpServletRequest request,HttpServletResponse response) throws Exception{
		Map content = new HashMap(5);
		// The list page takes token and tenant straight from the token client without calling
		// verifyToken first.
		String token = onlDragTokenClient.getToken();
		String tenantId = onlDragTokenClient.getTenantId();
		content.put("token", token);
		content.put("tenantId", tenantId);
		// 是否存在外部实现
		content.put("hasExternalImpl", SpringContextUtils.hasExternalServiceImpl());
		this.renderView(request,response,content,"templates/drag/list/list.ftl");
	}

	/**
	 * 校验编辑权限
	 * @param request
	 * @param response
	 * @param id
	 * @return
	 * @throws Exception
	 */
	private boolean checkAuth(HttpServletRequest request, HttpServletResponse response, String id,String style) throws Exception {
		// With no id, or an id that matches no page, there is nothing to protect and access is
		// granted.
		if (ValueUtil.isEmpty(id)) {
			return true;
		}
		OnlDragPage page = onlDragPageService.getById(id);
		if (ValueUtil.isEmpty(page)) {
			return true;
		}
		boolean hasAuth = true;
		// Any saas mode other than "tenant" or "created" leaves hasAuth true, so editing is open.
		String saasMode = jmBaseConfig.getSaasMode();
		// 如果是保护模式 增加编辑权限验证
		if ("tenant".equals(saasMode)) {
			// 本租户
			int currentTenantId = ValueUtil.toInt(TokenHelper.resolveUser(request));
			Integer pageTenantId = page.getTenantId();
			// The assignment inside the condition both stores and tests the result in hasAuth.
			if (hasAuth = (pageTenantId != null && pageTenantId.intValue() == currentTenantId)) {
				//===================【本大屏归属租户信息】存在且与当前租户一致===================
			} else {
				//===================【本大屏归属租户信息】不一致时，无权编辑===================
				log.warn("【大屏设计页越权拦截】租户[{}]尝试编辑不属于本租户的页面[{}](归属租户[{}])", currentTenantId, id, pageTenantId);
			}
		} else if ("created".equals(saasMode)) {
			String currentUser = onlDragTokenClient.getUsername(request);
			String createBy = page.getCreateBy();
			// User "admin" passes for any page; otherwise the current user must be non-empty and
			// equal the page's createBy.
			if (hasAuth = ("admin".equals(currentUser) || (ValueUtil.isNotEmpty(currentUser) && currentUser.equals(createBy)))) {
				//===================超级管理员或创建人本人，赋予权限===================
			} else {
				//===================创建人和当前用户不一致时，校验不通过===================
				log.warn("【大屏设计页越权拦截】用户[{}]尝试编辑不属于自己的页面[{}](创建人[{}])", currentUser, id, createBy);
			}
		}
		// On denial this method renders the error page itself and returns false, so callers must
		// return without writing to the response.
		if (!hasAuth) {
			this.renderError(request, response, style);
			return false;
		}
		return true;
	}

	//渲染错误FTL页面（style 参数区分大屏及普通大屏）
	private void renderError(HttpServletRequest request, HttpServletResponse response,String style) throws Exception {
		// The style lets error.ftl pick the layout of the screen being denied.
		Map content = new HashMap(2);
		content.put("errorMsg", "您无权访问该页面，仅创建人可进入设计器编辑！");
		content.put(STYLE, style);
		renderView(request, response, content, "templates/drag/view/error.ftl");
	}
	  
	// Every enrichment failure is caught and logged, its message goes into the model as "message",
	// and the page is still rendered.
	private void renderView(HttpServletRequest request, HttpServletResponse response, Map content, String viewName) throws Exception {
		try {
			// A null or empty model is replaced so the puts below have a map to write into.
			if (ValueUtil.isEmptyMap(content)) {
				content = new HashMap(5);
			}
			log.debug(" toPath content Config JSON : {}", content);
			String customPrePath = jmBaseConfig.getCustomPrePath();
			log.debug("customPrePath: {}", customPrePath);
			// The prefix is normalized: "jmreport" becomes "/jmreport"; an empty one is stored as
			// "".
			if (ValueUtil.isNotEmpty(customPrePath) && !customPrePath.startsWith("/")) {
				customPrePath = "/" + customPrePath;
			}
			content.put("base", request.getContextPath());
			content.put("customPrePath", ValueUtil.getString(customPrePath, ""));
			String signatureSecret = AiUtil.getSignatureSecret(jmBaseConfig);
			// The signature secret is Base64-encoded before it enters the model.
			content.put("signatureSecret", Base64Util.encode(signatureSecret));
			String tenantId = onlDragTokenClient.getTenantId();
			if (ValueUtil.isNotEmpty(tenantId)) {
				content.put("tenantId", tenantId);
			}
			//自定义API接口请求Header
			HttpHeaders headers = onlDragTokenClient.customApiHeader();
			if (ValueUtil.isNotEmpty(headers)) {
				// Each header name maps to its values joined by commas, e.g. X-A with values a and
				// b gives "a,b"; the map is then written as JSON and Base64-encoded.
				Map<String, String> headerMap = headers.headerSet().stream()
				.collect(Collectors.toMap(Map.Entry::getKey, e -> String.join(",", e.getValue())));
				
				ObjectMapper objectMapper = new ObjectMapper();
				String headerJson = objectMapper.writeValueAsString(headerMap);
				String base64Str = ValueUtil.toBase64(headerJson);
				content.put("jimubiCustomHeader", base64Str);
			}
			//高德地图API数据
			GaoDeApi gaoDeApi = jmBaseConfig.getGaoDeApi();
			log.debug(" gaoDeApi : {}", gaoDeApi);
			// The map API settings go to the page as Base64 of their JSON form, and only when
			// configured.
			if (ValueUtil.isNotEmpty(gaoDeApi)) {
				ObjectMapper objectMapper = new ObjectMapper();
				String jsonStr = objectMapper.writeValueAsString(gaoDeApi);
				String gdBase64Str = ValueUtil.toBase64(jsonStr);
				content.put("jimubiGdConfig", gdBase64Str);
			}
			//用户系统参数 - Token Base64处理后获取系统参数
			String token = ValueUtil.toBase64(content.get("token"));
			Map userInfo = onlDragTokenClient.getUserInfo(token);
			//用户信息
			ObjectMapper objectMapper = new ObjectMapper();
			String headerJson = objectMapper.writeValueAsString(userInfo);
			content.put(SYS_PARAMS, headerJson);
			//自定义logo图标
			Object customLogo = SqlInjectionUtil.loadX(request);
			if (ValueUtil.isNotEmpty(customLogo)) {
				// A non-empty logo value is stored as its toString form.
				content.put("jimubiCustomLogo", customLogo.toString());
			}
			//连接超时时间
			Integer connectTimeout = jmBaseConfig.getConnectTimeout();
			// A timeout is passed on only when set and above zero.
			if (connectTimeout != null && connectTimeout.intValue() > 0) {
				content.put("connectTimeout", connectTimeout);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			content.put("message", e.getMessage());
		}
		//渲染页面
		FreemarkerResponder.render(request, response, viewName, content);
	}
}
