/*
 * REST endpoints for managing data domains, all routed through the domain service. List and page
 * reads are narrowed by the SaaS mode, tenant id and username that Chat2biSaasContext reads for
 * the current request. Every POST endpoint needs the chat2bi or admin role, and each checks its
 * input before calling the service. The service's updated-row count decides between a success and
 * a "record not found" error. grantOptions builds role and user dropdowns from the optional report
 * token service, falling back step by step when it is absent or fails. savePerm also compares the
 * stored permission JSON with the new one, and asks for an extra permission when grant, row,
 * column or sensitivity settings change.
 */
package org.jeecg.modules.chat2bi.domain.controller;

import javax.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.chat2bi.common.Chat2biSaasContext;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.chat2bi.domain.entity.Chat2biDomain;
import org.jeecg.modules.chat2bi.domain.service.IChat2biDomainService;
import org.jeecg.modules.jmreport.api.JmReportTokenServiceI;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 数据域管理 Controller。
 *
 * SaaS 模式支持：读取接口按 SaaS 模式 / 租户 / 用户过滤数据。
 */
@Slf4j
@RestController("chat2biDomainController")
@RequestMapping("/jimu/chat2bi/domain")
public class Chat2biDomainController {

    /**
     * Every read and write of domain records is delegated to this service.
     */
    @Autowired
    private IChat2biDomainService domainService;

    /**
     * Supplies the SaaS mode plus the tenant id and username of each request.
     */
    @Autowired
    private Chat2biSaasContext saasContext;

    /**
     * Used here only to list sensitivity categories.
     */
    @Autowired
    private org.jeecg.modules.chat2bi.meta.dict.DictHelper dictTranslator;

    /**
     * Consulted only by savePerm, for the jimu:chat2bi:permEdit check.
     */
    @Autowired
    private org.jeecg.modules.chat2bi.ask.support.PermissionHelper permissionHelper;

    /**
     * Lazy and optional, so the field stays null when no implementation bean exists; grantOptions
     * checks for null before each use.
     */
    @Lazy
    @Autowired(required = false)
    private JmReportTokenServiceI tokenService;

    /**
     * 列出所有敏感度分类。
     */
    @GetMapping("/sensCategories")
    public Result<List<Map<String, Object>>> sensCategories() {
        // Returns whatever list the dictionary helper produces, wrapped in a success result.
        return Result.OK(dictTranslator.listSensitiveCategories());
    }

