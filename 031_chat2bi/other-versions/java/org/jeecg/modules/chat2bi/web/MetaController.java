/*
 * Serves three metadata lookups: table lists, the columns of one table and the columns produced by
 * an SQL text. Each endpoint first validates its own input, then applies the tenant rule: when
 * SaaS mode is on, a missing, blank or "default" datasource id is refused before the service is
 * called. After that, the call goes to the table meta service, and exceptions are turned into
 * error Results that carry the exception message. parseSql also runs the SQL injection filter,
 * after its empty check and before the tenant rule.
 */
package org.jeecg.modules.chat2bi.web;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.chat2bi.common.Chat2biSaasContext;
import org.jeecg.modules.chat2bi.common.Chat2biSqlInjectionUtil;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.chat2bi.meta.service.IChat2biTableMetaService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 数据模型探查，`/jimu/chat2bi/meta`
 *
 * <p>列出可用表（按指定数据源）、列出某表的字段，以及解析 SQL 文本给出字段。
 *
 * <p>接口均要求 {@code @RequiresRoles(value={"chat2bi","admin"}, logical=OR)}。SaaS 开启时
 * 必须指定非默认数据源。
 */
@Slf4j
@RestController("chat2biMetaController")
@RequestMapping("/jimu/chat2bi/meta")
public class MetaController {

	@Autowired
	private IChat2biTableMetaService tableMetaService;
	@Autowired
	private Chat2biSaasContext saasContext;

	/**
	 * Shared reply for all three endpoints when the tenant rule blocks a request.
	 */
	private static final String TENANT_ISOLATION_MSG = "租户隔离模式下必须指定数据源，不允许访问默认库";

	/**
	 * Null, blank and "default" after trimming all count as the default source, so " default " is
	 * blocked as well.
	 */
	private boolean isDefaultDatasource(String datasourceId) {
		return datasourceId == null || datasourceId.trim().isEmpty()
			|| "default".equals(datasourceId.trim());
	}

	/** GET "/tables"：列出可选数据库表清单（按 datasourceId 选择数据源） */
	@org.jeecg.modules.jmreport.common.annotation.RequiresRoles(value = {"chat2bi", "admin"}, logical = org.jeecg.modules.jmreport.common.annotation.Logical.OR)
	@GetMapping("/tables")
	public Result<List<Map<String, Object>>> listTables(@RequestParam(required = false) String datasourceId) {
		// SaaS 开启时禁止访问默认库
		if (saasContext.isEnabled() && isDefaultDatasource(datasourceId)) {
			return Result.error(TENANT_ISOLATION_MSG);
		}
		try {
			// When SaaS mode is off, datasourceId may still be null or blank and is passed on
			// untrimmed.
			return Result.OK(tableMetaService.listTablesForPick(datasourceId));
		} catch (Exception e) {
			log.error("读取库表元数据失败", e);
			return Result.error("读取库表失败：" + e.getMessage());
		}
	}

	/** GET "/columns"：列出指定表的字段（按 datasourceId 选择数据源） */
	@org.jeecg.modules.jmreport.common.annotation.RequiresRoles(value = {"chat2bi", "admin"}, logical = org.jeecg.modules.jmreport.common.annotation.Logical.OR)
	@GetMapping("/columns")
	public Result<List<Map<String, Object>>> listColumns(@RequestParam("table") String table,
														 @RequestParam(required = false) String datasourceId) {
		// The table name is checked before the tenant rule, so a blank name gets this error even
		// in SaaS mode.
		if (table == null || table.trim().isEmpty()) {
			return Result.error("表名不能为空");
		}
		if (saasContext.isEnabled() && isDefaultDatasource(datasourceId)) {
			return Result.error(TENANT_ISOLATION_MSG);
		}
		try {
			// The table name is passed untrimmed; only its blankness was checked.
			return Result.OK(tableMetaService.listColumnsForPick(datasourceId, table));
		} catch (Exception e) {
			// SLF4J fills the placeholder with the table name and logs the trailing exception with
			// its stack trace.
			log.error("读取表[{}]字段失败", table, e);
			return Result.error("读取字段失败：" + e.getMessage());
		}
	}

	/**
	 * POST "/parse-sql"：SQL 字段解析
	 *
	 * <p>对 body 中的 sql 做注入过滤后，按 datasourceId 解析出字段列表。</p>
	 */
	@org.jeecg.modules.jmreport.common.annotation.RequiresRoles(value = {"chat2bi", "admin"}, logical = org.jeecg.modules.jmreport.common.annotation.Logical.OR)
	@PostMapping("/parse-sql")
	public Result<List<Map<String, Object>>> parseSql(@RequestBody Map<String, Object> body) {
		// Non-string values are stringified. A null body gives null for both values, which then
		// fails the empty-SQL check.
		String sql = body == null || body.get("sql") == null ? null : String.valueOf(body.get("sql"));
		String datasourceId = body == null || body.get("datasourceId") == null ? null : String.valueOf(body.get("datasourceId"));
		if (sql == null || sql.trim().isEmpty()) {
			return Result.error("SQL 不能为空");
		}
		// 先对 SQL 文本做注入过滤
		try {
			// Any RuntimeException from the filter is mapped to a fixed message, so the filter's
			// own message never reaches the caller.
			Chat2biSqlInjectionUtil.filterForParseSql(sql);
		} catch (RuntimeException e) {
			return Result.error("SQL 包含禁止访问的对象或函数");
		}
		// This runs after the filter, so SQL the filter rejects reports that error even when the
		// datasource would also be refused.
		if (saasContext.isEnabled() && isDefaultDatasource(datasourceId)) {
			return Result.error(TENANT_ISOLATION_MSG);
		}
		try {
			return Result.OK(tableMetaService.parseSqlColumns(datasourceId, sql));
		} catch (Exception e) {
			log.error("解析 SQL 字段失败", e);
			return Result.error("解析失败：" + e.getMessage());
		}
	}
}
