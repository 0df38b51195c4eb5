/*
 * REST endpoints under /jimu/chat2bi/conversation that list, read, save and delete a user's
 * conversations with an assistant. Storage and the creator/tenant rules are left to
 * IChat2biConversationService. Each handler reads the username, and where needed the tenant id,
 * from Chat2biSaasContext. detail and save also ask IChat2biAssistantService.canAccess with the
 * role set that currentRoles builds from the optional jmreport token service. Failures come back
 * as Result.error messages, and a null or false from the service becomes a "not found or no
 * permission" message.
 */
package org.jeecg.modules.chat2bi.conversation.controller;

import javax.servlet.http.HttpServletRequest;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.chat2bi.assistant.service.IChat2biAssistantService;
import org.jeecg.modules.chat2bi.common.Chat2biSaasContext;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.chat2bi.conversation.entity.Chat2biConversation;
import org.jeecg.modules.chat2bi.conversation.service.IChat2biConversationService;
import org.jeecg.modules.jmreport.api.JmReportTokenServiceI;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 对话会话与消息落库接口。
 */
@RestController("chat2biConversationController")
@RequestMapping("/jimu/chat2bi/conversation")
@Slf4j
public class Chat2biConversationController {

	@Autowired
	private IChat2biConversationService conversationService;
	@Autowired
	private IChat2biAssistantService assistantService;
	@Autowired
	private Chat2biSaasContext saasContext;
	/** jmreport 令牌服务，用于解析当前用户角色 */
	@Lazy
	@Autowired(required = false)
	private JmReportTokenServiceI tokenService;

	/**
	 * 当前用户在助理下的会话列表（仅本人会话，按更新时间倒序）
	 */
	@GetMapping("/list")
	public Result<List<Chat2biConversation>> list(@RequestParam String assistantId, HttpServletRequest request) {
		// A blank user is rejected here. The service would also return an empty list for it.
		String user = saasContext.getUsername(request);
		if (isBlank(user)) {
			return Result.error("未登录或登录态失效");
		}
		return Result.OK(conversationService.listByAssistant(assistantId, user));
	}

	/**
	 * 会话详情（含消息）；鉴权：本人或同租户会话，且对该会话所属助理可访问
	 */
	@GetMapping("/detail")
	public Result<Chat2biConversation> detail(@RequestParam String id, HttpServletRequest request) {
		String user = saasContext.getUsername(request);
		Integer tenant = saasContext.getTenantId(request);
		// The service returns null both for an unknown id and for a conversation neither created
		// by this user nor in the same tenant, so both cases share one message. No login check
		// comes first: with a blank user, access rests on the tenant match alone.
		Chat2biConversation conv = conversationService.detail(id, user, tenant);
		if (conv == null) {
			return Result.error("会话不存在或无权访问");
		}
		// The assistant is checked only after loading, because its id comes from the stored
		// conversation rather than from the request.
		if (!assistantService.canAccess(conv.getAssistantId(), user, currentRoles(request))) {
			return Result.error("您没有该助理的访问权限");
		}
		return Result.OK(conv);
	}

	/**
	 * 新建/更新会话（含消息），返回落库后的会话。
	 * <p>新建/更新均需对助理可访问；更新已存在会话须为作者（service 层按 createBy 校验）。
	 */
	@PostMapping("/save")
	public Result<?> save(@RequestBody Chat2biConversation conv, HttpServletRequest request) {
		String user = saasContext.getUsername(request);
		if (isBlank(user)) {
			return Result.error("未登录或登录态失效");
		}
		if (isBlank(conv.getAssistantId())) {
			return Result.error("assistantId 不能为空");
		}
		// This check uses the assistantId sent in the body. For an update, updateMeta leaves the
		// stored assistant_id unchanged.
		if (!assistantService.canAccess(conv.getAssistantId(), user, currentRoles(request))) {
			return Result.error("您没有该助理的访问权限");
		}
		Integer tenant = saasContext.getTenantId(request);
		// The messages travel inside the conversation body and are passed on separately. The
		// service replaces all stored messages of the conversation with this list.
		Chat2biConversation saved = conversationService.save(conv, conv.getMessages(), user, tenant);
		if (saved == null) {
			return Result.error("保存失败：会话不存在或无权修改");
		}
		return Result.OK("保存成功", saved);
	}

	/**
	 * 删除会话（仅作者可删）
	 */
	@PostMapping("/delete")
	public Result<?> delete(@RequestBody Map<String, Object> params, HttpServletRequest request) {
		String user = saasContext.getUsername(request);
		// The id may arrive as any JSON type, and String.valueOf turns a number 42 into "42".
		String id = (params != null && params.get("id") != null) ? String.valueOf(params.get("id")) : null;
		if (isBlank(id)) {
			return Result.error("id 不能为空");
		}
		// There is no login check here. A blank user never passes the service's creator check, so
		// delete returns false.
		boolean ok = conversationService.delete(id, user);
		return ok ? Result.OK("删除成功", "") : Result.error("删除失败：会话不存在或无权删除");
	}

	/** 当前用户角色集合：走 jmreport tokenService.getRoles(token) */
	private Set<String> currentRoles(HttpServletRequest request) {
		// The LinkedHashSet drops blank entries and duplicates after trimming while keeping the
		// token's order. For example, [" admin", "admin", ""] becomes {admin}.
		Set<String> roles = new LinkedHashSet<>();
		// tokenService is optional. Without it every user has an empty role set, and canAccess
		// decides on that alone.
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
		} catch (Exception ignore) {
			// 取不到角色时按无角色处理
		}
		return roles;
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}
}
