/*
 * Serves three pages: the configuration workbench, the chat share page and the report page. Each
 * handler resolves the base path, token and tenant id from the request, sets a freshly signed
 * ticket cookie, adds the user name and chart type list, and renders a FreeMarker template. The
 * workbench also gets permission flags and the SaaS mode, while the chat and report pages pass
 * conversationId through. Token and tenant lookups share one query, then header, then cookie
 * search.
 */
package org.jeecg.modules.chat2bi.web;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.chat2bi.ask.permission.PermissionHelper;
import org.jeecg.modules.chat2bi.common.Chat2biChartType;
import org.jeecg.modules.chat2bi.common.Chat2biSaasContext;
import org.jeecg.modules.chat2bi.common.Chat2biTicketUtils;
import org.jeecg.modules.chat2bi.common.Chat2biUrlUtil;
import org.jeecg.modules.chat2bi.common.Chat2biViewFreemarker;
import org.jeecg.modules.jmreport.api.JmReportTokenServiceI;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 3 类独立页面：配置 / 陪聊 / 报表
 *
 * <p>渲染 3 个独立入口:
 * <ul>
 *   <li>{@code /index}    配置工作台</li>
 *   <li>{@code /chat}     陪聊分享页</li>
 *   <li>{@code /report}   报表页</li>
 * </ul>
 *
 * <p>每次渲染都会下发一枚页面 ticket Cookie。
 */
@Slf4j
@RestController("chat2biPageController")
@RequestMapping("/jimu/chat2bi")
public class PageController {

	/**
	 * These header names also serve as cookie names in resolveToken.
	 */
	private static final String TOKEN_HEADER = "X-Access-Token";
	private static final String TENANT_HEADER = "X-Tenant-Id";

	/** getRoles 需 JmReportTokenServiceI；该 Bean 可能不存在，故非必需 */
	@Lazy
	@Autowired(required = false)
	private JmReportTokenServiceI tokenService;
	@Autowired
	private PermissionHelper permHelper;
	@Autowired
	private Chat2biSaasContext saasContext;

	/**
	 * GET "/index"：配置工作台页面
	 *
	 * <p>向模板透传 token / tenantId、配置与权限相关开关、SaaS 模式、当前用户名和图表类型清单。</p>
	 */
	@GetMapping("/index")
	public void index(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Map<String, Object> model = new HashMap<>(8);
		// 提供访问的根目录 / 用于页面中静态资源访问
		// 使用 ${baseUrl} 获取根路径
		String baseUrl = Chat2biUrlUtil.getBaseUrl(request);
		// base can differ from baseUrl behind a gateway; see resolveBasePath.
		model.put("base", resolveBasePath(request));
		model.put("baseUrl", baseUrl);
		// 把 token 也返回给 ftl
		String token = resolveToken(request, "token", TOKEN_HEADER);
		// An empty string when nothing is found, so the template always gets a value.
		model.put("token", token);
		// 把 tenantId 也返回给 ftl
		model.put("tenantId", resolveTenantId(request));
		// 下发页面 ticket Cookie
		issueTicketCookie(request, response);
		// 是否可进入配置工作台：当前用户是否为 chat2bi 用户
		model.put("canConfig", hasConfigPermission(request));
		// 是否可进入权限配置子页（需 jimu:chat2bi:permEdit 权限）
		model.put("canPermEdit", permHelper.hasPermissionCode(request, "jimu:chat2bi:permEdit"));
		// 是否可编辑全部助理
		model.put("canEditAllAssistants", permHelper.isAdmin(saasContext.getUsername(request), currentRoles(request)));
		// 注入 SaaS 模式
		model.put("saasMode", saasContext.getSaasMode());
		// 注入当前用户名
		model.put("username", saasContext.getUsername(request));
		// 注入图表类型清单
		model.put("chartTypes", Chat2biChartType.toJsonForFrontend());
		// Rendering writes and flushes the body, which commits the response. The ticket cookie
		// header must therefore be added before this call.
		Chat2biViewFreemarker.view(request, response, "templates/chat2bi/index.ftl", model);
	}

