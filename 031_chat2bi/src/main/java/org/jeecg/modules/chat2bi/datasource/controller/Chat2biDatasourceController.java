/*
 * Exposes the data source service as JSON endpoints under /jimu/chat2bi/datasource. Request bodies
 * arrive as untyped maps, which fromMap and str turn into a Chat2biDatasource plus a separate
 * password, and each handler checks required fields before calling the service. Listing is scoped
 * by the SaaS mode, tenant and user taken from the request, while add, edit, delete and testParams
 * need the chat2bi or admin role. Service exceptions are not rethrown but returned as Result.error
 * with their message.
 */
package org.jeecg.modules.chat2bi.datasource.controller;

import javax.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.chat2bi.common.Chat2biSaasContext;
import org.jeecg.modules.jmreport.common.vo.Result;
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

@Slf4j
@RestController("chat2biDatasourceController")
@RequestMapping("/jimu/chat2bi/datasource")
public class Chat2biDatasourceController {

    @Autowired
    private IChat2biDatasourceService datasourceService;

    /** 多租户上下文（取 SaaS 模式、tenantId、username） */
    @Autowired
    private Chat2biSaasContext saasContext;

    /** 解析当前操作人；可选注入 */
    @Lazy
    @Autowired(required = false)
    private JmReportTokenClient tokenClient;

    /**
     * 查询可用数据源列表（按 SaaS 租户隔离）
     */
    @GetMapping("/list")
    public Result<List<Chat2biDatasource>> list(HttpServletRequest request) {
        // The SaaS context supplies all three filter values per request; the tenant id may be
        // null, as add also allows for.
        return Result.OK(datasourceService.listBySaas(saasContext.getSaasMode(),
                saasContext.getTenantId(request), saasContext.getUsername(request)));
    }

    /**
     * 测试指定数据源的连接
     */
    @PostMapping("/test")
    public Result<?> test(@RequestBody Map<String, Object> params) {
        String id = str(params, "id");
        if (isBlank(id)) {
            return Result.error("数据源 id 不能为空");
        }
        String err = datasourceService.testConnection(id);
        // A null error string from the service means success; any other string is appended to the
        // failure prefix.
        return err == null ? Result.OK("连接成功", "") : Result.error("连接失败：" + err);
    }

    /**
     * 按表单值在线测试连接（未落库）。
     */
    @PostMapping("/testParams")
    @RequiresRoles(value = {"chat2bi", "admin"}, logical = Logical.OR)
    public Result<?> testParams(@RequestBody Map<String, Object> params) {
        // Only the URL is required here, since nothing is saved. An empty password together with
        // an id makes the service reuse the stored one.
        String url = str(params, "url");
        if (isBlank(url)) {
            return Result.error("JDBC URL 不能为空");
        }
        Chat2biDatasource ds = fromMap(params);
        String err = datasourceService.testParams(ds, str(params, "password"));
        return err == null ? Result.OK("连接成功", "") : Result.error("连接失败：" + err);
    }

    /**
     * 新增数据源录入（chat2bi 专属）
     */
    @PostMapping("/add")
    @RequiresRoles(value = {"chat2bi", "admin"}, logical = Logical.OR)
    public Result<?> add(@RequestBody Map<String, Object> params, HttpServletRequest request) {
        Chat2biDatasource ds = fromMap(params);
        // Name and URL are required, while driver, user and password may be absent; an absent
        // password is passed on as null.
        if (isBlank(ds.getName()) || isBlank(ds.getUrl())) {
            return Result.error("数据源名称和 JDBC URL 不能为空");
        }
        try {
            // The integer tenant id is converted to text for the service, so 7 becomes "7", and
            // null stays null rather than becoming "null".
            Integer tid = saasContext.getTenantId(request);
            String id = datasourceService.save(ds, str(params, "password"), operator(request),
                    tid == null ? null : String.valueOf(tid));
            return Result.OK("创建成功", id);
        } catch (Exception e) {
            log.warn("新增数据源失败：{}", e.getMessage());
            return Result.error("创建失败：" + e.getMessage());
        }
    }

    /**
     * 编辑数据源（chat2bi 专属；password 为空时不修改库密码）
     */
    @PostMapping("/edit")
    @RequiresRoles(value = {"chat2bi", "admin"}, logical = Logical.OR)
    public Result<?> edit(@RequestBody Map<String, Object> params, HttpServletRequest request) {
        Chat2biDatasource ds = fromMap(params);
        // The id is checked first, so an edit without an id never reaches the service; a blank
        // password keeps the stored ciphertext.
        if (isBlank(ds.getId())) {
            return Result.error("id 不能为空");
        }
        if (isBlank(ds.getName()) || isBlank(ds.getUrl())) {
            return Result.error("数据源名称和 JDBC URL 不能为空");
        }
        try {
            // Unknown ids and non-chat2bi rows are rejected in the service with
            // IllegalArgumentException, and that message ends up in the error text.
            datasourceService.update(ds, str(params, "password"), operator(request));
            return Result.OK("更新成功", "");
        } catch (Exception e) {
            log.warn("编辑数据源失败：{}", e.getMessage());
            return Result.error("更新失败：" + e.getMessage());
        }
    }

    /**
     * 删除数据源（仅 chat2bi 类型；被数据域引用时拒删）。
     */
    @PostMapping("/delete")
    @RequiresRoles(value = {"chat2bi", "admin"}, logical = Logical.OR)
    public Result<?> delete(@RequestBody Map<String, Object> params, HttpServletRequest request) {
        String id = str(params, "id");
        if (isBlank(id)) {
            return Result.error("id 不能为空");
        }
        try {
            // Unknown, non-chat2bi or still-referenced sources are rejected by the service, and
            // the exception message is returned instead of success.
            datasourceService.delete(id);
            return Result.OK("删除成功", "");
        } catch (Exception e) {
            log.warn("删除数据源失败：{}", e.getMessage());
            return Result.error("删除失败：" + e.getMessage());
        }
    }

    /**
     * Copies only the six descriptive fields, because the password is read separately by each
     * handler. Keys that are absent become null.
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

    /** 解析当前登录用户名；取不到时兜底 "chat2bi" */
    private String operator(HttpServletRequest request) {
        // Without a token client bean, or when it throws, the operator is "chat2bi"; a blank user
        // name also becomes "chat2bi", so the recorded creator or updater is never blank.
        if (tokenClient != null) {
            try {
                String u = tokenClient.getUsername(request);
                if (isBlank(u)) {
                    return "chat2bi";
                }
                return u;
            } catch (Exception e) {
                log.warn("获取登录用户失败：{}", e.getMessage());
            }
        }
        return "chat2bi";
    }

    private static String str(Map<String, Object> m, String key) {
        // A null map or a missing key gives null. Other values go through String.valueOf, so a
        // JSON number 3306 becomes "3306".
        Object v = m == null ? null : m.get(key);
        return v == null ? null : String.valueOf(v);
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
