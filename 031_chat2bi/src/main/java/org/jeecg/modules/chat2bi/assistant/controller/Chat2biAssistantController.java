/*
 * Serves the assistant management endpoints under /jimu/chat2bi/assistant. Reads resolve the SaaS
 * mode, tenant, username and roles from the request and leave visibility filtering to the
 * assistant service. Every write except add first runs checkOwnership, which loads the record and
 * lets only an admin or its creator continue. A zero row count from the service is turned into a
 * "not found" error. Roles come from an optional, lazily injected token service; if it is absent
 * or fails, the role set is empty, so only the username "admin" or the creator passes the
 * ownership check.
 */
package org.jeecg.modules.chat2bi.assistant.controller;

import javax.servlet.http.HttpServletRequest;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.chat2bi.assistant.entity.Chat2biAssistant;
import org.jeecg.modules.chat2bi.assistant.service.IChat2biAssistantService;
import org.jeecg.modules.chat2bi.common.Chat2biSaasContext;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.api.JmReportTokenServiceI;
import org.jeecg.modules.jmreport.common.annotation.Logical;
import org.jeecg.modules.jmreport.common.annotation.RequiresPermissions;
import org.jeecg.modules.jmreport.common.annotation.RequiresRoles;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * AI 助理管理（SaaS：按租户隔离）。
 *
 * <p>权限：新增/编辑/状态/删除需 chat2bi 或 admin 角色；<b>权限配置（savePerm）另需 jimu:chat2bi:permEdit 权限</b>。</p>
 */
@Slf4j
@RestController("chat2biAssistantController")
@RequestMapping("/jimu/chat2bi/assistant")
public class Chat2biAssistantController {

    @Autowired
    private IChat2biAssistantService assistantService;
    @Autowired
    private Chat2biSaasContext saasContext;
    /**
     * Optional and lazy: when no bean exists this stays null, and currentRoles then returns an
     * empty set.
     */
    @Lazy
    @Autowired(required = false)
    private JmReportTokenServiceI tokenService;

    @GetMapping("/list")
    public Result<List<Chat2biAssistant>> list(@RequestParam(required = false) String domainId, HttpServletRequest request) {
        String mode = saasContext.getSaasMode();
        Integer tenantId = saasContext.getTenantId(request);
        String username = saasContext.getUsername(request);
        Set<String> roles = currentRoles(request);
        if (domainId != null && !domainId.trim().isEmpty()) {
            // The username is passed twice, as both the viewer and the createBy filter, so what
            // the service sees as the viewer's own records are those this user created.
            return Result.OK(assistantService.listByDomain(domainId, mode, tenantId, username, username, roles));
        }
        return Result.OK(assistantService.listAll(mode, tenantId, username, username, roles));
    }

    @GetMapping("/get")
    public Result<Chat2biAssistant> get(@RequestParam String id, HttpServletRequest request) {
        // SaaS：只返回列表里当前用户可见的助理
        String username = saasContext.getUsername(request);
        // Looked up through listAll rather than getById, so a record outside the caller's tenant
        // or visibility is treated like a missing one.
        Chat2biAssistant found = null;
        for (Chat2biAssistant a : assistantService.listAll(saasContext.getSaasMode(),
                saasContext.getTenantId(request), username, username, currentRoles(request))) {
            if (id.equals(a.getId())) {
                found = a;
                break;
            }
        }
        // Returns OK with a null body both when the id does not exist and when it is not visible;
        // no error is raised.
        return Result.OK(found);
    }

    @PostMapping("/add")
    @RequiresRoles(value = {"chat2bi", "admin"}, logical = Logical.OR)
    public Result<?> add(@RequestBody Chat2biAssistant assistant, HttpServletRequest request) {
        if (isBlank(assistant.getName())) {
            return Result.error("助理名称不能为空");
        }
        // SaaS：新建时以当前租户覆盖
        assistant.setTenantId(saasContext.getTenantId(request));
        return Result.OK("创建成功", assistantService.save(assistant));
    }

    @PostMapping("/edit")
    @RequiresRoles(value = {"chat2bi", "admin"}, logical = Logical.OR)
    public Result<?> edit(@RequestBody Chat2biAssistant assistant, HttpServletRequest request) {
        if (isBlank(assistant.getId())) {
            return Result.error("id 不能为空");
        }
        // SaaS：仅允许管理员或自建者编辑
        Result r = checkOwnership(assistant.getId(), request);
        if (r != null) return r;
        // The row count comes from the service; 0 means no row matched the id, for example if it
        // was deleted after the ownership check.
        int n = assistantService.edit(assistant);
        return n > 0 ? Result.OK("更新成功", "") : Result.error("更新失败，记录不存在");
    }