	/**
	 * GET "/chat"：陪聊分享页面（无需登录）
	 *
	 * <p><b>可选 query：</b>{@code conversationId} 指定会话 ID。</p>
	 */
	@org.jeecg.modules.jmreport.common.annotation.JimuNoLoginRequired
	@GetMapping("/chat")
	public void chat(HttpServletRequest request,
					  HttpServletResponse response) throws Exception {
		Map<String, Object> model = new HashMap<>(8);
		String baseUrl = Chat2biUrlUtil.getBaseUrl(request);
		model.put("base", resolveBasePath(request));
		model.put("baseUrl", baseUrl);
		// token 依次从 query、header、Cookie 读取
		model.put("token", resolveToken(request, "token", TOKEN_HEADER));
		// Falls back to the SaaS context's tenant when the request names none.
		model.put("tenantId", resolveTenantId(request));
		// 每次渲染重新下发页面 ticket Cookie
		issueTicketCookie(request, response);
		// 注入当前用户名
		model.put("username", saasContext.getUsername(request));
		// 可选：上层嵌入方指定 conversationId
		String convId = request.getParameter("conversationId");
		// FreeMarker fails on missing values unless they are defaulted, so null becomes an empty
		// string.
		model.put("conversationId", convId == null ? "" : convId);
		// 注入图表类型清单
		model.put("chartTypes", Chat2biChartType.toJsonForFrontend());
		Chat2biViewFreemarker.view(request, response, "templates/chat2bi/chat/chat-share.ftl", model);
	}

	/**
	 * GET "/report"：报表页
	 *
	 * <p>渲染 templates/chat2bi/chat/report.ftl，{@code conversationId} 透传到模板变量。</p>
	 */
	@GetMapping("/report")
	public void report(HttpServletRequest request,
					   HttpServletResponse response) throws Exception {
		Map<String, Object> model = new HashMap<>(8);
		String baseUrl = Chat2biUrlUtil.getBaseUrl(request);
		model.put("base", resolveBasePath(request));
		model.put("baseUrl", baseUrl);
		model.put("token", resolveToken(request, "token", TOKEN_HEADER));
		model.put("tenantId", resolveTenantId(request));
		// 同 chat 页，下发页面 ticket Cookie
		issueTicketCookie(request, response);
		model.put("username", saasContext.getUsername(request));
		String convId = request.getParameter("conversationId");
		// Passed through unchecked, exactly as the chat page does.
		model.put("conversationId", convId == null ? "" : convId);
		// 注入图表类型清单
		model.put("chartTypes", Chat2biChartType.toJsonForFrontend());
		Chat2biViewFreemarker.view(request, response, "templates/chat2bi/chat/report.ftl", model);
	}

	// ────────────────────────────────────────────────────────────────
	//   Helpers
	// ────────────────────────────────────────────────────────────────

	/**
	 * 签发页面 ticket 并以 Cookie（path=contextPath，SameSite=Lax）下发。
	 */
	private void issueTicketCookie(HttpServletRequest request, HttpServletResponse response) {
		// Signs with the per-process random secret, not the host's configured secret.
		String secret = Chat2biTicketUtils.getSignatureSecret();
		org.springframework.http.ResponseCookie ticketCookie = org.springframework.http.ResponseCookie
			.from(Chat2biTicketUtils.ticketCookieName(), Chat2biTicketUtils.issuePageTicket(secret))
			.path(request.getContextPath())
			.sameSite("Lax")
			.build();
		// Sent as a raw Set-Cookie header because the servlet Cookie API has no SameSite
		// attribute. With no max age set, the ticket is a session cookie.
		response.addHeader(org.springframework.http.HttpHeaders.SET_COOKIE, ticketCookie.toString());
	}

