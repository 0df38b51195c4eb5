/*
 * Serves REST endpoints that list, connection-test, add, edit and delete datasources within the
 * caller's SaaS scope. Write endpoints build an entity from the JSON map with fromMap, while the
 * password is read separately and passed straight to the service. Checks run in order: required
 * fields, supported kind, the MongoDB role gate in nosqlConfigDenied, then per-id access through
 * dsGuard. The first failing check returns Result.error, and service exceptions are caught and
 * turned into error results.
 */
package org.jeecg.modules.chat2bi.datasource.controller;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.chat2bi.common.Chat2biSaasContext;
import org.jeecg.modules.chat2bi.common.Result;
import org.jeecg.modules.chat2bi.datasource.guard.DatasourceGuard;
import org.jeecg.modules.chat2bi.datasource.guard.DatasourceKind;
import org.jeecg.modules.chat2bi.datasource.entity.Chat2biDatasource;
import org.jeecg.modules.chat2bi.datasource.service.IChat2biDatasourceService;
import org.jeecg.modules.jmreport.common.annotation.Logical;
import org.jeecg.modules.jmreport.common.annotation.RequiresRoles;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Chat2BI 数据源管理接口。
 *
 * <p>支持数据源的连接测试、增删改查。
 */
@Slf4j
@RestController("chat2biDatasourceController")
@RequestMapping("/jimu/chat2bi/datasource")
public class Chat2biDatasourceController {

    @Autowired private IChat2biDatasourceService datasourceService;
    @Autowired private Chat2biSaasContext saasContext;
    /** 数据源权限守卫（访问鉴权 / URL、用户名脱敏）。 */
    @Autowired private DatasourceGuard dsGuard;

    /** 登录用户（用于记录创建人/操作人）；依赖可选，懒加载。 */
    @Lazy
    @Autowired(required = false)
    private JmReportTokenClient tokenClient;

    /** 查询当前租户下的数据源列表（无配置权限的用户 URL/用户名脱敏） */
    @GetMapping("/list")
    public Result<List<Chat2biDatasource>> list(HttpServletRequest request) {
        // Visibility is decided by the service from the SaaS mode, the tenant id and the username
        // that saasContext derives from the request.
        List<Chat2biDatasource> list = datasourceService.listBySaas(
                saasContext.getSaasMode(), saasContext.getTenantId(request), saasContext.getUsername(request));
        // Masking mutates the returned entities in place and applies only when the caller lacks
        // permission; a null list skips the loop and is returned as OK with null data.
        if (list != null && !dsGuard.hasPermission(request)) {
            for (Chat2biDatasource d : list) {
                d.setUrl(DatasourceGuard.maskUrl(d.getUrl()));
                d.setUsername(DatasourceGuard.maskUser(d.getUsername()));
            }
        }
        return Result.OK(list);
    }

    /** 测试已保存数据源的连接可用性 */
    @PostMapping("/test")
    @RequiresRoles(value = {"chat2bi", "admin"}, logical = Logical.OR)
    public Result<?> test(@RequestBody Map<String, Object> params, HttpServletRequest request) {
        // str turns any JSON value into text, so a numeric id 42 becomes "42".
        String id = str(params, "id");
        if (isBlank(id)) {
            return Result.error("数据源 id 不能为空");
        }
        // 鉴权：测试已保存数据源须有访问权
        String denied = dsGuard.validateAccess(id, null, request);
        if (denied != null) {
            return Result.error(denied);
        }
        // A null from the service means the connection succeeded; any other value is the failure
        // reason appended to the message.
        String err = datasourceService.testConnection(id);
        return err == null ? Result.OK("连接成功", "") : Result.error("连接失败：" + err);
    }

    /**
     * 使用前端传入的未保存参数测试连接。
     *
     * <p>req：{ id?, name, dbType, driverClassName, url, username, password? }
     */
    @PostMapping("/testParams")
    @RequiresRoles(value = {"chat2bi", "admin"}, logical = Logical.OR)
    public Result<?> testParams(@RequestBody Map<String, Object> params, HttpServletRequest request) {
        // The url is read from the raw map only to check for blank; the same value is also copied
        // into ds by fromMap.
        String url = str(params, "url");
        Chat2biDatasource ds = fromMap(params);
        if (isBlank(url)) {
            return Result.error(urlLabel(ds) + " 不能为空");
        }
        // 能力门控：不支持的类型给出明确提示
        if (!DatasourceKind.isSupported(DatasourceKind.resolveKind(ds.getDbType()))) {
            return Result.error("暂不支持该类型的数据源");
        }
        // The MongoDB role gate runs before the per-datasource access check, so a MongoDB request
        // without config permission is refused even for a datasource the caller can access.
        String noCfg = nosqlConfigDenied(ds, request);
        if (noCfg != null) {
            return Result.error(noCfg);
        }
        // 鉴权：携带 id 时须对该数据源有访问权（无 id 的新建表单跳过）
        if (!isBlank(ds.getId())) {
            String denied = dsGuard.validateAccess(ds.getId(), null, request);
            if (denied != null) {
                return Result.error(denied);
            }
        }
        // The password goes to the service separately because fromMap never copies it into the
        // entity.
        String err = datasourceService.testParams(ds, str(params, "password"));
        return err == null ? Result.OK("连接成功", "") : Result.error("连接失败：" + err);
    }

