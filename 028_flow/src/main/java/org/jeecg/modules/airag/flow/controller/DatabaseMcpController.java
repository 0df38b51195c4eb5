/*
 * Exposes REST endpoints under /airag/mcp/database that let callers with the admin or chat2bi role
 * list data sources, read table names and column metadata, run SELECT statements, page through
 * their results, and export them to an .xls file. An empty or absent dbSourceKey sends the work to
 * the main database through airagDatabaseMcpMapper, while a non-empty key sends it to a dynamic
 * data source through SqlExecutor or DynamicDBUtil. Stored type codes are normalized by toDbType.
 * Paging and export share buildPageSql, which turns dialect placeholders into literal numbers so
 * the SQL runs as plain text. The text endpoints return numbered lists wrapped in a ``` fence, and
 * chart examples come from a classpath JSON file.
 */
package org.jeecg.modules.airag.flow.controller;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.baomidou.mybatisplus.extension.plugins.pagination.DialectFactory;
import com.baomidou.mybatisplus.extension.plugins.pagination.DialectModel;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.plugins.pagination.dialects.IDialect;
import com.baomidou.mybatisplus.extension.toolkit.JdbcUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.shiro.authz.annotation.Logical;
import org.apache.shiro.authz.annotation.RequiresRoles;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.exception.JeecgBootBizTipException;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.vo.DynamicDataSourceModel;
import org.jeecg.common.util.CommonUtils;
import org.jeecg.common.util.ReflectHelper;
import org.jeecg.common.util.SqlInjectionUtil;
import org.jeecg.common.util.dynamic.db.DataSourceCachePool;
import org.jeecg.common.util.dynamic.db.DynamicDBUtil;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.config.sign.annotation.SignatureCheck;
import org.jeecg.modules.airag.flow.component.sql.SqlExecutor;
import org.jeecg.modules.airag.flow.dto.DataSourceInfo;
import org.jeecg.modules.airag.flow.helper.TableMetadataHelper;
import org.jeecg.modules.airag.flow.mapper.AiragDatabaseMcpMapper;
import org.jeecg.modules.airag.flow.vo.schema.TableMetadata;
import org.jeecgframework.poi.excel.entity.ExportParams;
import org.jeecgframework.poi.excel.entity.params.ExcelExportEntity;
import org.jeecgframework.poi.excel.export.ExcelExportServer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 类型: Controller
 * 描述:数据库MCP服务
 */
@Slf4j
@RestController
@RequestMapping("/airag/mcp/database")
public class DatabaseMcpController {

    /**
     * Classpath JSON object whose top-level keys are chart types. getChartExampleJson reads it on
     * every call; nothing caches it.
     */
    private static final String CHART_EXAMPLES_LOCATION = "classpath:mcp/json/chart-examples.json";

    /**
     * Resolves CHART_EXAMPLES_LOCATION into a readable resource.
     */
    @Autowired
    private ResourceLoader resourceLoader;

    /**
     * Supplies table lists and column metadata for both the default and the keyed data sources.
     */
    @Autowired
    TableMetadataHelper tableMetadataHelper;

    /**
     * Runs queries against the main database: the data source listing, plain SELECTs and COUNT
     * queries.
     */
    @Autowired
    AiragDatabaseMcpMapper airagDatabaseMcpMapper;

