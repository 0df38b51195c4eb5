/*
 * Serves the data-domain management endpoints under /jimu/chat2bi/domain: select options for grant
 * dialogs, the sensitivity-category dictionary, paged and full lists, single-record reads, and the
 * create, edit, status, permission and delete writes. List and page calls pass the SaaS mode,
 * tenant id and username taken from the request to the domain service. Each write endpoint checks
 * its input in a fixed order and returns Result.error with a message at the first failure. Only
 * after every check passes does it call the service, and a returned row count of zero is reported
 * as a missing record. Add and edit share the 1–1000 query-limit rule and the tenant-mode ban on
 * the default datasource, then ask DatasourceGuard for a denial message. grantOptions builds role
 * and user options from the optional host token service and falls back to the current user's own
 * roles or profile when the paged lists yield nothing.
 */
package org.jeecg.modules.chat2bi.domain.controller;

import com.alibaba.fastjson.JSONObject;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.chat2bi.ask.support.PermissionHelper;
import org.jeecg.modules.chat2bi.common.Chat2biGuardMode;
import org.jeecg.modules.chat2bi.common.Chat2biJsonUtil;
import org.jeecg.modules.chat2bi.common.Chat2biSaasContext;
import org.jeecg.modules.chat2bi.common.Result;
import org.jeecg.modules.chat2bi.datasource.guard.DatasourceGuard;
import org.jeecg.modules.chat2bi.domain.entity.Chat2biDomain;
import org.jeecg.modules.chat2bi.domain.service.IChat2biDomainService;
import org.jeecg.modules.chat2bi.meta.dict.DictHelper;
import org.jeecg.modules.jmreport.api.JmReportTokenServiceI;
import org.jeecg.modules.jmreport.common.annotation.Logical;
import org.jeecg.modules.jmreport.common.annotation.RequiresRoles;
import org.jeecg.modules.jmreport.common.vo.JmRoleModel;
import org.jeecg.modules.jmreport.common.vo.JmUserModel;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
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
 * 数据域 controller。
 * <p>
 * 写操作：add / edit / delete / savePerm / changeStatus 均走 {@link RequiresRoles}。
 */
@Slf4j
@RestController("chat2biDomainController")
@RequestMapping("/jimu/chat2bi/domain")
public class Chat2biDomainController {

    @Autowired
    private IChat2biDomainService domainService;

    @Autowired
    private Chat2biSaasContext saasContext;

    @Autowired
    private DatasourceGuard dsGuard;

    @Autowired
    private DictHelper dictHelper;

    @Autowired
    private PermissionHelper permHelper;

    /**
     * 宿主 {@link JmReportTokenServiceI} bean。
     * <p>
     * 宿主未实现时为空（required=false），{@link #grantOptions} 返回空选项列表。
     */
    @Lazy
    @Autowired(required = false)
    private JmReportTokenServiceI tokenService;

    /**
     * 角色/用户选项单次拉取的页大小。
     */
    private static final int MAX_OPTS = 10000;

