/*
 * Exposes three POST endpoints that read loose string values from a JSON body map and hand them to
 * the ask service. For ask and recompute, the user name comes from the SaaS context and the roles
 * come from the optional token service through currentRoles, and both are passed on with the
 * request values. Before delegating, ask also caps the question length and, when an assistant is
 * named, checks access to it. genQuestions cleans up the existing-question list and reports an
 * empty service result as an error. Each endpoint catches exceptions from its delegation and
 * returns the message in an error Result.
 */
package org.jeecg.modules.chat2bi.web;

import javax.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.chat2bi.ask.service.IChat2biAskService;
import org.jeecg.modules.chat2bi.assistant.service.IChat2biAssistantService;
import org.jeecg.modules.chat2bi.common.Chat2biSaasContext;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.api.JmReportTokenServiceI;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 取数 / 换口径 / 推荐问题，`/jimu/chat2bi/ask`
 *
 * <p>包含三个接口：
 * <ul>
 *   <li>POST ""：自然语言取数</li>
 *   <li>POST "/recompute"：换口径重算</li>
 *   <li>POST "/genQuestions"：AI 生成"推荐问题"</li>
 * </ul>
 *
 * <p>助理访问权限由 {@link IChat2biAssistantService#canAccess} 把关，
 * 业务编排由 {@link IChat2biAskService} 完成。
 */
@Slf4j
@RestController("chat2biAskController")
@RequestMapping("/jimu/chat2bi/ask")
public class AskController {

	@Autowired
	private IChat2biAskService askService;
	@Autowired
	private IChat2biAssistantService assistantService;
	/**
	 * Supplies the user name for ask and recompute; genQuestions does not use it.
	 */
	@Autowired
	private Chat2biSaasContext saasContext;
	/** getRoles 需 JmReportTokenServiceI；该 Bean 可能不存在，故非必需 */
	@Lazy
	@Autowired(required = false)
	private JmReportTokenServiceI tokenService;

	/** 提问内容的最大长度 */
	private static final int MAX_QUESTION_LENGTH = 2000;

	/**
	 * POST 发起自然语言取数
	 *
	 * <p>从 body 读取 question / assistantId / domainId，校验提问长度与助理访问权限后
	 * 交给 {@link IChat2biAskService#ask} 处理。</p>
	 */
	@PostMapping("")
	public Result<Map<String, Object>> ask(@RequestBody Map<String, Object> body,
										   HttpServletRequest request) {
		// readParam turns any JSON value into its string form, so a numeric assistantId of 12
		// arrives as "12", and a missing key gives null.
		String question = readParam(body, "question");
		String assistantId = readParam(body, "assistantId");
		String domainId = readParam(body, "domainId");
		// A null question skips the cap and is passed on as null. The limit counts UTF-16 chars,
		// so 2000 chars pass and 2001 are rejected before any user or role lookup.
		if (question != null && question.length() > MAX_QUESTION_LENGTH) {
			return Result.error("提问内容不能超过" + MAX_QUESTION_LENGTH + "个字符");
		}
		try {
			String username = saasContext.getUsername(request);
			// This may be an empty set when the token service is absent or fails, so canAccess and
			// the service then see a user with no roles.
			Set<String> roles = currentRoles(request);
			// 指定了助理时校验当前用户对该助理的访问权限
			if (assistantId != null && !assistantService.canAccess(assistantId, username, roles)) {
				return Result.error("您没有该助理的访问权限");
			}
			return Result.OK(askService.ask(assistantId, domainId, question, username, roles));
		} catch (Exception e) {
			log.error("chat2bi 取数失败", e);
			// The raw exception message goes back to the caller, and it is null when the exception
			// carries none.
			return Result.error(e.getMessage());
		}
	}

	/**
	 * POST "/recompute"：换口径重算
	 *
	 * <p>按 body 中的 domainId / metric / dimension 重新计算结果。</p>
	 */
	@PostMapping("/recompute")
	public Result<Map<String, Object>> recompute(@RequestBody Map<String, Object> body,
												 HttpServletRequest request) {
		try {
			String username = saasContext.getUsername(request);
			Set<String> roles = currentRoles(request);
			// Only the three body values are forwarded, and any of them may be null, with no
			// length cap or assistant check at this level.
			return Result.OK(askService.recompute(readParam(body, "domainId"),
					readParam(body, "metric"), readParam(body, "dimension"), username, roles));
		} catch (Exception e) {
			log.error("chat2bi 口径重算失败", e);
			return Result.error(e.getMessage());
		}
	}

	/** 取当前登录用户的角色清单；取不到返回空集 */
	private Set<String> currentRoles(HttpServletRequest request) {
		// LinkedHashSet keeps the token's role order and drops duplicates after trimming, so ["
		// admin", "admin "] becomes the single entry "admin".
		Set<String> roles = new LinkedHashSet<>();
		// The bean is optional and lazy, so without it every caller gets an empty set.
		if (tokenService == null) {
			return roles;
		}
		try {
			String token = tokenService.getToken(request);
			String[] rs = tokenService.getRoles(token);
			if (rs != null) {
				for (String r : rs) {
					if (r != null && !r.trim().isEmpty()) {
						roles.add(r.trim());
					}
				}
			}
		} catch (Exception e) {
			// Lookup failures are logged at warn level and swallowed, so a role problem gives an
			// empty set rather than a failed request.
			log.warn("[chat2bi] 获取当前用户角色失败：{}", e.getMessage());
		}
		return roles;
	}

	/**
	 * POST "/genQuestions"：AI 生成推荐问题
	 *
	 * <p>根据助理名称、描述、域以及已有问题，生成新的推荐问题。</p>
	 *
	 * @param body assistantName / assistantDesc / domainId / existing（已有问题列表）
	 * @return 推荐问题数组
	 */
	@PostMapping("/genQuestions")
	@SuppressWarnings("unchecked")
	public Result<List<String>> genQuestions(@RequestBody Map<String, Object> body,
											 HttpServletRequest request) {
		try {
			List<String> existing = new ArrayList<>();
			// Only a JSON array yields entries, and any other type of "existing" is ignored. Null
			// elements are dropped and the rest go through String.valueOf, so [1, null, "a"]
			// becomes ["1", "a"].
			Object raw = body.get("existing");
			if (raw instanceof List) {
				for (Object item : (List<Object>) raw) {
					if (item != null) {
						existing.add(String.valueOf(item));
					}
				}
			}
			List<String> result = askService.genQuestions(
					readParam(body, "assistantName"), readParam(body, "assistantDesc"), readParam(body, "domainId"),
					existing);
			// A null or empty list is reported as an error, not as an empty success.
			if (result == null || result.isEmpty()) {
				return Result.error("当前推荐问题已覆盖主要分析场景，AI 未能生成新的不重复问题");
			}
			return Result.OK(result);
		} catch (Exception e) {
			log.error("chat2bi AI生成推荐问题失败", e);
			return Result.error(e.getMessage());
		}
	}

	/** body 取字符串参数；缺失返回 null */
	private static String readParam(Map<String, Object> m, String key) {
		// A null body map is allowed and gives null for every key.
		Object v = m == null ? null : m.get(key);
		return v == null ? null : String.valueOf(v);
	}
}