	/**
	 * 查询所有数据源信息（text 格式）
	 */
	@SignatureCheck
	@RequiresRoles(value = {"admin", "chat2bi"}, logical = Logical.OR)
	@GetMapping("/queryDataSourceInfoText")
	public String queryDataSourceInfoText(HttpServletRequest request) {
		checkRequest(request);
		// A null or empty list returns the plain message instead of an empty fence.
		List<DataSourceInfo> dbSources = airagDatabaseMcpMapper.selectAllDataSource();
		if (CollectionUtils.isEmpty(dbSources)) {
			return "未找到任何数据源";
		}
		StringBuilder sb = new StringBuilder();
		sb.append("```\n");
		int index = 0;
		for (DataSourceInfo ds : dbSources) {
			String code = oConvertUtils.getString(ds.getCode());
			String name = oConvertUtils.getString(ds.getName());
			index++;
			// Each source becomes a line such as "1. `code`:`name` (type:`...`)", with the counter
			// starting at 1. The name part is left out when the name is empty.
			sb.append(index).append(". `").append(code).append("`");
			if (oConvertUtils.isNotEmpty(name)) {
				sb.append(":`").append(name).append("`");
			}
			//尝试把类型编码转换为 DbType
			String type = ds.getDbType();
			// When toDbType returns null, the raw stored code is printed as the type.
			DbType dbType = toDbType(type);
			if (dbType != null) {
				type = dbType.getDesc();
			}
			sb.append(" (type:`").append(type).append("`)");
			String remark = oConvertUtils.getString(ds.getRemark());
			if (oConvertUtils.isNotEmpty(remark)) {
				// A non-empty remark goes on its own indented quote line under its entry.
				sb.append("\n  > `").append(remark).append("`");
			}
			sb.append("\n");
		}
		sb.append("```");
		return sb.toString();
	}

	/**
	 * 查询指定数据源的数据库类型
	 * @param dbSourceKey 数据源编号（可选，为空时使用系统默认数据源）
	 */
	@SignatureCheck
	@RequiresRoles(value = {"admin", "chat2bi"}, logical = Logical.OR)
	@GetMapping("/queryDataSourceType")
	public String queryDataSourceType(@RequestParam(name = "dbSourceKey", required = false) String dbSourceKey,
									  HttpServletRequest request) {
		checkRequest(request);
		log.info("查询数据源 [{}] 的数据库类型", dbSourceKey == null ? "默认数据源" : dbSourceKey);

		// 1. dbSourceKey 为空，使用 jeecg 框架默认数据源
		if (oConvertUtils.isEmpty(dbSourceKey)) {
			// Uses the framework's main database type. If that is null, the literal "unknown" is
			// returned.
			DbType dbType = CommonUtils.getDatabaseTypeEnum();
			if (dbType != null) {
				return dbType.getDesc();
			}
			return "unknown";
		} else {
			// 2. dbSourceKey 不为空，从数据库配置查询
			DataSourceInfo dataSourceInfo = airagDatabaseMcpMapper.selectDataSourceByCode(dbSourceKey);
			if (dataSourceInfo == null) {
				// An unknown key ends the request with a business tip exception instead of a
				// returned string.
				throw new JeecgBootBizTipException("未找到数据源，key：" + dbSourceKey);
			}
			String databaseType = dataSourceInfo.getDbType();
			// 将数据库类型编码转换为 DbType 枚举（规范化返回字符串）
			DbType dbType = toDbType(databaseType);
			if (dbType != null) {
				return dbType.getDesc();
			}
			// 回退：返回 编号_名称
			return dataSourceInfo.getCode() + "_" + dataSourceInfo.getName();
		}
	}

	// 将存储的数据库类型编码（"1"、"2" 等）转换为 DbType 枚举，无法识别时返回 null
	private DbType toDbType(String databaseType) {
		// "1" and "4" both map to MYSQL. "15" maps to DbType.OTHER, which is not null, so callers
		// print its description rather than falling back.
		switch (databaseType) {
			// 按数值编码映射
			case "1":
			case "4":
				return DbType.MYSQL;
			case "2":
				return DbType.ORACLE;
			case "3":
				return DbType.SQL_SERVER;
			case "5":
				return DbType.MARIADB;
			case "6":
				return DbType.POSTGRE_SQL;
			case "7":
				return DbType.DM;
			case "8":
				return DbType.KINGBASE_ES;
			case "9":
				return DbType.OSCAR;
			case "10":
				return DbType.SQLITE;
			case "11":
				return DbType.DB2;
			case "12":
				return DbType.HSQL;
			case "13":
				// Derby: this MyBatis-Plus (3.5.3.1) has no DbType for it, so it counts as unrecognized
				return null;
			case "14":
				return DbType.H2;
			case "15":
				return DbType.OTHER;
			default:
				return null;
		}
	}
	