    @PostMapping("/changeStatus")
    @RequiresRoles(value = {"chat2bi", "admin"}, logical = Logical.OR)
    public Result<?> changeStatus(@RequestBody Map<String, Object> params, HttpServletRequest request) {
        String id = str(params, "id");
        String status = str(params, "status");
        if (isBlank(id) || isBlank(status)) {
            return Result.error("id 和 status 不能为空");
        }
        // SaaS：仅允许管理员或自建者修改状态
        Result r = checkOwnership(id, request);
        if (r != null) return r;
        int n = assistantService.changeStatus(id, status);
        return n > 0 ? Result.OK("操作成功", "") : Result.error("操作失败，记录不存在");
    }

    /** POST /toManual（转为普通助理） */
    @PostMapping("/toManual")
    @RequiresRoles(value = {"chat2bi", "admin"}, logical = Logical.OR)
    public Result<?> toManual(@RequestBody Map<String, Object> params, HttpServletRequest request) {
        String id = str(params, "id");
        if (isBlank(id)) return Result.error("id 不能为空");
        Result ownerCheck = checkOwnership(id, request);
        if (ownerCheck != null) return ownerCheck;
        try {
            // Only IllegalStateException is turned into an error result with its message; any
            // other exception propagates out of the handler.
            assistantService.toManual(id);
        } catch (IllegalStateException ise) {
            return Result.error(ise.getMessage());
        }
        return Result.OK("已转为普通助理", "");
    }

    @PostMapping("/delete")
    @RequiresRoles(value = {"chat2bi", "admin"}, logical = Logical.OR)
    public Result<?> delete(@RequestBody Map<String, Object> params, HttpServletRequest request) {
        String id = str(params, "id");
        if (isBlank(id)) {
            return Result.error("id 不能为空");
        }
        // SaaS：仅允许管理员或自建者删除
        Result r = checkOwnership(id, request);
        if (r != null) return r;
        int n = assistantService.removeById(id);
        return n > 0 ? Result.OK("删除成功", "") : Result.error("删除失败，记录不存在");
    }

    /** 保存权限配置：<b>需 jimu:chat2bi:permEdit 权限及 chat2bi 或 admin 角色</b> */
    @PostMapping("/savePerm")
    @RequiresPermissions("jimu:chat2bi:permEdit")
    @RequiresRoles(value = {"chat2bi", "admin"}, logical = Logical.OR)
    public Result<?> savePerm(@RequestBody Map<String, Object> params, HttpServletRequest request) {
        String id = str(params, "id");
        if (isBlank(id)) {
            return Result.error("id 不能为空");
        }
        // SaaS：仅允许管理员或自建者配置权限
        Result r = checkOwnership(id, request);
        if (r != null) return r;
        // If permJson is absent from the body, str yields null and null is passed on to the
        // service.
        int n = assistantService.savePerm(id, str(params, "permJson"));
        return n > 0 ? Result.OK("已保存", "") : Result.error("保存失败，记录不存在");
    }

    /** 校验当前用户对目标助理有无操作权限：管理员或自建者可通过，否则返回错误 Result */
    private Result<?> checkOwnership(String id, HttpServletRequest request) {
        Chat2biAssistant existing = assistantService.getById(id);
        if (existing == null) {
            return Result.error("记录不存在");
        }
        String currentUser = saasContext.getUsername(request);
        Set<String> roles = currentRoles(request);
        // The owner match is an exact, case-sensitive string comparison of the current username
        // against createBy.
        if (!isAdmin(currentUser, roles) && !currentUser.equals(existing.getCreateBy())) {
            return Result.error("无权操作他人创建的助理");
        }
        return null;
    }

    /**
     * Admin if the username is exactly "admin" or any role is exactly "admin"; both checks are
     * case-sensitive.
     */
    private boolean isAdmin(String username, Set<String> roles) {
        if ("admin".equals(username)) return true;
        for (String r : roles) {
            if ("admin".equals(r)) return true;
        }
        return false;
    }

    private Set<String> currentRoles(HttpServletRequest request) {
        // LinkedHashSet keeps the token's role order and drops duplicates. For example, [" admin",
        // "admin", ""] becomes {admin}.
        Set<String> roles = new LinkedHashSet<>();
        if (tokenService == null) return roles;
        try {
            String token = tokenService.getToken(request);
            String[] rs = tokenService.getRoles(token);
            if (rs != null) {
                for (String r : rs) {
                    if (r != null && !r.trim().isEmpty()) roles.add(r.trim());
                }
            }
        } catch (Exception e) {
            log.warn("[chat2bi] 获取当前用户角色失败：{}", e.getMessage());
        }
        return roles;
    }

    private static String str(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        // Non-string JSON values are stringified, so a numeric status of 1 becomes "1"; a missing
        // key or a null map gives null.
        return v == null ? null : String.valueOf(v);
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