    /**
     * 授权对象 select 的候选项（角色 & 用户）
     * <p>
     * <ul>
     *   <li>经宿主 token 服务（{@link JmReportTokenServiceI}）的
     *       {@code getRoleList}/{@code getUserList} 拉取列表作为可选项；
     *       列表为空时用当前用户的 {@code getRoles}/{@code getUserInfo} 补齐。</li>
     *   <li>每个接口调用独立 try-catch，单点异常只记 warn，不影响其他列表。</li>
     *   <li>整体总是返回 OK。</li>
     * </ul>
     * label 取名称/姓名，取不到时回退到 value。
     * <p>
     * GET /jimu/chat2bi/domain/grantOptions
     */
    @GetMapping("/grantOptions")
    public Result<Map<String, Object>> grantOptions(HttpServletRequest request) {
        // Both lists start empty, so the response always carries "roles" and "users" keys, even
        // when tokenService is absent or every call below throws.
        List<Map<String, String>> roles = new ArrayList<>();
        List<Map<String, String>> users = new ArrayList<>();
        if (tokenService != null) {
            // 取登录 token 失败不中断，仅记 warn
            String token = null;
            // If getToken throws, token stays null and the list calls below still run with a null
            // token; what they return then is up to the host implementation.
            try {
                token = tokenService.getToken(request);
            } catch (Exception e) {
                log.warn("获取登录 token 失败：{}", e.getMessage());
            }
            // —— 角色候选：value 取 roleCode（为空退到 roleName），label 取 roleName（为空退到 value），按 value 去重 ——
            try {
                // Only the first page, of at most MAX_OPTS records, is requested, so roles beyond
                // the first 10000 never become options.
                JmPage pg = tokenService.getRoleList(token, null, 1, MAX_OPTS);
                if (pg != null && pg.getRecords() != null) {
                    Set<String> seen = new HashSet<>();
                    for (Object o : pg.getRecords()) {
                        // Any exception in this loop, including a failed cast, is caught below and
                        // keeps the roles already added; the fallback further down then runs only
                        // if none were added.
                        JmRoleModel r = (JmRoleModel) o;
                        String code = isBlank(r.getRoleCode()) ? r.getRoleName() : r.getRoleCode();
                        if (isBlank(code)) continue;
                        // Duplicates are dropped by value, and the first occurrence wins. Example:
                        // two records with roleCode "admin" give one option labelled with the
                        // first record's roleName.
                        if (seen.add(code)) {
                            String label = isBlank(r.getRoleName()) ? code : r.getRoleName();
                            addRole(roles, code, label);
                        }
                    }
                }
            } catch (Exception e) {
                log.warn("获取角色列表失败：{}", e.getMessage());
            }
            // —— 用户候选：value 取 userId（为空退到 username），userId 非空时 username 作 label ——
            try {
                JmPage pg = tokenService.getUserList(token, null, 1, MAX_OPTS);
                if (pg != null && pg.getRecords() != null) {
                    for (Object o : pg.getRecords()) {
                        JmUserModel u = (JmUserModel) o;
                        // Example: userId "u1" and username "tom" give value u1 and label tom. A
                        // blank userId with username "tom" gives value tom, and the null name
                        // makes addUser fall back to label tom. Unlike roles, users are not
                        // de-duplicated.
                        String account = isBlank(u.getUserId()) ? u.getUsername() : u.getUserId();
                        String realname = isBlank(u.getUserId()) ? null : u.getUsername();
                        if (isBlank(account)) continue;
                        addUser(users, account, realname);
                    }
                }
            } catch (Exception e) {
                log.warn("获取用户列表失败：{}", e.getMessage());
            }
            // —— 兜底：分页列表为空时，用当前用户的 roles / userInfo 补齐 ——
            if (roles.isEmpty()) {
                try {
                    String[] rs = tokenService.getRoles(token);
                    // Each non-blank role string of the current user serves as both value and
                    // label.
                    if (rs != null) for (String r : rs) if (!isBlank(r)) addRole(roles, r, r);
                } catch (Exception e) {
                    log.warn("获取当前用户角色失败：{}", e.getMessage());
                }
            }
            if (users.isEmpty()) {
                try {
                    java.util.Map<String, Object> info = tokenService.getUserInfo(token);
                    // value 优先取 sysUserCode 等账号字段，label 取姓名
                    String account = pick(info, "sysUserCode", "username", "userCode", "account");
                    if (!isBlank(account)) addUser(users, account, pick(info, "sysUserName", "realname", "realName"));
                } catch (Exception e) {
                    log.warn("获取当前用户信息失败：{}", e.getMessage());
                }
            }
        } else {
            log.warn("[grantOptions] JmReportTokenServiceI 未注入（宿主未实现？）");
        }
        // LinkedHashMap keeps roles before users in the serialized data.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("roles", roles);
        data.put("users", users);
        return Result.OK(data);
    }