	/**
	 * 查询指定数据源中的所有表信息
	 * @param dbSourceKey 数据源编号（可选，为空时使用系统默认数据源）
	 * @return 表名 -> 表注释 的映射
	 */
	@SignatureCheck
	@RequiresRoles(value = {"admin", "chat2bi"}, logical = Logical.OR)
	@GetMapping("/queryTablesInfo")
	public Result<Map<String, String>> queryTablesInfo(@RequestParam(name = "dbSourceKey", required = false) String dbSourceKey,
													   HttpServletRequest request) {
		checkRequest(request);
		log.info("查询数据源 [{}] 下的所有表信息", dbSourceKey == null ? "默认数据源" : dbSourceKey);
		// The helper receives the key unchanged. Only a null map is treated as a failure; an empty
		// map is returned as a successful empty result.
		Map<String, String> tables = tableMetadataHelper.getTablesInfo(dbSourceKey);
		if (tables == null) {
			return Result.error("未找到任何表");
		}
		return Result.OK(tables);
	}

    /**
	 * 查询指定数据源中的所有表信息（text 格式）
	 * @param dbSourceKey 数据源编号（可选，为空时使用系统默认数据源）
	 */
	@SignatureCheck
	@RequiresRoles(value = {"admin", "chat2bi"}, logical = Logical.OR)
	@GetMapping("/queryTablesInfoText")
	public String queryTablesInfoText(@RequestParam(name = "dbSourceKey", required = false) String dbSourceKey,
									  HttpServletRequest request) {
		checkRequest(request);
		log.info("查询数据源 [{}] 下的所有表信息", dbSourceKey == null ? "默认数据源" : dbSourceKey);
		Map<String, String> tables = tableMetadataHelper.getTablesInfo(dbSourceKey);
		// Same null rule as queryTablesInfo. An empty map produces only the opening and closing
		// fence lines.
		if (tables == null) {
			return "未找到任何表";
		}
		StringBuilder sb = new StringBuilder();
		sb.append("```\n");
		int index = 0;
		for (Map.Entry<String, String> entry : tables.entrySet()) {
			String tableName = entry.getKey();
			String tableComment = entry.getValue();
			index++;
			// Tables are numbered from 1 in the map's iteration order.
			sb.append(index).append(". `").append(tableName).append("`");
			if (oConvertUtils.isNotEmpty(tableComment)) {
				sb.append(":`").append(tableComment).append("`");
			}
			sb.append("\n");
		}
		sb.append("```");
		return sb.toString();
	}

	
	/**
	 * 查询指定表的表结构（字段信息）
	 * @param tableName   表名（必填）
	 * @param dbSourceKey 数据源编号（可选，为空时使用系统默认数据源）
	 */
	@SignatureCheck
	@RequiresRoles(value = {"admin", "chat2bi"}, logical = Logical.OR)
	@GetMapping("/queryTableMetadata")
	public Result<TableMetadata> queryTableMetadata(@RequestParam(name = "tableName") String tableName,
													@RequestParam(name = "dbSourceKey", required = false) String dbSourceKey,
													HttpServletRequest request) {
		checkRequest(request);
		// The key may be null and is passed on as is. A null result becomes an error that names
		// the requested table.
		TableMetadata tableMetadata = tableMetadataHelper.getTableMetadata(dbSourceKey, tableName);
		if (tableMetadata == null) {
			return Result.error("未找到表结构，表名：" + tableName);
		}
		return Result.OK(tableMetadata);
	}

