/*
 * Serves table lists, column lists and SQL-derived columns to a role-gated metadata picker. Every
 * request passes the same chain of gates before the table-metadata service is called. Each
 * endpoint first checks its own input, then refuses the default datasource when tenant isolation
 * is on, then asks the datasource guard for a denial message, and only then queries the service.
 * Exceptions from the service calls are logged and turned into an error result carrying the
 * exception message. The SQL endpoint also runs a keyword filter ahead of the tenant and guard
 * checks.
 */
package org.jeecg.modules.chat2bi.controller;

import javax.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.chat2bi.common.Chat2biSaasContext;
import org.jeecg.modules.chat2bi.common.Chat2biSqlInjectionUtil;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.chat2bi.datasource.guard.DatasourceGuard;
import org.jeecg.modules.chat2bi.meta.service.IChat2biTableMetaService;
import org.jeecg.modules.jmreport.common.annotation.Logical;
import org.jeecg.modules.jmreport.common.annotation.RequiresRoles;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController("chat2biMetaController")
@RequestMapping("/jimu/chat2bi/meta")
public class MetaController {

    @Autowired
    private IChat2biTableMetaService tableMetaService;

    @Autowired
    private Chat2biSaasContext saasContext;

    @Autowired
    private DatasourceGuard dsGuard;

    /**
     * All three endpoints return this message when tenant isolation is on and the request names no
     * datasource or names the default one.
     */
    private static final String TENANT_DS_REQUIRED_MSG = "租户隔离模式下必须指定数据源，不允许访问默认库";

    /**
     * Null, blank and the literal "default" after trimming all count as default. For example, "
     * default " counts, but "Default" does not, because equals is case-sensitive.
     */
    private boolean isDefaultDatasource(String datasourceId) {
        return datasourceId == null || datasourceId.trim().isEmpty() || "default".equals(datasourceId.trim());
    }

    /**
     * Logical.OR means either role is enough to call this endpoint.
     */
    @RequiresRoles(value = {"chat2bi", "admin"}, logical = Logical.OR)
    @GetMapping("/tables")
    public Result<List<Map<String, Object>>> listTables(@RequestParam(required = false) String datasourceId,
                                                        HttpServletRequest request) {
        // This check runs before the guard, so in tenant mode a missing or default datasource is
        // refused whatever the guard would decide.
        if (saasContext.isEnabled() && isDefaultDatasource(datasourceId)) {
            return Result.error(TENANT_DS_REQUIRED_MSG);
        }
        // The guard returns null to allow access and a message to deny it. The second argument is
        // passed as null here.
        String denied = dsGuard.validateAccess(datasourceId, null, request);
        if (denied != null) {
            return Result.error(denied);
        }
        try {
            return Result.OK(tableMetaService.listTablesForPick(datasourceId));
        } catch (Exception e) {
            log.error("读取库表元数据失败", e);
            // The raw exception message is appended to the error the client sees.
            return Result.error("读取库表失败：" + e.getMessage());
        }
    }

    @RequiresRoles(value = {"chat2bi", "admin"}, logical = Logical.OR)
    @GetMapping("/columns")
    public Result<List<Map<String, Object>>> listColumns(@RequestParam("table") String table,
                                                         @RequestParam(required = false) String datasourceId,
                                                         HttpServletRequest request) {
        // Blank table names are rejected before any tenant or guard check runs.
        if (table == null || table.trim().isEmpty()) {
            return Result.error("表名不能为空");
        }
        if (saasContext.isEnabled() && isDefaultDatasource(datasourceId)) {
            return Result.error(TENANT_DS_REQUIRED_MSG);
        }
        String denied = dsGuard.validateAccess(datasourceId, null, request);
        if (denied != null) {
            return Result.error(denied);
        }
        try {
            return Result.OK(tableMetaService.listColumnsForPick(datasourceId, table));
        } catch (Exception e) {
            log.error("读取表[{}]字段失败", table, e);
            return Result.error("读取字段失败：" + e.getMessage());
        }
    }

    @RequiresRoles(value = {"chat2bi", "admin"}, logical = Logical.OR)
    @PostMapping("/parse-sql")
    public Result<List<Map<String, Object>>> parseSql(@RequestBody Map<String, Object> body,
                                                      HttpServletRequest request) {
        // Both fields are read with String.valueOf, so a non-string JSON value such as a number
        // becomes its text. A missing body or key yields null.
        String sql = body == null || body.get("sql") == null ? null : String.valueOf(body.get("sql"));
        String datasourceId = body == null || body.get("datasourceId") == null
                ? null : String.valueOf(body.get("datasourceId"));
        if (sql == null || sql.trim().isEmpty()) {
            return Result.error("SQL 不能为空");
        }
        try {
            // filterForParseSql signals rejection by throwing. Any RuntimeException maps to one
            // generic message that does not say which object or function matched.
            Chat2biSqlInjectionUtil.filterForParseSql(sql);
        } catch (RuntimeException e) {
            return Result.error("SQL 包含禁止访问的对象或函数");
        }
        // Unlike the other endpoints, here the SQL filter runs before the tenant check, so
        // forbidden SQL is reported first even when the datasource is the default one.
        if (saasContext.isEnabled() && isDefaultDatasource(datasourceId)) {
            return Result.error(TENANT_DS_REQUIRED_MSG);
        }
        String denied = dsGuard.validateAccess(datasourceId, null, request);
        if (denied != null) {
            return Result.error(denied);
        }
        try {
            return Result.OK(tableMetaService.parseSqlColumns(datasourceId, sql));
        } catch (Exception e) {
            log.error("解析 SQL 字段失败", e);
            return Result.error("解析失败：" + e.getMessage());
        }
    }
}