    /**
     * 权限授权下拉源：通过 JmReportTokenServiceI 取「所有角色」与「所有用户」。
     * 响应 {@literal {roles:[{value,label}], users:[{value,label}]}}；服务未注入或调用失败时返回空列表并记录警告。
     */
    @GetMapping("/grantOptions")
    public Result<Map<String, Object>> grantOptions(HttpServletRequest request) {
        // Both lists start empty, so the response always carries both keys even when every lookup
        // below fails.
        List<Map<String, String>> roles = new ArrayList<>();
        List<Map<String, String>> users = new ArrayList<>();
        if (tokenService == null) {
            log.warn("[grantOptions] JmReportTokenServiceI 未注入（宿主未实现？）");
        } else {
            // If getToken throws, the token stays null and the later lookups are still attempted
            // with a null token.
            String token = null;
            try {
                // 先取当前登录人 token
                token = tokenService.getToken(request);
            } catch (Exception e) {
                log.warn("获取登录 token 失败：{}", e.getMessage());
            }
            // 所有角色：按角色编码去重，编码为空时用角色名
            try {
                // Requests page 1 with MAX_OPTS as the size, so roles beyond that count never
                // reach the dropdown.
                org.jeecg.modules.jmreport.desreport.model.JmPage rolePage =
                    tokenService.getRoleList(token, null, 1, MAX_OPTS);
                if (rolePage != null && rolePage.getRecords() != null) {
                    // Deduplicates on the chosen value, and the first record wins. A role with a
                    // blank code and the name "Ops" yields value "Ops", and a later role whose
                    // code is "Ops" is skipped.
                    java.util.Set<String> seen = new java.util.HashSet<>();
                    for (Object o : rolePage.getRecords()) {
                        // The cast expects JmRoleModel records; a failure jumps to the catch
                        // below, keeping the roles already added.
                        org.jeecg.modules.jmreport.common.vo.JmRoleModel r =
                            (org.jeecg.modules.jmreport.common.vo.JmRoleModel) o;
                        String code = isBlank(r.getRoleCode()) ? r.getRoleName() : r.getRoleCode();
                        if (isBlank(code) || !seen.add(code)) continue;
                        String label = isBlank(r.getRoleName()) ? code : r.getRoleName();
                        addRole(roles, code, label);
                    }
                }
            } catch (Exception e) {
                log.warn("获取角色列表失败：{}", e.getMessage());
            }
            // 所有用户
            try {
                // Unlike roles, users are not deduplicated, so repeated accounts appear
                // repeatedly.
                org.jeecg.modules.jmreport.desreport.model.JmPage userPage =
                    tokenService.getUserList(token, null, 1, MAX_OPTS);
                if (userPage != null && userPage.getRecords() != null) {
                    for (Object o : userPage.getRecords()) {
                        org.jeecg.modules.jmreport.common.vo.JmUserModel u =
                            (org.jeecg.modules.jmreport.common.vo.JmUserModel) o;
                        // 优先用 userId；缺失时用 username
                        String account = isBlank(u.getUserId()) ? u.getUsername() : u.getUserId();
                        // 若 account 用了 userId，则标签显示 username
                        String realname = isBlank(u.getUserId()) ? null : u.getUsername();
                        if (isBlank(account)) continue;
                        addUser(users, account, realname);
                    }
                }
            } catch (Exception e) {
                log.warn("获取用户列表失败：{}", e.getMessage());
            }
            // 兜底：角色接口无数据时降级取当前用户自身的角色；用户同理降级取当前用户自身
            if (roles.isEmpty()) {
                try {
                    String[] rs = tokenService.getRoles(token);
                    // Each role string serves as both value and label.
                    if (rs != null) for (String r : rs) if (!isBlank(r)) addRole(roles, r, r);
                } catch (Exception e) {
                    log.warn("获取当前用户角色失败：{}", e.getMessage());
                }
            }
            if (users.isEmpty()) {
                try {
                    java.util.Map<String, Object> info = tokenService.getUserInfo(token);
                    // Keys are tried in order, so sysUserCode beats username when both are
                    // present.
                    String account = pick(info, "sysUserCode", "username", "userCode", "account");
                    if (!isBlank(account)) {
                        String realname = pick(info, "sysUserName", "realname", "realName");
                        addUser(users, account, realname);
                    }
                } catch (Exception e) {
                    log.warn("获取当前用户信息失败：{}", e.getMessage());
                }
            }
        }
        // LinkedHashMap keeps roles ahead of users in the serialized response.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("roles", roles);
        data.put("users", users);
        return Result.OK(data);
    }

    // 下拉选项最大加载数
    private static final int MAX_OPTS = 10000;