	/**
	 * 执行 SQL 查询（仅支持 SELECT 查询类 SQL）
	 * @param jsonObject 包含 sql 和 dbSourceKey 参数
	 */
	@SignatureCheck
	@RequiresRoles(value = {"admin", "chat2bi"}, logical = Logical.OR)
	@PostMapping("/sqlExecute")
	public Result<List<Map<String, Object>>> sqlExecute(@RequestBody JSONObject jsonObject, HttpServletRequest request) {
		checkRequest(request);
		String sql = jsonObject.getString("sql");
		if (oConvertUtils.isEmpty(sql)) {
			return Result.error("SQL语句不能为空");
		}
		// Runs on the raw SQL before any branching, so both the dynamic and the main-database
		// paths go through it.
		SqlInjectionUtil.checkSqlAnnotation(sql);
		//数据源编号，为空代表使用主库
		String dbSourceKey = jsonObject.getString("dbSourceKey");
		try {
			// 多数据源模式：使用动态数据源执行
			if (!oConvertUtils.isEmpty(dbSourceKey)) {
				// refused before it runs: the executor runs any statement
				if (SqlExecutor.parseSqlType(sql) != SqlExecutor.SqlType.SELECT) {
					return Result.error("不支持执行非查询类SQL语句");
				}
				SqlExecutor.SqlExecuteResult execRes = SqlExecutor.executeWithDataSource(sql, dbSourceKey, new HashMap<>());
				if (execRes.isSuccess()) {
					// A second check on the type reported by the executor, so only SELECT data is
					// ever returned as a success.
					if (execRes.getType().equals(SqlExecutor.SqlType.SELECT)) {
						List<Map<String, Object>> data = execRes.getData();
						return Result.OK(data);
					} else {
						return Result.error("不支持执行非查询类SQL语句");
					}
				} else {
					String error = execRes.getError();
					return Result.error("执行sql失败:"+error);
				}
			} else {
				// 单数据源模式：使用框架主库
				// 预处理 SQL（替换系统变量、判断类型）
				String finalSql = QueryGenerator.convertSystemVariables(sql).trim();
				SqlExecutor.SqlType sqlType = SqlExecutor.parseSqlType(finalSql);
				try {
					// SELECT 最终使用原始 SQL 执行
					if (sqlType == SqlExecutor.SqlType.SELECT) {
						List<Map<String, Object>> data = airagDatabaseMcpMapper.executeSelectSql(sql);
						return Result.OK(data);
					}
					return Result.error("不支持执行非查询类SQL语句");
				} catch (Exception e) {
					// The inner catch reports failures with the same prefix as the outer catch.
					// The outer catch also covers errors from the dynamic path and from type
					// parsing.
					return Result.error("执行sql失败:"+e.getMessage());
				}
			}
		}catch(Exception e){
			String error = e.getMessage();
			return Result.error("执行sql失败:"+error);
		}
	}