    /**
     * A blank label falls back to the code, which the grantOptions callers never pass blank.
     */
    private static void addRole(List<Map<String, String>> roles, String code, String label) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("value", code);
        m.put("label", isBlank(label) ? code : label);
        roles.add(m);
    }

    private static void addUser(List<Map<String, String>> users, String account, String name) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("value", account);
        // label 取姓名展示；姓名缺失时退化为账号
        m.put("label", isBlank(name) ? account : name);
        users.add(m);
    }

    /** 从 userInfo 取第一个非空字段 */
    private static String pick(java.util.Map<String, Object> info, String... keys) {
        // Any value type is accepted through String.valueOf and trimmed; for example, a numeric
        // 123 becomes "123", while a value of only spaces is skipped.
        if (info == null) return null;
        for (String k : keys) {
            Object v = info.get(k);
            if (v != null && !String.valueOf(v).trim().isEmpty()) return String.valueOf(v).trim();
        }
        return null;
    }

    /**
     * 敏感分类字典（供授权弹窗 select 渲染）
     * <p>
     * GET /jimu/chat2bi/domain/sensCategories
     */
    @GetMapping("/sensCategories")
    public Result<List<Map<String, Object>>> sensCategories() {
        return Result.OK(dictHelper.listSensCategories());
    }

    /**
     * 分页列表。
     * <p>
     * GET /jimu/chat2bi/domain/page?name=&status=&pageNo=&pageSize=
     */
    @GetMapping("/page")
    public Result<MiniDaoPage<Chat2biDomain>> page(
            @RequestParam(required = false) String name,
            @RequestParam(required = false) String status,
            @RequestParam(defaultValue = "1") int pageNo,
            @RequestParam(defaultValue = "10") int pageSize,
            HttpServletRequest request) {
        // The mode, tenant id and username are read from the request context and forwarded to the
        // service, which applies the scoping.
        String mode = saasContext.getSaasMode();
        Integer tenantId = saasContext.getTenantId(request);
        String username = saasContext.getUsername(request);
        // Blank or absent name and status are passed into the query entity as received.
        Chat2biDomain query = new Chat2biDomain()
                .setName(name)
                .setStatus(status);
        return Result.OK(domainService.pageList(query, pageNo, pageSize, mode, tenantId, username));
    }

    /** 列出全部。 GET /jimu/chat2bi/domain/list */
    @GetMapping("/list")
    public Result<List<Chat2biDomain>> list(HttpServletRequest request) {
        return Result.OK(domainService.listAll(saasContext.getSaasMode(), saasContext.getTenantId(request), saasContext.getUsername(request)));
    }

    /** 列出全部已启用。 GET /jimu/chat2bi/domain/listEnabled */
    @GetMapping("/listEnabled")
    public Result<List<Chat2biDomain>> listEnabled(HttpServletRequest request) {
        return Result.OK(domainService.listEnabled(saasContext.getSaasMode(), saasContext.getTenantId(request), saasContext.getUsername(request)));
    }

    /** 单条详情。 GET /jimu/chat2bi/domain/get?id= */
    @GetMapping("/get")
    public Result<Chat2biDomain> get(@RequestParam String id) {
        return Result.OK(domainService.getById(id));
    }

    /**
     * 新增。保存前校验：
     * <ol>
     *   <li>数据域名称非空</li>
     *   <li>查询条数在 1～1000 之间</li>
     *   <li>租户隔离模式下不允许绑定默认库</li>
     *   <li>数据源访问校验通过</li>
     * </ol>
     * POST /jimu/chat2bi/domain/add
     */
    @PostMapping("/add")
    @RequiresRoles(value = {"chat2bi", "admin"}, logical = Logical.OR)
    public Result<?> add(@RequestBody Chat2biDomain domain, HttpServletRequest request) {
        // Checks run in this order, and the first failure returns immediately; the tenant id is
        // not set and nothing is saved until all of them pass.
        if (isBlank(domain.getName())) {
            return Result.error("数据域名称不能为空");
        }
        // 查询条数校验：只能在 1~1000 之间，null 允许，范围外直接拒绝（不截断）
        if (isInvalidQueryLimit(domain.getAggregateQueryLimit()) || isInvalidQueryLimit(domain.getDetailQueryLimit())) {
            return Result.error("查询条数必须是 1～1000 之间的整数");
        }
        // 租户隔离模式下禁止绑定默认库
        if (saasContext.isTenantMode() && DatasourceGuard.isDefaultDatasource(domain.getDatasourceId())) {
            return Result.error("租户隔离模式下必须指定数据源，不允许绑定默认库");
        }
        // 校验当前用户对该数据源的访问
        String denied = dsGuard.validateAccess(domain.getDatasourceId(), null, request);
        if (denied != null) {
            return Result.error(denied);
        }
        // The tenant id always comes from the request, overwriting any tenantId sent in the body.
        domain.setTenantId(saasContext.getTenantId(request));
        return Result.OK("创建成功", domainService.save(domain));
    }

    /**
     * 编辑。校验 id 非空与查询条数；改了数据源时（或严格模式下）才重校数据源访问。
     * POST /jimu/chat2bi/domain/edit
     */
    @PostMapping("/edit")
    @RequiresRoles(value = {"chat2bi", "admin"}, logical = Logical.OR)
    public Result<?> edit(@RequestBody Chat2biDomain domain, HttpServletRequest request) {
        if (isBlank(domain.getId())) {
            return Result.error("id 不能为空");
        }
        // 查询条数校验：只能在 1~1000 之间（null 允许），范围外直接拒绝（不截断）
        if (isInvalidQueryLimit(domain.getAggregateQueryLimit()) || isInvalidQueryLimit(domain.getDetailQueryLimit())) {
            return Result.error("查询条数必须是 1～1000 之间的整数");
        }
        // datasourceId 改动检测：老记录不存在或值变化都视为改了
        Chat2biDomain exist = domainService.getById(domain.getId());
        // The ids are compared by their String.valueOf forms. Example: new "ds1" against stored
        // "ds1" means unchanged, and null against null ("null" vs "null") also means unchanged. A
        // missing stored record always counts as changed.
        boolean changed = exist == null || !Objects.equals(String.valueOf(domain.getDatasourceId()), String.valueOf(exist.getDatasourceId()));
        // 租户隔离模式下禁止切换为默认库（同 add 的检查）
        if (domain.getDatasourceId() != null && changed && saasContext.isTenantMode()
                && DatasourceGuard.isDefaultDatasource(domain.getDatasourceId())) {
            return Result.error("租户隔离模式下必须指定数据源，不允许绑定默认库");
        }
        if (domain.getDatasourceId() != null) {
            // 改了数据源时校验；严格模式下未改也重新校验
            if (changed || Chat2biGuardMode.isStrict()) {
                String denied = dsGuard.validateAccess(domain.getDatasourceId(), null, request);
                if (denied != null) {
                    return Result.error(denied);
                }
            }
        }
        // The service's affected-row count decides success; zero is reported as a missing record.
        int n = domainService.edit(domain);
        return n > 0 ? Result.OK("更新成功", "") : Result.error("更新失败，记录不存在");
    }

    /** 查询条数合法性：null 视为通过；显式非 null 必须在 1～1000。 */
    private static boolean isInvalidQueryLimit(Integer value) {
        // Examples: null and 1000 are valid, while 0 and 1001 are invalid. Out-of-range values are
        // rejected rather than clamped.
        return value != null && (value < 1 || value > 1000);
    }

    /**
     * 数据域启停。
     * POST /jimu/chat2bi/domain/changeStatus  body {id, status}
     */
    @PostMapping("/changeStatus")
    @RequiresRoles(value = {"chat2bi", "admin"}, logical = Logical.OR)
    public Result<?> changeStatus(@RequestBody Map<String, Object> params, HttpServletRequest request) {
        // Values are converted with String.valueOf, so a numeric id 5 arrives as "5".
        String id = str(params, "id");
        String status = str(params, "status");
        if (isBlank(id) || isBlank(status)) {
            return Result.error("id 和 status 不能为空");
        }
        // The status string is passed to the service as received, without checking it against a
        // fixed set of values.
        int n = domainService.changeStatus(id, status);
        return n > 0 ? Result.OK("操作成功", "") : Result.error("操作失败，记录不存在");
    }

    /**
     * 保存权限配置（授权对象/数据权限/敏感列）。
     * POST /jimu/chat2bi/domain/savePerm  body {id, permJson(JSON 串)}
     * 权限内容变化时还需持有 permission code {@code jimu:chat2bi:permEdit}。
     */
    @PostMapping("/savePerm")
    @RequiresRoles(value = {"chat2bi", "admin"}, logical = Logical.OR)
    public Result<?> savePerm(@RequestBody Map<String, Object> params, HttpServletRequest request) {
        String id = str(params, "id");
        if (isBlank(id)) {
            return Result.error("id 不能为空");
        }
        String newPermJson = str(params, "permJson");
        // 仅当授权对象/行规则/列规则发生变化时，要求持有 jimu:chat2bi:permEdit
        Chat2biDomain domain = domainService.getById(id);
        // When no record is found, the comparison is skipped, and the reply depends on the row
        // count from savePerm.
        if (domain != null) {
            String oldPermJson = domain.getPermJson();
            JSONObject oldPerm = Chat2biJsonUtil.parseObject(oldPermJson);
            JSONObject newPerm = Chat2biJsonUtil.parseObject(newPermJson);
            // Five keys are compared: grantRoles and grantUsers for grants, rowRules for row
            // rules, and colRules and sensitivity for column rules.
            boolean grantChanged = !Chat2biJsonUtil.equals(oldPerm.get("grantRoles"), newPerm.get("grantRoles"))
                    || !Chat2biJsonUtil.equals(oldPerm.get("grantUsers"), newPerm.get("grantUsers"));
            boolean rowChanged = !Chat2biJsonUtil.equals(oldPerm.get("rowRules"), newPerm.get("rowRules"));
            boolean colChanged = !Chat2biJsonUtil.equals(oldPerm.get("colRules"), newPerm.get("colRules"))
                    || !Chat2biJsonUtil.equals(oldPerm.get("sensitivity"), newPerm.get("sensitivity"));
            // Changes to other keys in permJson are saved without the jimu:chat2bi:permEdit check.
            if (grantChanged || rowChanged || colChanged) {
                if (!permHelper.hasPermission(request, "jimu:chat2bi:permEdit")) {
                    return Result.error("您没有修改权限配置的权限");
                }
            }
        }
        int n = domainService.savePerm(id, newPermJson);
        return n > 0 ? Result.OK("已保存", "") : Result.error("保存失败，记录不存在");
    }

    /** 删除数据域。POST /jimu/chat2bi/domain/delete  body {id} */
    @PostMapping("/delete")
    @RequiresRoles(value = {"chat2bi", "admin"}, logical = Logical.OR)
    public Result<?> delete(@RequestBody Map<String, Object> params, HttpServletRequest request) {
        String id = str(params, "id");
        if (isBlank(id)) {
            return Result.error("id 不能为空");
        }
        // The service's returned row count decides between success and the missing-record error.
        int n = domainService.removeById(id);
        return n > 0 ? Result.OK("删除成功", "") : Result.error("删除失败，记录不存在");
    }

    private static String str(Map<String, Object> m, String key) {
        // A null map or an absent or null key all give null, which callers treat as blank.
        Object v = m == null ? null : m.get(key);
        return v == null ? null : String.valueOf(v);
    }

    private static boolean isBlank(String s) {
        // Whitespace-only strings count as blank.
        return s == null || s.trim().isEmpty();
    }
}