    /**
     * A blank label falls back to the code, so the dropdown never shows an empty text.
     */
    private static void addRole(List<Map<String, String>> roles, String code, String label) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("value", code);
        m.put("label", isBlank(label) ? code : label);
        roles.add(m);
    }

    /**
     * Same fallback as addRole: a blank display name is replaced by the account.
     */
    private static void addUser(List<Map<String, String>> users, String account, String name) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("value", account);
        m.put("label", isBlank(name) ? account : name);
        users.add(m);
    }

    /**
     * Returns the trimmed text of the first key whose value is non-blank, or null for a null map
     * or when none match. A numeric value 42 becomes "42" through String.valueOf.
     */
    private static String pick(java.util.Map<String, Object> info, String... keys) {
        if (info == null) return null;
        for (String k : keys) {
            Object v = info.get(k);
            if (v != null && !String.valueOf(v).trim().isEmpty()) return String.valueOf(v).trim();
        }
        return null;
    }

    @GetMapping("/page")
    public Result<MiniDaoPage<Chat2biDomain>> page(
            @RequestParam(required = false) String name,
            @RequestParam(required = false) String status,
            @RequestParam(defaultValue = "1") int pageNo,
            @RequestParam(defaultValue = "10") int pageSize,
            HttpServletRequest request) {
        // SaaS 过滤：取当前请求的 saas_mode / tenantId / username
        String mode = saasContext.getSaasMode();
        // Tenant and username come from the request, while the mode is read without it.
        Integer tenantId = saasContext.getTenantId(request);
        String username = saasContext.getUsername(request);
        // Name and status are passed as given, possibly null; the service decides how they filter.
        Chat2biDomain query = new Chat2biDomain().setName(name).setStatus(status);
        return Result.OK(domainService.pageList(query, pageNo, pageSize, mode, tenantId, username));
    }

    @GetMapping("/list")
    public Result<List<Chat2biDomain>> list(HttpServletRequest request) {
        return Result.OK(domainService.listAll(
                saasContext.getSaasMode(), saasContext.getTenantId(request), saasContext.getUsername(request)));
    }

    @GetMapping("/listEnabled")
    public Result<List<Chat2biDomain>> listEnabled(HttpServletRequest request) {
        return Result.OK(domainService.listEnabled(
                saasContext.getSaasMode(), saasContext.getTenantId(request), saasContext.getUsername(request)));
    }

    @GetMapping("/get")
    public Result<Chat2biDomain> get(@RequestParam String id) {
        // A missing id still gives a success result, with whatever the service returns as data.
        return Result.OK(domainService.getById(id));
    }

    @PostMapping("/add")
    @org.jeecg.modules.jmreport.common.annotation.RequiresRoles(value = {"chat2bi", "admin"}, logical = org.jeecg.modules.jmreport.common.annotation.Logical.OR)
    public Result<?> add(@RequestBody Chat2biDomain domain, HttpServletRequest request) {
        // Name is required only on creation; edit does not check it.
        if (isBlank(domain.getName())) {
            return Result.error("数据域名称不能为空");
        }
        // Null limits pass; 0 or 1001 are rejected, while 1 and 1000 are accepted.
        if (isInvalidQueryLimit(domain.getAggregateQueryLimit())
                || isInvalidQueryLimit(domain.getDetailQueryLimit())) {
            return Result.error("查询条数必须是 1～1000 之间的整数");
        }
        // 记录当前租户 tenant_id
        domain.setTenantId(saasContext.getTenantId(request));
        // The result data is whatever save returns.
        return Result.OK("创建成功", domainService.save(domain));
    }

    @PostMapping("/edit")
    @org.jeecg.modules.jmreport.common.annotation.RequiresRoles(value = {"chat2bi", "admin"}, logical = org.jeecg.modules.jmreport.common.annotation.Logical.OR)
    public Result<?> edit(@RequestBody Chat2biDomain domain, HttpServletRequest request) {
        if (isBlank(domain.getId())) {
            return Result.error("id 不能为空");
        }
        if (isInvalidQueryLimit(domain.getAggregateQueryLimit())
                || isInvalidQueryLimit(domain.getDetailQueryLimit())) {
            return Result.error("查询条数必须是 1～1000 之间的整数");
        }
        // n is the count from the service; 0 means no row matched the id.
        int n = domainService.edit(domain);
        return n > 0 ? Result.OK("更新成功", "") : Result.error("更新失败，记录不存在");
    }

    /** 查询条数约束 1～1000（null 视为合法）。 */
    private static boolean isInvalidQueryLimit(Integer value) {
        // Bounds are inclusive: 1000 gives false (valid), and 1001 gives true (invalid).
        return value != null && (value < 1 || value > 1000);
    }

    @PostMapping("/changeStatus")
    @org.jeecg.modules.jmreport.common.annotation.RequiresRoles(value = {"chat2bi", "admin"}, logical = org.jeecg.modules.jmreport.common.annotation.Logical.OR)
    public Result<?> changeStatus(@RequestBody Map<String, Object> params, HttpServletRequest request) {
        // Values are stringified, so a JSON number id 5 arrives as "5".
        String id = str(params, "id");
        String status = str(params, "status");
        if (isBlank(id) || isBlank(status)) {
            return Result.error("id 和 status 不能为空");
        }
        // A zero count is reported as a missing record.
        int n = domainService.changeStatus(id, status);
        return n > 0 ? Result.OK("操作成功", "") : Result.error("操作失败，记录不存在");
    }

    @PostMapping("/savePerm")
    @org.jeecg.modules.jmreport.common.annotation.RequiresRoles(value = {"chat2bi", "admin"}, logical = org.jeecg.modules.jmreport.common.annotation.Logical.OR)
    public Result<?> savePerm(@RequestBody Map<String, Object> params, HttpServletRequest request) {
        String id = str(params, "id");
        if (isBlank(id)) {
            return Result.error("id 不能为空");
        }
        String newPermJson = str(params, "permJson");
        // 授权角色/用户、行列规则或敏感度与数据库中的旧值相比有变更时，需要 jimu:chat2bi:permEdit 权限
        Chat2biDomain domain = domainService.getById(id);
        if (domain != null) {
            String oldPermJson = domain.getPermJson();
            com.alibaba.fastjson.JSONObject oldPerm = org.jeecg.modules.chat2bi.common.Chat2biJsonUtil.parseObject(oldPermJson);
            com.alibaba.fastjson.JSONObject newPerm = org.jeecg.modules.chat2bi.common.Chat2biJsonUtil.parseObject(newPermJson);
            // Only these five keys are compared; edits to any other key in permJson need no extra
            // permission.
            boolean grantChanged =
                    !org.jeecg.modules.chat2bi.common.Chat2biJsonUtil.equals(oldPerm.get("grantRoles"), newPerm.get("grantRoles"))
                    || !org.jeecg.modules.chat2bi.common.Chat2biJsonUtil.equals(oldPerm.get("grantUsers"), newPerm.get("grantUsers"));
            boolean rowChanged = !org.jeecg.modules.chat2bi.common.Chat2biJsonUtil.equals(oldPerm.get("rowRules"), newPerm.get("rowRules"));
            boolean colChanged = !org.jeecg.modules.chat2bi.common.Chat2biJsonUtil.equals(oldPerm.get("colRules"), newPerm.get("colRules"))
                    || !org.jeecg.modules.chat2bi.common.Chat2biJsonUtil.equals(oldPerm.get("sensitivity"), newPerm.get("sensitivity"));
            // Resubmitting identical settings skips the permission check entirely.
            if (grantChanged || rowChanged || colChanged) {
                if (!permissionHelper.hasPermission(request, "jimu:chat2bi:permEdit")) {
                    return Result.error("您没有修改权限配置的权限");
                }
            }
        }
        // The raw new string is stored as sent, including null when permJson is absent.
        int n = domainService.savePerm(id, newPermJson);
        return n > 0 ? Result.OK("已保存", "") : Result.error("保存失败，记录不存在");
    }

    @PostMapping("/delete")
    @org.jeecg.modules.jmreport.common.annotation.RequiresRoles(value = {"chat2bi", "admin"}, logical = org.jeecg.modules.jmreport.common.annotation.Logical.OR)
    public Result<?> delete(@RequestBody Map<String, Object> params, HttpServletRequest request) {
        String id = str(params, "id");
        if (isBlank(id)) {
            return Result.error("id 不能为空");
        }
        // The zero-count check doubles as the not-found response.
        int n = domainService.removeById(id);
        return n > 0 ? Result.OK("删除成功", "") : Result.error("删除失败，记录不存在");
    }

    private static String str(Map<String, Object> m, String key) {
        // A null map or a missing key both yield null, which callers treat as blank.
        Object v = m == null ? null : m.get(key);
        return v == null ? null : String.valueOf(v);
    }

    private static boolean isBlank(String s) {
        // Whitespace-only strings count as blank, so "  " fails every required-field check.
        return s == null || s.trim().isEmpty();
    }
}