	/**
	 * 分页执行 SQL 查询
	 */
	@RequiresRoles(value = {"admin", "chat2bi"}, logical = Logical.OR)
	@PostMapping("/sqlPageExecute")
	public Result<JSONObject> sqlPageExecute(@RequestBody JSONObject jsonObject, HttpServletRequest request) {
		checkRequest(request);
		String sql = jsonObject.getString("sql");
		if (oConvertUtils.isEmpty(sql)) {
			return Result.error("SQL语句不能为空");
		}
		SqlInjectionUtil.checkSqlAnnotation(sql);
		String dbSourceKey = jsonObject.getString("dbSourceKey");
		// Missing keys read as 0, so absent or non-positive values fall back to defaults: no
		// pageSize gives 10, and pageNo -2 gives 1.
		int pageNo = jsonObject.getIntValue("pageNo");
		int pageSize = jsonObject.getIntValue("pageSize");
		if (pageNo <= 0) {
			pageNo = 1;
		}
		if (pageSize <= 0) {
			pageSize = 10;
		}
		try {
			// Unlike sqlExecute, both the count and the page query here run the converted
			// finalSql.
			String finalSql = QueryGenerator.convertSystemVariables(sql).trim();
			SqlExecutor.SqlType sqlType = SqlExecutor.parseSqlType(finalSql);
			if (sqlType != SqlExecutor.SqlType.SELECT) {
				return Result.error("不支持执行非查询类SQL语句");
			}
			long total = 0;
			List<Map<String, Object>> records;
			// The whole query becomes a derived table aliased _cnt_table. Its ORDER BY and GROUP
			// BY stay inside, and total counts every row, not just the current page.
			String countSql = "SELECT COUNT(*) FROM (" + finalSql + ") _cnt_table";
			if (oConvertUtils.isEmpty(dbSourceKey)) {
				// 单数据源：使用主库 Mapper 执行
				total = airagDatabaseMcpMapper.executeCountSql(countSql);
				// The main database's type picks the dialect; buildPageSql falls back to MySQL if
				// it is null.
				String pageSql = buildPageSql(finalSql, CommonUtils.getDatabaseTypeEnum(), pageNo, pageSize);
				records = airagDatabaseMcpMapper.executeSelectSql(pageSql);
			} else {
				// 多数据源：使用 JdbcUtils 获取数据库类型，手动构造分页 SQL
				DynamicDataSourceModel dataSourceModel = DataSourceCachePool.getCacheDynamicDataSourceModel(dbSourceKey);
				if (dataSourceModel == null) {
					return Result.error("未找到数据源：" + dbSourceKey);
				}
				// The dialect comes from the JDBC URL of the cached data source model, not from
				// the stored type code used by toDbType.
				DbType dbSourceType = JdbcUtils.getDbType(dataSourceModel.getDbUrl());
				// count
				List<Map<String, Object>> countList = DynamicDBUtil.findListByHash(dbSourceKey, countSql, new HashMap<>());
				// The count result comes back as generic rows, so extractTotal pulls the number
				// out of the first row.
				total = extractTotal(countList);
				// page
				String pageSql = buildPageSql(finalSql, dbSourceType, pageNo, pageSize);
				records = DynamicDBUtil.findListByHash(dbSourceKey, pageSql, new HashMap<>());
			}
			// The response echoes the effective pageNo and pageSize after defaults, not the raw
			// request values.
			JSONObject result = new JSONObject();
			result.put("records", records);
			result.put("total", total);
			result.put("pageNo", pageNo);
			result.put("pageSize", pageSize);
			return Result.OK(result);
		} catch (Exception e) {
			log.error("分页执行SQL失败", e);
			return Result.error("执行sql失败:" + e.getMessage());
		}
	}

	/**
	 * 使用 MyBatis-Plus 的 DialectFactory 构建分页 SQL。
	 * - 单数据源（dbType 来自 CommonUtils）和多数据源（dbUrl 动态识别）均适用。
	 * - dbType 为空时兜底到 MYSQL。
	 */
	private String buildPageSql(String baseSql, DbType dbType, int pageNo, int pageSize) {
		// A null dbType selects the MySQL dialect.
		IDialect dialect = DialectFactory.getDialect(
			dbType != null ? dbType : DbType.MYSQL
		);
		// With pageNo 3 and pageSize 10, page.offset() is 20 and getSize() is 10; these two values
		// go to the dialect below.
		Page<?> page = new Page<>(pageNo, pageSize);
		// SQL Server 分页需要 ORDER BY，无序时补充兜底排序
		DbType effectiveDbType = dbType != null ? dbType : DbType.MYSQL;
		// The test is a substring search on the upper-cased full SQL. An ORDER BY anywhere, even
		// inside a subquery, skips the fallback sort.
		if (effectiveDbType == DbType.SQL_SERVER
			&& !baseSql.toUpperCase().contains("ORDER BY")) {
			baseSql = baseSql + " ORDER BY (SELECT 0)";
		}
		DialectModel model = dialect.buildPaginationSql(baseSql, page.offset(), page.getSize());
		String pageSql = model.getDialectSql();
		// 方言生成的分页 SQL 含 ? 占位符，替换为实际数值，使 SQL 可直接执行
		if (pageSql.contains("?")) {
			// 用 ReflectHelper 读取 DialectModel 的字段 firstParam 和 secondParam
			long firstParam = (Long) ReflectHelper.getFieldVal("firstParam", model);
			long secondParam = (Long) ReflectHelper.getFieldVal("secondParam", model);
			// Counts placeholders by length difference. For example, a dialect result ending in
			// "LIMIT ?,?" gives 2.
			int questionMarkCount = pageSql.length() - pageSql.replaceAll("\\?", "").length();
			// A single placeholder gets firstParam. With two or more, only the first two are
			// replaced, in order, by firstParam and then secondParam.
			if (questionMarkCount == 1) {
				// 单个占位符：替换为 firstParam
				pageSql = pageSql.replaceFirst("\\?", String.valueOf(firstParam));
			} else {
				// 多个占位符：依次替换为 firstParam、secondParam
				pageSql = pageSql.replaceFirst("\\?", String.valueOf(firstParam));
				pageSql = pageSql.replaceFirst("\\?", String.valueOf(secondParam));
			}
		}
		return pageSql;
	}