	/**
	 * 优先 query param，fallback 到指定 header，最后兜底读 Cookie；都没有返回空串。
	 */
	private String resolveToken(HttpServletRequest request, String paramName, String headerName) {
		// The query parameter wins over the header: ?token=a with header value b returns a.
		String v = request.getParameter(paramName);
		if (hasText(v)) {
			return v;
		}
		v = request.getHeader(headerName);
		if (hasText(v)) {
			return v;
		}
		// Cookie 名按 header 名或参数名匹配（忽略大小写）
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie c : cookies) {
				// The first cookie with a matching name and a non-blank value wins. Matching
				// ignores case, so cookies named token or x-access-token both count.
				if ((headerName.equalsIgnoreCase(c.getName()) || paramName.equalsIgnoreCase(c.getName()))
						&& hasText(c.getValue())) {
					return c.getValue();
				}
			}
		}
		return "";
	}

	/** 取 tenantId：先看 query/header/Cookie，再兜底 saasContext */
	private String resolveTenantId(HttpServletRequest request) {
		// The same search with tenant names: query tenantId, then the X-Tenant-Id header, then a
		// cookie named either way.
		String v = resolveToken(request, "tenantId", TENANT_HEADER);
		if (hasText(v)) {
			return v;
		}
		return String.valueOf(saasContext.getTenantId(request));
	}

	/** 配置工作台主门：当前登录用户是否为 chat2bi 用户；解析失败按无权限处理。 */
	private boolean hasConfigPermission(HttpServletRequest request) {
		// Any failure leaves canConfig false, so a broken role lookup hides the workbench instead
		// of failing the page.
		try {
			String username = saasContext.getUsername(request);
			Set<String> roles = currentRoles(request);
			return permHelper.isChat2biUser(username, roles);
		} catch (Exception e) {
			log.warn("[chat2bi] 解析配置权限失败，按无权限处理：{}", e.getMessage());
			return false;
		}
	}

	/** 取当前登录用户的角色清单（已 trim 去重，保留原始大小写）；取不到返回空集。 */
	private Set<String> currentRoles(HttpServletRequest request) {
		Set<String> roles = new LinkedHashSet<>();
		// tokenService is optional, and without it the role set is empty.
		if (tokenService == null) {
			return roles;
		}
		try {
			String token = tokenService.getToken(request);
			String[] rs = tokenService.getRoles(token);
			if (rs != null) {
				for (String r : rs) {
					// Blank roles are skipped and the rest trimmed. The LinkedHashSet drops
					// repeats but keeps first-seen order and case.
					if (r != null && !r.trim().isEmpty()) {
						roles.add(r.trim());
					}
				}
			}
		} catch (Exception e) {
			// The failure is logged, and roles collected before it are still returned.
			log.warn("[chat2bi] 获取当前用户角色失败：{}", e.getMessage());
		}
		return roles;
	}


	/** 字符串非 null 且非空白 */
	private static boolean hasText(String s) {
		return s != null && !s.trim().isEmpty();
	}

	/**
	 * 页面前端请求使用的 base path
	 *
	 * <p>存在 X_GATEWAY_BASE_PATH 请求头时，返回该值加上 requestURI（去掉 contextPath 后）
	 * 中 "/chat2bi" 之前的路由前缀；否则返回 {@link Chat2biUrlUtil#getBaseUrl}。</p>
	 */
	private String resolveBasePath(HttpServletRequest request) {
		String xGatewayBasePath = request.getHeader("X_GATEWAY_BASE_PATH");
		if (xGatewayBasePath != null && !xGatewayBasePath.isEmpty()) {
			// requestURI 去 contextPath 后，"/chat2bi" 之前的部分就是路由前缀
			String uri = request.getRequestURI();
			String ctxPath = request.getContextPath();
			// With context /app and URI /app/gw/jimu/chat2bi/index, this leaves
			// /gw/jimu/chat2bi/index, so the route prefix is /gw/jimu and header /api yields
			// /api/gw/jimu.
			String path = uri.startsWith(ctxPath) ? uri.substring(ctxPath.length()) : uri;
			int idx = path.indexOf("/chat2bi");
			// idx 0 (the path starts with /chat2bi) and -1 (not found) both give an empty prefix.
			String routePrefix = idx > 0 ? path.substring(0, idx) : "";
			return xGatewayBasePath + routePrefix;
		}
		// fallback：使用 getBaseUrl
		return Chat2biUrlUtil.getBaseUrl(request);
	}
}