    /** 新增数据源 */
    @PostMapping("/add")
    @RequiresRoles(value = {"chat2bi", "admin"}, logical = Logical.OR)
    public Result<?> add(@RequestBody Map<String, Object> params, HttpServletRequest request) {
        Chat2biDatasource ds = fromMap(params);
        if (isBlank(ds.getName()) || isBlank(ds.getUrl())) {
            return Result.error("数据源名称和 " + urlLabel(ds) + " 不能为空");
        }
        // 能力门控：不支持的类型给出明确提示
        if (!DatasourceKind.isSupported(DatasourceKind.resolveKind(ds.getDbType()))) {
            return Result.error("暂不支持该类型的数据源");
        }
        // MongoDB 新增只能管理员/配置角色
        String noCfg = nosqlConfigDenied(ds, request);
        if (noCfg != null) {
            return Result.error(noCfg);
        }
        try {
            // The ternary keeps a missing tenant as null; String.valueOf on a null Integer would
            // otherwise store the text "null".
            Integer tid = saasContext.getTenantId(request);
            String id = datasourceService.save(ds, str(params, "password"), operator(request),
                    tid == null ? null : String.valueOf(tid));
            // The id generated by the service is returned as the result data.
            return Result.OK("创建成功", id);
        } catch (Exception e) {
            log.warn("新增数据源失败：{}", e.getMessage());
            return Result.error("创建失败：" + e.getMessage());
        }
    }

    /** 编辑数据源 */
    @PostMapping("/edit")
    @RequiresRoles(value = {"chat2bi", "admin"}, logical = Logical.OR)
    public Result<?> edit(@RequestBody Map<String, Object> params, HttpServletRequest request) {
        Chat2biDatasource ds = fromMap(params);
        // The id is required because the update targets an existing record by it.
        if (isBlank(ds.getId())) {
            return Result.error("id 不能为空");
        }
        if (isBlank(ds.getName()) || isBlank(ds.getUrl())) {
            return Result.error("数据源名称和 " + urlLabel(ds) + " 不能为空");
        }
        // 能力门控：不支持的类型给出明确提示
        if (!DatasourceKind.isSupported(DatasourceKind.resolveKind(ds.getDbType()))) {
            return Result.error("暂不支持该类型的数据源");
        }
        // MongoDB 修改只能管理员/配置角色
        String noCfg = nosqlConfigDenied(ds, request);
        if (noCfg != null) {
            return Result.error(noCfg);
        }
        // 鉴权：须对该数据源有访问权
        String denied = dsGuard.validateAccess(ds.getId(), null, request);
        if (denied != null) {
            return Result.error(denied);
        }
        try {
            datasourceService.update(ds, str(params, "password"), operator(request));
            return Result.OK("更新成功", "");
        } catch (Exception e) {
            log.warn("编辑数据源失败：{}", e.getMessage());
            return Result.error("更新失败：" + e.getMessage());
        }
    }

    /** 删除数据源 */
    @PostMapping("/delete")
    @RequiresRoles(value = {"chat2bi", "admin"}, logical = Logical.OR)
    public Result<?> delete(@RequestBody Map<String, Object> params, HttpServletRequest request) {
        String id = str(params, "id");
        if (isBlank(id)) {
            return Result.error("id 不能为空");
        }
        String denied = dsGuard.validateAccess(id, null, request);
        if (denied != null) {
            return Result.error(denied);
        }
        try {
            // Any exception from the service is reported as a failed delete rather than
            // propagated.
            datasourceService.delete(id);
            return Result.OK("删除成功", "");
        } catch (Exception e) {
            log.warn("删除数据源失败：{}", e.getMessage());
            return Result.error("删除失败：" + e.getMessage());
        }
    }

    /** MongoDB 类型用连接地址标签，其余类型用 JDBC URL 标签 */
    private static String urlLabel(Chat2biDatasource ds) {
        // For example, a dbType that resolves to the Mongo kind labels the field "连接地址" in error
        // messages; every other kind labels it "JDBC URL".
        return DatasourceKind.isMongo(DatasourceKind.resolveKind(ds.getDbType())) ? "连接地址" : "JDBC URL";
    }

    /**
     * MongoDB 数据源的新增/修改只允许管理员/配置角色；非 MongoDB 类型不限制。
     *
     * @return 拒绝原因（null=放行）
     */
    private String nosqlConfigDenied(Chat2biDatasource ds, HttpServletRequest request) {
        // Non-MongoDB kinds always fall through to null, so this gate never blocks them.
        if (DatasourceKind.isMongo(DatasourceKind.resolveKind(ds.getDbType()))
                && !dsGuard.hasPermission(request)) {
            return "只有管理员或 chat2bi 配置角色可以新增、修改 MongoDB 数据源";
        }
        return null;
    }

    /**
     * Keys absent from the map become null fields, and the password is deliberately not part of
     * the entity.
     */
    private static Chat2biDatasource fromMap(Map<String, Object> m) {
        return new Chat2biDatasource()
                .setId(str(m, "id"))
                .setName(str(m, "name"))
                .setDbType(str(m, "dbType"))
                .setDriverClassName(str(m, "driverClassName"))
                .setUrl(str(m, "url"))
                .setUsername(str(m, "username"));
    }

    /**
     * 当前登录用户（用于记录创建人/操作人）；取不到时回退为 chat2bi。
     */
    private String operator(HttpServletRequest request) {
        // Three cases fall back to "chat2bi": no token client bean, a blank username, or an
        // exception while reading it.
        if (tokenClient != null) {
            try {
                String u = tokenClient.getUsername(request);
                return isBlank(u) ? "chat2bi" : u;
            } catch (Exception e) {
                log.warn("获取登录用户失败：{}", e.getMessage());
                return "chat2bi";
            }
        }
        return "chat2bi";
    }

    private static String str(Map<String, Object> m, String key) {
        // A null map is tolerated and yields null for every key.
        Object v = m == null ? null : m.get(key);
        return v == null ? null : String.valueOf(v);
    }

    private static boolean isBlank(String s) {
        // Whitespace-only input such as "  " also counts as blank.
        return s == null || s.trim().isEmpty();
    }
}