	/**
	 * Turns the row list from a dynamic COUNT query into a number. A null or empty list yields 0.
	 */
	private long extractTotal(List<Map<String, Object>> countList) {
		if (CollectionUtils.isEmpty(countList)) {
			return 0;
		}
		Map<String, Object> firstRow = countList.get(0);
		// Takes the first numeric value of the first row, whatever its column label. Non-numeric
		// values are skipped, and a row with no number yields 0.
		for (Object val : firstRow.values()) {
			if (val instanceof Number) {
				return ((Number) val).longValue();
			}
		}
		return 0;
	}

	/**
	 * 导出 Excel（用于图表数据导出）
	 * @param jsonObject 包含 sql、dbSourceKey、columns（字段映射）
	 */
	@RequiresRoles(value = {"admin", "chat2bi"}, logical = Logical.OR)
	@PostMapping("/sqlExportXls")
	public void sqlExportXls(@RequestBody JSONObject jsonObject,
						HttpServletRequest request, HttpServletResponse response) {
		checkRequest(request);
		String sql = jsonObject.getString("sql");
		if (oConvertUtils.isEmpty(sql)) {
			throw new JeecgBootBizTipException("SQL语句不能为空");
		}
		SqlInjectionUtil.checkSqlAnnotation(sql);
		String dbSourceKey = jsonObject.getString("dbSourceKey");
		JSONObject columns = jsonObject.getJSONObject("columns");

		String finalSql = QueryGenerator.convertSystemVariables(sql).trim();
		SqlExecutor.SqlType sqlType = SqlExecutor.parseSqlType(finalSql);
		if (sqlType != SqlExecutor.SqlType.SELECT) {
			throw new JeecgBootBizTipException("不支持执行非查询类SQL语句");
		}
		try {
			// HSSFWorkbook produces the legacy .xls format, which matches the content type and
			// file extension set below.
			Workbook wb = new HSSFWorkbook();
			List<ExcelExportEntity> entityList = null;
			int pageNo = 1;
			// Rows are fetched 10000 per query, reusing buildPageSql so each page is a separate
			// bounded SELECT.
			int pageSize = 10000;
			boolean hasMore = true;
			// 根据是否多数据源，获取 dbType
			DbType dbType;
			// The database type is resolved once, before the loop, and reused for every page.
			if (oConvertUtils.isEmpty(dbSourceKey)) {
				dbType = CommonUtils.getDatabaseTypeEnum();
			} else {
				DynamicDataSourceModel dataSourceModel = DataSourceCachePool.getCacheDynamicDataSourceModel(dbSourceKey);
				if (dataSourceModel == null) {
					throw new JeecgBootBizTipException("未找到数据源：" + dbSourceKey);
				}
				dbType = JdbcUtils.getDbType(dataSourceModel.getDbUrl());
			}
			// With 25000 rows, the pages hold 10000, 10000 and 5000 rows, and the short third page
			// ends the loop. With exactly 20000 rows, a third query returns nothing and the break
			// ends it.
			while (hasMore) {
				String pageSql = buildPageSql(finalSql, dbType, pageNo, pageSize);
				List<Map<String, Object>> dataList;
				if (oConvertUtils.isEmpty(dbSourceKey)) {
					dataList = airagDatabaseMcpMapper.executeSelectSql(pageSql);
				} else {
					dataList = DynamicDBUtil.findListByHash(dbSourceKey, pageSql, new HashMap<>());
				}
				if (dataList == null || dataList.isEmpty()) {
					break;
				}
				if (entityList == null) {
					// 根据第一页数据构建列
					entityList = buildExportColumns(dataList.get(0), columns);
				}
				ExcelExportServer server = new ExcelExportServer();
				ExportParams exportParams = new ExportParams();
				// Each page is handed to createSheetForMap on the same workbook, with fresh
				// ExportParams.
				server.createSheetForMap(wb, exportParams, entityList, dataList);
				pageNo++;
				if (dataList.size() < pageSize) {
					hasMore = false;
				}
			}
			// URL-encoding keeps the non-ASCII file name intact inside the Content-Disposition
			// header.
			String fileNameStr = URLEncoder.encode("数据导出", StandardCharsets.UTF_8);
			response.setContentType("application/vnd.ms-excel");
			response.setHeader("Content-Disposition", "attachment;filename=" + fileNameStr + ".xls");
			response.setHeader("Pragma", "no-cache");
			response.setHeader("Cache-Control", "no-cache");
			wb.write(response.getOutputStream());
			response.getOutputStream().flush();
		} catch (JeecgBootBizTipException e) {
			// Tip exceptions are rethrown unchanged so their messages reach the caller as is. Any
			// other failure is logged and wrapped with the export-failed prefix.
			throw e;
		} catch (Exception e) {
			log.error("导出图表数据失败", e);
			throw new JeecgBootBizTipException("导出失败：" + e.getMessage());
		}
	}

