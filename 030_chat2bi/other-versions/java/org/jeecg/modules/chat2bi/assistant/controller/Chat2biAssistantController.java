/*
 * Exposes REST endpoints to list, read, create, edit, change the status of, convert, delete and
 * save permissions for assistant records, handing storage to the assistant service. Each handler
 * reads the tenant, username and role set afresh from the SaaS context and the token service, and
 * keeps nothing between calls. Reads go through the service's visibility-filtered lists. Edit,
 * toManual and delete first run checkOwnership, which lets an admin or the record's creator
 * through and otherwise ends the request with an error Result. Validation and not-found failures
 * come back as error Results, not exceptions.
 */
package org.jeecg.modules.chat2bi.assistant.controller;

import jakarta.servlet.http.HttpServletRequest;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.chat2bi.assistant.entity.Chat2biAssistant;
import org.jeecg.modules.chat2bi.assistant.service.IChat2biAssistantService;
import org.jeecg.modules.chat2bi.common.Chat2biSaasContext;
import org.jeecg.modules.chat2bi.common.Result;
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
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 数据通助理 CRUD。
 *
 * <p>路由前缀：{@code /jimu/chat2bi/assistant}。
 *
 * <p>权限：只有 {@code admin} 或 {@code chat2bi} 角色可写操作；
 * savePerm 额外需要 {@code jimu:chat2bi:permEdit} 权限。非 admin 用户只能改（edit/toManual/delete）自己创建的记录。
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
     * Optional and lazily resolved. When no token service bean exists this stays null and
     * currentRoles returns an empty set, so admin rights then rest on the username alone.
     */
    @Lazy
    @Autowired(required = false)
    private JmReportTokenServiceI tokenService;

    /** GET /list?domainId=（未指定 domainId 时查全部） */
    @GetMapping(value = "/list")
    public org.jeecg.modules.chat2bi.common.Result<List<Chat2biAssistant>> list(
            @RequestParam(value = "domainId", required = false) String domainId,
            HttpServletRequest request) {
        // Tenant, username and roles are resolved before the branch, so both queries get the same
        // visibility context.
        String saasMode = saasContext.getSaasMode();
        Integer tenantId = saasContext.getTenantId(request);
        String username = saasContext.getUsername(request);
        Set<String> roles = currentRoles(request);
        // A null, empty or whitespace-only domainId falls back to the unfiltered list. The same
        // username is passed for both user-related service parameters.
        if (domainId == null || domainId.trim().isEmpty()) {
            return org.jeecg.modules.chat2bi.common.Result.OK(
                    assistantService.listAll(saasMode, tenantId, username, username, roles));
        }
        return org.jeecg.modules.chat2bi.common.Result.OK(
                assistantService.listByDomain(domainId, saasMode, tenantId, username, username, roles));
    }

    /** GET /get?id= */
    @GetMapping(value = "/get")
    public org.jeecg.modules.chat2bi.common.Result<Chat2biAssistant> get(@RequestParam String id) {
        // The request is taken from the thread-bound request attributes, not from a handler
        // parameter, so this throws IllegalStateException when no request is bound to the thread.
        HttpServletRequest request =
                ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
        String username = saasContext.getUsername(request);
        // The lookup goes through the visibility-filtered list instead of getById, so an id the
        // current user cannot see gives the same result as an unknown id.
        List<Chat2biAssistant> visible = assistantService.listAll(saasContext.getSaasMode(),
                saasContext.getTenantId(request), username, username, currentRoles(request));
        Chat2biAssistant found = null;
        for (Chat2biAssistant a : visible) {
            if (id.equals(a.getId())) {
                found = a;
                break;
            }
        }
        // An unmatched id still returns OK, with null data, rather than an error.
        return org.jeecg.modules.chat2bi.common.Result.OK(found);
    }

    /** POST /add */
    @PostMapping(value = "/add")
    @RequiresRoles(value = {"chat2bi", "admin"}, logical = Logical.OR)
    public org.jeecg.modules.chat2bi.common.Result<?> add(@RequestBody Chat2biAssistant assistant,
                                                          HttpServletRequest request) {
        // A whitespace-only name counts as blank and is rejected before anything is stored.
        if (isBlank(assistant.getName())) {
            return org.jeecg.modules.chat2bi.common.Result.error("助理名称不能为空");
        }
        // The tenant id always comes from the request context and overwrites any tenantId sent in
        // the body.
        assistant.setTenantId(saasContext.getTenantId(request));
        // Whatever the service's save returns is passed back as the result data.
        return org.jeecg.modules.chat2bi.common.Result.OK("创建成功", assistantService.save(assistant));
    }

    /** POST /edit */
    @PostMapping(value = "/edit")
    @RequiresRoles(value = {"chat2bi", "admin"}, logical = Logical.OR)
    public org.jeecg.modules.chat2bi.common.Result<?> edit(@RequestBody Chat2biAssistant assistant,
                                                           HttpServletRequest request) {
        // Without an id there is no record to check ownership against, so the id is validated
        // first.
        if (isBlank(assistant.getId())) {
            return org.jeecg.modules.chat2bi.common.Result.error("id 不能为空");
        }
        // A non-null Result means the record is missing or the caller is denied, and it is
        // returned as-is.
        org.jeecg.modules.chat2bi.common.Result<?> ownerCheck = checkOwnership(assistant.getId(), request);
        if (ownerCheck != null) return ownerCheck;
        int n = assistantService.edit(assistant);
        // Zero affected rows is reported as a missing record.
        return n > 0
                ? org.jeecg.modules.chat2bi.common.Result.OK("更新成功", "")
                : org.jeecg.modules.chat2bi.common.Result.error("更新失败，记录不存在");
    }

    /** POST /changeStatus */
    @PostMapping(value = "/changeStatus")
    @RequiresRoles(value = {"chat2bi", "admin"}, logical = Logical.OR)
    public org.jeecg.modules.chat2bi.common.Result<?> changeStatus(
            @RequestBody Map<String, Object> params, HttpServletRequest request) {
        // Both values go through str, so a numeric status such as 1 in the JSON body arrives here
        // as "1".
        String id = str(params, "id");
        String status = str(params, "status");
        if (isBlank(id) || isBlank(status)) return org.jeecg.modules.chat2bi.common.Result.error("id 和 status 不能为空");
        int n = assistantService.changeStatus(id, status);
        return n > 0
                ? org.jeecg.modules.chat2bi.common.Result.OK("操作成功", "")
                : org.jeecg.modules.chat2bi.common.Result.error("操作失败，记录不存在");
    }

    /** POST /toManual（转为普通助理） */
    @PostMapping(value = "/toManual")
    @RequiresRoles(value = {"chat2bi", "admin"}, logical = Logical.OR)
    public org.jeecg.modules.chat2bi.common.Result<?> toManual(
            @RequestBody Map<String, Object> params, HttpServletRequest request) {
        String id = str(params, "id");
        if (isBlank(id)) return org.jeecg.modules.chat2bi.common.Result.error("id 不能为空");
        org.jeecg.modules.chat2bi.common.Result<?> ownerCheck = checkOwnership(id, request);
        if (ownerCheck != null) return ownerCheck;
        // Only IllegalStateException becomes an error Result carrying its message. Any other
        // exception propagates out of the handler.
        try {
            assistantService.toManual(id);
        } catch (IllegalStateException ise) {
            return org.jeecg.modules.chat2bi.common.Result.error(ise.getMessage());
        }
        return org.jeecg.modules.chat2bi.common.Result.OK("已转为普通助理", "");
    }

    /** POST /delete */
    @PostMapping(value = "/delete")
    @RequiresRoles(value = {"chat2bi", "admin"}, logical = Logical.OR)
    public org.jeecg.modules.chat2bi.common.Result<?> delete(
            @RequestBody Map<String, Object> params, HttpServletRequest request) {
        String id = str(params, "id");
        if (isBlank(id)) return org.jeecg.modules.chat2bi.common.Result.error("id 不能为空");
        org.jeecg.modules.chat2bi.common.Result<?> ownerCheck = checkOwnership(id, request);
        if (ownerCheck != null) return ownerCheck;
        // The ownership check has already confirmed the record exists, so a zero count here means
        // it vanished between the check and the delete.
        int n = assistantService.removeById(id);
        return n > 0
                ? org.jeecg.modules.chat2bi.common.Result.OK("删除成功", "")
                : org.jeecg.modules.chat2bi.common.Result.error("删除失败，记录不存在");
    }

    /** POST /savePerm */
    @PostMapping(value = "/savePerm")
    @RequiresPermissions("jimu:chat2bi:permEdit")
    @RequiresRoles(value = {"chat2bi", "admin"}, logical = Logical.OR)
    public org.jeecg.modules.chat2bi.common.Result<?> savePerm(
            @RequestBody Map<String, Object> params, HttpServletRequest request) {
        String id = str(params, "id");
        if (isBlank(id)) return org.jeecg.modules.chat2bi.common.Result.error("id 不能为空");
        // A missing permJson key passes null to the service.
        int n = assistantService.savePerm(id, str(params, "permJson"));
        return n > 0
                ? org.jeecg.modules.chat2bi.common.Result.OK("已保存", "")
                : org.jeecg.modules.chat2bi.common.Result.error("保存失败，记录不存在");
    }

    /**
     * 校验当前用户是否为该助理的 owner 或 admin；非 owner 且非 admin 返回错误结果。
     */
    private org.jeecg.modules.chat2bi.common.Result<?> checkOwnership(String id, HttpServletRequest request) {
        // A missing record is reported before the user is examined, so existence is checked ahead
        // of any identity comparison.
        Chat2biAssistant existing = assistantService.getById(id);
        if (existing == null) return org.jeecg.modules.chat2bi.common.Result.error("记录不存在");
        String currentUser = saasContext.getUsername(request);
        // Admins may act on any record, and this is checked before the creator comparison.
        if (isAdmin(currentUser, currentRoles(request))) {
            return null;
        }
        // A null current user never matches, even when createBy is also null.
        if (currentUser != null && currentUser.equals(existing.getCreateBy())) {
            return null;
        }
        // A null return means allowed; any returned Result is an error to send back.
        return org.jeecg.modules.chat2bi.common.Result.error("无权操作他人创建的助理");
    }

    /**
     * Returns true if the username is exactly "admin" or any role equals "admin". Both comparisons
     * are case-sensitive.
     */
    private boolean isAdmin(String username, Set<String> roles) {
        if ("admin".equals(username)) return true;
        for (String role : roles) {
            if ("admin".equals(role)) return true;
        }
        return false;
    }

    private Set<String> currentRoles(HttpServletRequest request) {
        // The LinkedHashSet drops duplicate roles and keeps token order. For example, [" admin ",
        // "admin", ""] becomes {"admin"}.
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
        // A null map or absent key yields null; any other value is converted with String.valueOf,
        // so an id of 5 becomes "5".
        Object v = m == null ? null : m.get(key);
        return v == null ? null : String.valueOf(v);
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