	/**
	 * Builds one column per key of the given row. A key found in columns uses the mapped string as
	 * its header; otherwise the key itself is the header.
	 */
	private List<ExcelExportEntity> buildExportColumns(Map<String, Object> firstRow, JSONObject columns) {
		List<ExcelExportEntity> entityList = new ArrayList<>();
		for (String key : firstRow.keySet()) {
			String name = key;
			if (columns != null && columns.containsKey(key)) {
				name = columns.getString(key);
			}
			// Every column gets a fixed width of 15.
			entityList.add(new ExcelExportEntity(name, key, 15));
		}
		return entityList;
	}

    /**
     * @param type chart类型，多个类型用逗号分隔
     */
	@GetMapping("/getChartExampleJson")
	public String getChartExampleJson(@RequestParam(name = "type") String type) {
		try {
			if (oConvertUtils.isEmpty(type)) {
				return "[error] type is required!";
			}

			// The examples file is loaded and parsed fresh on each request.
			Resource resource = resourceLoader.getResource(CHART_EXAMPLES_LOCATION);
			InputStream inputStream = resource.getInputStream();
			byte[] bytes = inputStream.readAllBytes();
			String str = new String(bytes);
			JSONObject jsonObject = JSONObject.parseObject(str);
			JSONObject res = new JSONObject();
			// For type "bar,pie", the result holds bar's object and "not found!" for pie if pie is
			// absent or has an empty object.
			String[] chartTypes = type.split(",");
			for (String chartType : chartTypes) {
				JSONObject obj = jsonObject.getJSONObject(chartType);
				if (obj != null && !obj.isEmpty()) {
					res.put(chartType, obj);
				} else {
					res.put(chartType, "not found!");
				}
			}
			return res.toJSONString();
		} catch (Exception e) {
			log.error("读取图表示例json失败", e);
			// Read or parse failures come back as a text marker instead of an exception, with
			// details only in the log.
			return "[error] please check the log!";
		}
	}

	/**
	 * Every endpoint except getChartExampleJson calls this first. As written, it returns without
	 * checking anything.
	 */
	private void checkRequest(HttpServletRequest request) {
		// 预留：增加其他验证
	}
}
