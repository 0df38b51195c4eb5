/*
 * Serves the dashboard's data source records over HTTP, scoping reads and writes by creator or
 * tenant according to the configured saas mode. Every response that returns records blanks the
 * stored database password. The connection test runs a real JDBC connection and keeps a
 * per-request attempt counter in the local cache. executeSql is off unless a config flag is set;
 * when on, it checks every statement against regex rules and then runs them on one connection.
 * Edits, deletes and successful tests clear two things for the data source id: the Redis key
 * "drag:error:dbconn:<id>" and the DataSourceRegistry entry.
 */
package org.jeecg.modules.drag.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import jakarta.servlet.http.HttpServletRequest;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.drag.config.common.Result;
import org.jeecg.modules.drag.config.dynamicdb.DataSourceRegistry;
import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.drag.config.sign.SignatureValidation;
import org.jeecg.modules.drag.entity.OnlDragDataSource;
import org.jeecg.modules.drag.service.IOnlDragDataSourceService;
import org.jeecg.modules.drag.service.IOnlDragExternalService;
import org.jeecg.modules.drag.util.AiUtil;
import org.jeecg.modules.drag.util.DbPasswordCipher;
import org.jeecg.modules.drag.util.DragLocalCache;
import org.jeecg.modules.drag.util.DragRedisUtil;
import org.jeecg.modules.drag.util.TokenHelper;
import org.jeecg.modules.drag.util.ValueUtil;
import org.jeecg.modules.drag.util.sql.DbMetaSql;
import org.jeecg.modules.drag.vo.DynamicDataSourceVo;
import org.jeecg.modules.jmreport.common.annotation.RequiresPermissions;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.dyndb.util.DbSqlUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: 仪表盘-数据源配置
 */
@Slf4j
@RestController("onlDragDataSourceController")
@RequestMapping("/drag/onlDragDataSource")
public class OnlDragDataSourceController {

    @Autowired
    private IOnlDragDataSourceService onlDragDataSourceService;

    /**
     * Holds the connection test attempt counters, keyed by the test request's string form, each
     * with a one hour expiry.
     */
    @Autowired
    private DragLocalCache localCache;


	@Autowired
	private DragRedisUtil redisUtil;

	@Autowired
	private JmReportBaseConfig jmBaseConfig;

	 /**
	  * Injected lazily as a proxy, so the token client bean is only resolved on first use.
	  */
	 @Lazy
	 @Autowired
	 private JmReportTokenClient dragTokenClient;

	@Autowired
	private IOnlDragExternalService onlDragExternalService;

	/**
	 * Defaults to false when the property is absent, and executeSql refuses every call while it is
	 * false.
	 */
	@Value("${jeecg.jmreport.ai.autoTableEnabled:false}")
	private boolean autoTableEnabled;

	/**
     * 分页查询数据源列表
     * @param onlDragDataSource
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @GetMapping(value = "/list")
    public Result<?> list(OnlDragDataSource onlDragDataSource,
                          @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
                          @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
                           HttpServletRequest req) {
		// The username is read in every mode but only applied as a filter in "created" mode.
		String username = dragTokenClient.getUsername(req);
		// In "created" mode rows are filtered by creator, and in "tenant" mode by tenant id. Any
		// other saas mode adds no ownership filter.
		if("created".equals(jmBaseConfig.getSaasMode())){
			//jes多用户模式
			onlDragDataSource.setCreateBy(username);
		}else if("tenant".equals(jmBaseConfig.getSaasMode())){
			//saas多用户模式
			String tenantId = ValueUtil.toStr(dragTokenClient.getTenantId());
			// Without a tenant id from the token client, the id is taken from
			// TokenHelper.resolveUser. Unlike getOptions, no "-1" default is applied here.
			if (ValueUtil.isEmpty(tenantId)) {
				tenantId = ValueUtil.toStr(TokenHelper.resolveUser(req));
			}
			onlDragDataSource.setTenantId(tenantId);
		}
		if(ValueUtil.isNotEmpty(onlDragDataSource.getName())){
			String name = onlDragDataSource.getName();
			// The search name is rewritten by AiUtil.convertSearchName before it reaches the paged
			// query.
			name = AiUtil.convertSearchName(name);
			onlDragDataSource.setName(name);
		}
        DragPage pageList = onlDragDataSourceService.pageList(onlDragDataSource, pageNo, pageSize);
		// Blanks the password on every record in the page; the cast assumes the page holds only
		// OnlDragDataSource rows.
		if (pageList != null && pageList.getRecords() != null) {
			for (Object obj : pageList.getRecords()) {
				((OnlDragDataSource) obj).setDbPassword("");
			}
		}
		return Result.OK(pageList);
    }

	/**
     * 添加数据源
     * @param onlDragDataSource
     * @return
     */
    @PostMapping(value = "/add")
	@RequiresPermissions("drag:datasource:saveOrUpate")
    public Result<?> add(@RequestBody OnlDragDataSource onlDragDataSource, HttpServletRequest request) {
		String username = dragTokenClient.getUsername(request);
		Integer count = onlDragDataSourceService.count(onlDragDataSource);
        // The count uses the incoming entity as its filter. A save is refused once 100 or more
        // rows match, so at most 100 can exist.
        if(count >=100) {
			//解密提示语
			 String encodedString = "5L+d5a2Y5aSx6LSl77yM5YWN6LS554mI5pyA5aSa5Yib5bu6ezB95p2h5pWw5o2u5rqQ6L+e5o6l77yM6K+35Y2H57qn5ZWG5Lia54mI77yB";
			// 解码Base64字符串
            byte[] decodedBytes = Base64.getDecoder().decode(encodedString);
            // 将解码后的字节数组转换为字符串
            String decodedString = new String(decodedBytes);
            // Formats the decoded template with 100 as its argument.
            String tipMsg = MessageFormat.format(decodedString, 100);
            return Result.error(tipMsg);
		}
		// 用户名不为空时设置创建人
		if(StringUtils.isNotBlank(username)){
			onlDragDataSource.setCreateBy(username);
		}
		// A failed URL check is returned unchanged, so the client sees the checker's own message.
		Result result = ValueUtil.checkDbUrl(onlDragDataSource.getDbUrl());
		if(!result.isSuccess()){
			return  result;
		}
		try{
			// formatDbUrl can throw IllegalArgumentException; that message becomes the error and
			// the save is skipped.
			String dbUrl = DbMetaSql.formatDbUrl(onlDragDataSource.getDbUrl());
			onlDragDataSource.setDbUrl(dbUrl);
			onlDragDataSourceService.save(onlDragDataSource);
		} catch (IllegalArgumentException e) {
			return  Result.error(e.getMessage());
		}
		// Returns the id that the save left on the entity.
		return  Result.OK("添加成功！", onlDragDataSource.getId());
    }

	/**
     * 编辑数据源
     * @param onlDragDataSource
     * @return
     */
    @RequestMapping(value = "/edit", method = {RequestMethod.PUT,RequestMethod.POST})
	@RequiresPermissions("drag:datasource:saveOrUpate")
    public Result<?> edit(@RequestBody OnlDragDataSource onlDragDataSource, HttpServletRequest request) {
		String username = dragTokenClient.getUsername(request);
		// notOwned returns false for an id with no stored row, so such an edit passes this check.
		if (notOwned(onlDragDataSource.getId(), request)) {
			return Result.error("无权限操作该数据源！");
		}
		Result result = ValueUtil.checkDbUrl(onlDragDataSource.getDbUrl());
		if(!result.isSuccess()){
			return  result;
		}
		String dbId = onlDragDataSource.getId();
		try {
			String dbUrl = DbMetaSql.formatDbUrl(onlDragDataSource.getDbUrl());
			onlDragDataSource.setDbUrl(dbUrl);
			// After the update, the connection-error key and the registry entry are cleared, so
			// the next use of this id does not reuse the state built from the old settings.
			onlDragDataSourceService.updateById(onlDragDataSource);
			//去掉数据源的连接失败缓存
			String dbConnErrorKey = String.format("drag:error:dbconn:%s", dbId);
			redisUtil.delete(dbConnErrorKey);
			//去掉数据源的动态数据源缓存
			DataSourceRegistry.removeDataSource(dbId);
		} catch (IllegalArgumentException e) {
			return Result.error(e.getMessage());
		} catch (Exception e) {
			log.warn("仪表盘-数据源-清理数据源缓存失败" + e.getMessage());
		}
		String logMsg = "修改数据库连接ID:" + dbId + " ,连接名字: " + onlDragDataSource.getName() + "，操作人： " + username;
		// Writes an audit log line naming the id, connection name and operator.
		onlDragExternalService.addLog(logMsg, 2, 2);
		return Result.OK("编辑成功!", dbId);
    }

	/**
     * 删除数据源
     * @param id
     * @return
     */
    @DeleteMapping(value = "/delete")
	@RequiresPermissions("drag:datasource:delete")
    public Result<?> delete(@RequestParam(name="id",required=true) String id, HttpServletRequest request) {
		if (notOwned(id, request)) {
			return Result.error("无权限操作该数据源！");
		}
		// The row is removed first; a Redis failure is only logged, and the registry entry is
		// still removed afterwards.
		onlDragDataSourceService.removeById(id);
		try {
			String dbConnErrorKey = String.format("drag:error:dbconn:%s", id);
			redisUtil.delete(dbConnErrorKey);
		} catch (Exception e) {
			log.warn("仪表盘-数据源-清理数据源缓存失败" + e.getMessage());
		}
		DataSourceRegistry.removeDataSource(id);
		return Result.OK("删除成功!");
    }

    /**
     * 批量删除数据源
     * @param ids
     * @return
     */
    @DeleteMapping(value = "/deleteBatch")
	@RequiresPermissions("drag:datasource:deleteBatch")
    public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids, HttpServletRequest request) {
		// Every id is checked before anything is deleted, so one unowned id aborts the whole
		// batch. For example, "a,b" with b unowned removes neither row.
		for (String id : ids.split(",")) {
			if (notOwned(id, request)) {
				return Result.error("无权限操作该数据源！");
			}
		}
        this.onlDragDataSourceService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除成功！");
    }

    /**
     * 通过id查询数据源
     * @param id
     * @return
     */
	@RequiresPermissions("drag:datasource:queryById")
    @GetMapping(value = "/queryById")
    public Result<?> queryById(@RequestParam(name="id",required=true) String id, HttpServletRequest request) {
		if (notOwned(id, request)) {
			return Result.error("无权限操作该数据源！");
		}
		// The ownership check above already loaded this row once, so in saas modes this is a
		// second lookup.
		OnlDragDataSource onlDragDataSource = onlDragDataSourceService.getById(id);
		// 不在接口中返回数据库密码
		if (onlDragDataSource != null) {
			onlDragDataSource.setDbPassword("");
		}
        return Result.OK(onlDragDataSource);
    }

	/**
	 * saas模式下，数据源不是当前用户(created)或当前租户(tenant)的时返回true
	 */
	private boolean notOwned(String id, HttpServletRequest req) {
		// Ownership is only enforced in "created" and "tenant" modes; every other mode treats all
		// rows as owned.
		String saasMode = jmBaseConfig.getSaasMode();
		if (!"created".equals(saasMode) && !"tenant".equals(saasMode)) {
			return false;
		}
		OnlDragDataSource ds = onlDragDataSourceService.getById(id);
		// A missing row counts as owned, so the caller's later lookup simply finds nothing.
		if (ds == null) {
			return false;
		}
		if ("created".equals(saasMode)) {
			// Objects.equals treats two nulls as equal, so a row with no creator is owned by a
			// request with no username.
			return !Objects.equals(dragTokenClient.getUsername(req), ds.getCreateBy());
		}
		String tenantId = ValueUtil.toStr(dragTokenClient.getTenantId());
		if (ValueUtil.isEmpty(tenantId)) {
			// The tenant id is resolved the same way as in list, so filtering and ownership checks
			// agree.
			tenantId = ValueUtil.toStr(TokenHelper.resolveUser(req));
		}
		return !Objects.equals(tenantId, ds.getTenantId());
	}

	 /**
	  * 通过reportId查询数据源
	  * @param reportId
	  * @return
	  */
	 @GetMapping(value = "/queryByReportId")
	 public Result<?> queryByReportId(@RequestParam(name="reportId",required=true) String reportId) {
		 // Looks up by report id and blanks the password, the same as queryById.
		 OnlDragDataSource onlDragDataSource = onlDragDataSourceService.getByReportId(reportId);
		 // 不在接口中返回数据库密码
		 if (onlDragDataSource != null) {
			 onlDragDataSource.setDbPassword("");
		 }
		 return Result.OK(onlDragDataSource);
	 }

	 /**
	  * 仪表盘-数据源-编辑页面的下拉框数据接口
	  * @param onlDragDataSource
	  * @param req
	  * @return
	  */
	 @GetMapping(value = "/getOptions")
	 public Result<?> getOptions(OnlDragDataSource onlDragDataSource,
								 HttpServletRequest req) {
		 String username = dragTokenClient.getUsername(req);
		 if("created".equals(jmBaseConfig.getSaasMode())){
			 //jes多用户模式
			 onlDragDataSource.setCreateBy(username);
		 }else if("tenant".equals(jmBaseConfig.getSaasMode())){
			 //saas多用户模式
			 String tenantId = ValueUtil.toStr(dragTokenClient.getTenantId());
			 if (ValueUtil.isEmpty(tenantId)) {
				 // Falls back to "-1" when no user can be resolved, so "tenant" mode always sends
				 // a non-empty tenant filter.
				 tenantId = ValueUtil.toStrOrDefault(TokenHelper.resolveUser(req), "-1");
			 }
			 onlDragDataSource.setTenantId(tenantId);
		 }
		 List<OnlDragDataSource> all = onlDragDataSourceService.getAll(onlDragDataSource);
		 // Builds one option per row: value holds the id, and both label and text hold the name.
		 JSONArray res = new JSONArray(all.size());
		 for(OnlDragDataSource item : all){
			 JSONObject options = new JSONObject(3);
			 options.put("value",item.getId());
			 options.put("label",item.getName());
			 options.put("text",item.getName());
			 res.add(options);
		 }
		 return Result.ok(res);
	 }

	 /**
     * 数据源测试
     * @param dbSource
     * @return
     */
	@RequiresPermissions("drag:datasource:testConnection")
	@PostMapping("/testConnection")
	public Result testConnection(@RequestBody DynamicDataSourceVo dbSource) {
		// 校验jdbcUrl
		Result result = ValueUtil.checkDbUrl(dbSource.getDbUrl());
		if(!result.isSuccess()){
			return  result;
		}
		// 编辑场景下连接地址未改时用户不需要重新输入密码，从数据库加载已存储的密码并解密
		if ((StringUtils.isBlank(dbSource.getDbPassword()))
				&& StringUtils.isNotBlank(dbSource.getId())) {
			// The stored password is reused only when the submitted URL equals the stored one, so
			// a changed URL must come with a password.
			OnlDragDataSource oldDb = onlDragDataSourceService.getById(dbSource.getId());
			if (oldDb != null && StringUtils.isNotBlank(oldDb.getDbPassword())
					&& StringUtils.equals(oldDb.getDbUrl(), dbSource.getDbUrl())) {
				dbSource.setDbPassword(DbPasswordCipher.decrypt(oldDb.getDbPassword()));
			}
		}
		// 记录测试连接次数，避免无效的反复测试连接
		Connection conn = null;
		// The counter key is the whole request's string form, so changing any field starts a fresh
		// count.
		String key = dbSource.toString();
		Object connetTimes = localCache.get(key);
		// A limit of 0 or less disables the attempt limit.
		Integer maxRetriesNumber = getMaxRetriesNumber();
		// 防火墙规则：超过配置的次数则不在测试连接
		if (maxRetriesNumber > 0 && ValueUtil.isNotEmpty(connetTimes)) {
			int connetTime = ValueUtil.toInt(connetTimes);
			if (connetTime >= maxRetriesNumber) {
				return Result.error("数据源已连接错误" + connetTime + "次以上," + "请检查配置信息！");
			} else {
                if (connetTime == 0) {
					//没有失败记录时认为测试连接成功
					return Result.OK("数据库连接成功",true);
				}
            }
		} else{
			// Runs when the limit is off or no counter exists, and (re)sets the counter to 0 for
			// one hour (3,600,000 ms).
			localCache.put(key, 0, 3600 * 1000L);
		}
		try {
			// 只连本系统支持的数据库类型（按 jdbc:<类型>: 前缀识别）
			String dbPrefix = dbSource.getDbUrl() == null ? "" : dbSource.getDbUrl().substring(0, dbSource.getDbUrl().indexOf(':', 5) + 1);
			// A null table-list SQL for the prefix marks the database type as unsupported, and
			// this counts as a failed attempt.
			if (DbSqlUtil.getTableListSql(dbPrefix) == null) {
				localCache.increment(key, 1);
				return Result.error("数据库连接失败：不支持的数据库类型");
			}
			// 加载驱动
			Class<?> driverClass = Class.forName(dbSource.getDbDriver(), false, OnlDragDataSourceController.class.getClassLoader());
			if (!java.sql.Driver.class.isAssignableFrom(driverClass)) {
				localCache.increment(key, 1);
				return Result.error("数据库连接失败：驱动类无效");
			}
			// This second call initializes the driver class.
			Class.forName(dbSource.getDbDriver());
			// Sets DriverManager's global login timeout to 60 seconds; the setting is shared by
			// every DriverManager connection in the JVM.
			DriverManager.setLoginTimeout(60);
			// 连接数据库
			String dbUrl = DbMetaSql.formatDbUrl(dbSource.getDbUrl());
			// Connects with the formatted URL, and with the decrypted stored password when it was
			// reused above.
			conn = DriverManager.getConnection(dbUrl,
					dbSource.getDbUsername(), dbSource.getDbPassword());
			if (conn != null) {
				// 连接成功，清理该数据源的错误缓存和连接池，强制重新创建动态数据源
				if (StringUtils.isNotBlank(dbSource.getId())) {
					try {
						String dbConnErrorKey = String.format("drag:error:dbconn:%s", dbSource.getId());
						redisUtil.delete(dbConnErrorKey);
						DataSourceRegistry.removeDataSource(dbSource.getId());
					} catch (Exception ex) {
						log.warn("测试连接成功-清理缓存失败: " + ex.getMessage());
					}
				}
				return Result.OK("数据库连接成功",true);
			} else {
				localCache.increment(key, 1);
				// Reaching here still adds a failed attempt to the counter.
				return Result.OK("数据库连接失败：错误未知",true);
			}
		} catch (ClassNotFoundException e) {
			log.error(e.toString(), e);
			// Each failure path adds 1 to the counter, which the limit check above reads on the
			// next identical request.
			localCache.increment(key, 1);
			return Result.error("数据库连接失败：" + "驱动类不存在");
		} catch (Exception e) {
			log.error(e.toString(), e);
			localCache.increment(key, 1);
			return Result.error("数据库连接失败：" + e.getMessage());
		} finally {
			// The connection is only used to prove reachability and is always closed here.
			try {
				if (conn != null && !conn.isClosed()) {
					conn.close();
				}
			} catch (SQLException e) {
				log.error(e.toString(), e);
			}
		}
	}

	/**
	 * executeSql-SQL安全校验：允许的SQL类型白名单
	 * 只允许 CREATE TABLE、INSERT INTO、DROP TABLE IF EXISTS 和 SHOW TABLES
	 */
	private static final java.util.regex.Pattern ALLOWED_SQL_PATTERN = java.util.regex.Pattern.compile(
		"^\\s*(CREATE\\s+TABLE|INSERT\\s+INTO|DROP\\s+TABLE\\s+IF\\s+EXISTS|SHOW\\s+TABLES|SHOW\\s+FULL\\s+TABLES)\\b",
		java.util.regex.Pattern.CASE_INSENSITIVE
	);

	/**
	 * executeSql-表名安全校验：仅允许字母、数字和下划线，长度限制
	 */
	private static final java.util.regex.Pattern TABLE_NAME_PATTERN = java.util.regex.Pattern.compile(
		"^[a-zA-Z_]\\w{0,127}$"
	);

	/**
	 * executeSql-禁止的危险SQL关键词
	 */
	private static final java.util.regex.Pattern FORBIDDEN_SQL_PATTERN = java.util.regex.Pattern.compile(
		"\\b(DELETE|UPDATE|ALTER|TRUNCATE|GRANT|REVOKE|RENAME|EXEC|EXECUTE|CALL|MERGE|UNION)\\b",
		java.util.regex.Pattern.CASE_INSENSITIVE
	);

	/**
	 * executeSql-单次最多执行的SQL条数
	 */
	private static final int MAX_SQL_STATEMENTS = 50;

	/**
	 * AI自动建表 - 执行SQL语句（含安全校验）
	 *
	 * 安全措施：
	 * 1. 白名单SQL关键词：只允许 CREATE TABLE、INSERT INTO、DROP TABLE IF EXISTS、SHOW TABLES
	 * 2. 禁止危险操作：DELETE、UPDATE、ALTER、TRUNCATE、子查询等
	 * 3. SQL数量限制：单次最多50条
	 * 4. Token签名验证：@SignatureValidation
	 * 5. 功能开关：仅在 jeecg.jmreport.ai.autoTableEnabled=true 时可用
	 *
	 * @param params 请求参数：{dsId: "数据源ID", sqlStatements: ["SQL1", "SQL2", ...]}
	 * @return 执行结果
	 */
	@SignatureValidation
	@PostMapping(value = "/executeSql")
	public Result<?> executeSql(@RequestBody JSONObject params) {
		// 功能开关检查
		if (!autoTableEnabled) {
			// The flag check comes before any parameter parsing, so a disabled call never touches
			// a database.
			log.warn("executeSql 被调用但功能未启用，需配置 jeecg.jmreport.ai.autoTableEnabled=true");
			return Result.error("AI自动建表功能未启用，请在配置文件中设置 jeecg.jmreport.ai.autoTableEnabled=true");
		}
		String dsId = params.getString("dsId");
		JSONArray sqlStatements = params.getJSONArray("sqlStatements");

		if (StringUtils.isBlank(dsId)) {
			return Result.error("参数dsId不能为空");
		}
		if (sqlStatements == null || sqlStatements.isEmpty()) {
			return Result.error("参数sqlStatements不能为空");
		}
		// For example, 51 statements are rejected outright, before any of them is checked.
		if (sqlStatements.size() > MAX_SQL_STATEMENTS) {
			return Result.error("单次最多执行50条SQL语句，当前：" + sqlStatements.size() + "条");
		}

		// 获取数据源配置
		OnlDragDataSource dbSource = onlDragDataSourceService.getById(dsId);
		// The data source is loaded by id with no ownership check; the signature annotation is the
		// only caller check on this endpoint.
		if (dbSource == null) {
			return Result.error("数据源不存在，dsId=" + dsId);
		}

		// 逐条校验SQL安全性
		for (int i = 0; i < sqlStatements.size(); i++) {
			// Blank entries are skipped here and again in the run loop, so they count neither as
			// success nor as failure.
			String sql = sqlStatements.getString(i);
			if (StringUtils.isBlank(sql)) {
				continue;
			}
			String trimmedSql = sql.trim();
			String upperSql = trimmedSql.toUpperCase();

			// 检查是否匹配白名单
			if (!ALLOWED_SQL_PATTERN.matcher(trimmedSql).find()) {
				return Result.error("第" + (i + 1) + "条SQL不在允许范围内："
					+ trimmedSql.substring(0, Math.min(trimmedSql.length(), 50)));
			}

			// 禁止多条语句拼接
			if (trimmedSql.replaceAll(";\\s*$", "").contains(";")) {
				return Result.error("第" + (i + 1) + "条SQL禁止包含多条语句："
					+ trimmedSql.substring(0, Math.min(trimmedSql.length(), 50)));
			}

			// CREATE语句禁止 AS SELECT 形式
			if (upperSql.startsWith("CREATE") && upperSql.matches("(?s).*\\bSELECT\\b.*")) {
				// Any whole-word SELECT inside a CREATE statement is rejected, including one
				// inside a column comment.
				return Result.error("第" + (i + 1) + "条SQL：CREATE TABLE 语句禁止包含SELECT");
			}

			// 检查是否包含危险关键词
			if (FORBIDDEN_SQL_PATTERN.matcher(trimmedSql).find()) {
				return Result.error("第" + (i + 1) + "条SQL包含禁止操作："
					+ trimmedSql.substring(0, Math.min(trimmedSql.length(), 50)));
			}

			// INSERT语句额外检查：禁止包含子查询
			if (upperSql.startsWith("INSERT")) {
				// These are substring checks, so a value or column containing "SELECT", such as
				// "SELECTED", also rejects the INSERT.
				if (!upperSql.contains("VALUES")) {
					return Result.error("第" + (i + 1) + "条SQL：INSERT语句仅允许 INSERT INTO ... VALUES 形式，禁止子查询");
				}
				// 检查是否包含SELECT子查询
				if (upperSql.contains("SELECT")) {
					return Result.error("第" + (i + 1) + "条SQL：INSERT语句禁止包含SELECT子查询");
				}
			}

			// DROP语句额外检查：只允许删除 jai_test_ 前缀的测试表
			if (upperSql.startsWith("DROP")) {
				// 提取表名：DROP TABLE IF EXISTS table_name
				String tableName = trimmedSql.replaceFirst("(?i)^DROP\\s+TABLE\\s+IF\\s+EXISTS\\s+", "")
					.trim().replaceAll("[`\"\\[\\]]", "").split("\\s+")[0];
				// The table name is the first token after the prefix, with quotes and brackets
				// removed. For example, "DROP TABLE IF EXISTS `jai_test_a`;" gives "jai_test_a;",
				// and the trailing semicolon is dropped before the name pattern is applied. Any
				// comma in the statement rejects it.
				if (!tableName.toLowerCase().startsWith("jai_test_")
					|| !TABLE_NAME_PATTERN.matcher(tableName.replaceAll(";$", "")).matches()
					|| upperSql.contains(",")) {
					return Result.error("第" + (i + 1) + "条SQL：DROP TABLE 仅允许删除 jai_test_ 前缀的测试表，禁止删除："
						+ tableName);
				}
			}
		}

		// 解密数据库密码
		String dbPassword = DbPasswordCipher.decrypt(dbSource.getDbPassword());
		// Validation covers every statement before this connection opens, so one bad statement
		// runs none of them.
		Connection conn = null;
		try {
			// 加载驱动并连接数据库
			Class.forName(dbSource.getDbDriver());
			DriverManager.setLoginTimeout(60);
			String dbUrl = DbMetaSql.formatDbUrl(dbSource.getDbUrl());
			// The connection stays in JDBC auto-commit mode, so each successful statement persists
			// even if later ones fail.
			conn = DriverManager.getConnection(dbUrl, dbSource.getDbUsername(), dbPassword);

			// 检测数据库类型
			String dbType = dbSource.getDbType() != null ? dbSource.getDbType().toUpperCase() : "";

			// 逐条执行SQL
			int successCount = 0;
			// Query statements add to neither counter; only skipped creates, successful updates
			// and failed updates are counted.
			int failCount = 0;
			int totalAffectedRows = 0;
			JSONArray queryResults = new JSONArray();
			JSONArray details = new JSONArray();

			// One Statement runs every item in order, and the finally block below closes it.
			java.sql.Statement stmt = conn.createStatement();
			try {
				for (int i = 0; i < sqlStatements.size(); i++) {
					String sql = sqlStatements.getString(i);
					if (StringUtils.isBlank(sql)) {
						continue;
					}
					String trimmedSql = sql.trim();
					String upperSql = trimmedSql.toUpperCase();

					// 将 SHOW TABLES 转为等效查询语句
					if (upperSql.matches("^SHOW\\s+(FULL\\s+)?TABLES.*")) {
						// For SQL Server, Oracle and PostgreSQL, SHOW TABLES is replaced by a
						// catalog query. For other types, such as MySQL, SHOW is sent as written.
						if (dbType.contains("SQLSERVER")) {
							trimmedSql = "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE = 'BASE TABLE' ORDER BY TABLE_NAME";
						} else if (dbType.contains("ORACLE")) {
							trimmedSql = "SELECT TABLE_NAME FROM USER_TABLES ORDER BY TABLE_NAME";
						} else if (dbType.contains("POSTGRESQL")) {
							trimmedSql = "SELECT tablename FROM pg_tables WHERE schemaname = 'public' ORDER BY tablename";
						}
						// Recomputed so the query test below sees the rewritten text. For example,
						// the PostgreSQL query starts with "SELECT TABLENAME", which matches
						// "SELECT TABLE".
						upperSql = trimmedSql.toUpperCase();
					}

					// CREATE TABLE 语句预处理：SQL Server 不支持 IF NOT EXISTS，需要先检查表是否存在
					if (trimmedSql.toUpperCase().matches("(?s)^CREATE\\s+TABLE\\s+IF\\s+NOT\\s+EXISTS\\s+.*")) {
						// 提取表名
						String tblName = trimmedSql
							.replaceFirst("(?i)^CREATE\\s+TABLE\\s+IF\\s+NOT\\s+EXISTS\\s+", "")
							.replaceAll("(?s)\\s*\\(.*", "")
							.trim()
							.replaceAll("[`\"\\[\\]]", "");
						// 检查表是否存在
						try {
							// The name is passed to getTables as a JDBC pattern with no catalog or
							// schema, so an underscore in it matches any character, and a table in
							// any visible schema counts.
							java.sql.DatabaseMetaData meta = conn.getMetaData();
							ResultSet metaRs = meta.getTables(null, null, tblName, new String[]{"TABLE"});
							boolean exists = metaRs.next();
							metaRs.close();
							// An existing table skips the create. The skip is recorded as a
							// success that affects no rows.
							if (exists) {
								// 表已存在则跳过
								log.info("executeSql: 表 {} 已存在，跳过建表", tblName);
								JSONObject detail = new JSONObject();
								detail.put("index", i + 1);
								detail.put("type", "CREATE_TABLE_SKIPPED");
								detail.put("sql", "表 " + tblName + " 已存在，跳过");
								details.add(detail);
								successCount++;
								continue;
							} else if (dbType.contains("SQLSERVER") || dbType.contains("ORACLE")) {
								// SQL Server / Oracle 不支持 IF NOT EXISTS，去掉该语句
								trimmedSql = trimmedSql.replaceFirst("(?i)IF\\s+NOT\\s+EXISTS\\s+", "");
							}
						} catch (Exception metaEx) {
							// 检查表存在性失败，去掉 IF NOT EXISTS 后执行
							trimmedSql = trimmedSql.replaceFirst("(?i)IF\\s+NOT\\s+EXISTS\\s+", "");
						}
					}

					// SQL Server AUTO_INCREMENT → IDENTITY 自动转换
					if (dbType.contains("SQLSERVER") && trimmedSql.toUpperCase().contains("CREATE TABLE")) {
						// AUTO_INCREMENT PRIMARY KEY → IDENTITY(1,1) PRIMARY KEY
						// 顺序：先处理 PRIMARY KEY AUTO_INCREMENT 和 AUTO_INCREMENT PRIMARY KEY，再处理裸 AUTO_INCREMENT
						trimmedSql = trimmedSql.replaceAll("(?i)\\bAUTO_INCREMENT\\s+PRIMARY\\s+KEY", "IDENTITY(1,1) PRIMARY KEY");
						// The combined forms are replaced before bare AUTO_INCREMENT, so "PRIMARY
						// KEY AUTO_INCREMENT" becomes "IDENTITY(1,1) PRIMARY KEY" rather than
						// "PRIMARY KEY IDENTITY(1,1)".
						trimmedSql = trimmedSql.replaceAll("(?i)\\bPRIMARY\\s+KEY\\s+AUTO_INCREMENT", "IDENTITY(1,1) PRIMARY KEY");
						trimmedSql = trimmedSql.replaceAll("(?i)\\bAUTO_INCREMENT\\b", "IDENTITY(1,1)");
					}

					// 判断是否是查询语句（SELECT/SHOW）
					boolean isQuery = upperSql.startsWith("SHOW ") || upperSql.startsWith("SELECT TABLE")
						|| upperSql.startsWith("SELECT NAME");

					// Statements starting with "SHOW ", "SELECT TABLE" or "SELECT NAME" are read
					// as queries; everything else goes through executeUpdate.
					if (isQuery) {
						// 查询语句，返回结果集
						stmt.setMaxRows(1000);
						// Returns at most 1000 rows, and only the first column of each row is read
						// as a table name.
						ResultSet rs = stmt.executeQuery(trimmedSql);
						try {
							JSONArray tables = new JSONArray();
							while (rs.next()) {
								String tableName = rs.getString(1);
								tables.add(tableName);
							}
							// Resets the row limit to 0 (no limit) on the shared Statement before
							// the next item runs.
							stmt.setMaxRows(0);
							JSONObject queryResult = new JSONObject();
							queryResult.put("sql", trimmedSql.substring(0, Math.min(trimmedSql.length(), 100)));
							queryResult.put("tables", tables);
							queryResults.add(queryResult);
						} finally {
							rs.close();
						}
						// A query adds a detail entry but no success flag and no count.
						JSONObject detail = new JSONObject();
						detail.put("index", i + 1);
						detail.put("type", "QUERY");
						detail.put("sql", trimmedSql.substring(0, Math.min(trimmedSql.length(), 120)));
						details.add(detail);
					} else {
						// 记录执行明细
						JSONObject detail = new JSONObject();
						detail.put("index", i + 1);
						detail.put("sql", trimmedSql.substring(0, Math.min(trimmedSql.length(), 120)));
						try {
							// 返回影响行数
							int affected = stmt.executeUpdate(trimmedSql);
							// DDL statements usually report 0 rows, so in practice the total comes
							// from INSERT statements.
							totalAffectedRows += affected;

							if (trimmedSql.toUpperCase().startsWith("CREATE")) {
								detail.put("type", "CREATE_TABLE");
							} else if (trimmedSql.toUpperCase().startsWith("INSERT")) {
								detail.put("type", "INSERT");
								detail.put("affectedRows", affected);
							} else if (trimmedSql.toUpperCase().startsWith("DROP")) {
								detail.put("type", "DROP_TABLE");
							}
							detail.put("success", true);
							successCount++;
						} catch (SQLException stmtEx) {
							// A failing statement is recorded and the loop goes on. Any non-SQL
							// exception leaves the loop and reaches the outer catch.
							failCount++;
							detail.put("success", false);
							detail.put("error", stmtEx.getMessage());
							log.warn("executeSql-第{}条SQL执行失败: {}, SQL: {}",
								i + 1, stmtEx.getMessage(),
								trimmedSql.substring(0, Math.min(trimmedSql.length(), 80)));
						}
						details.add(detail);
					}
				}
			} finally {
				stmt.close();
			}

			JSONObject resultData = new JSONObject();
			resultData.put("successCount", successCount);
			resultData.put("failCount", failCount);
			resultData.put("totalAffectedRows", totalAffectedRows);
			resultData.put("details", details);
			if (!queryResults.isEmpty()) {
				resultData.put("queryResults", queryResults);
			}

			String msg = "执行完成，成功" + successCount + "条"
				+ (failCount > 0 ? "，失败" + failCount + "条" : "")
				+ "，影响" + totalAffectedRows + "行";

			// The call is an error only when something failed and nothing succeeded. A batch of
			// only SHOW TABLES gives 0 and 0, and returns OK.
			if (failCount > 0 && successCount == 0) {
				return Result.error(msg);
			}
			return Result.OK(msg, resultData);

		} catch (ClassNotFoundException e) {
			log.error("executeSql-驱动类不存在: {}", e.getMessage(), e);
			// The outer catches return generic messages, and the details appear only in the server
			// log.
			return Result.error("数据库连接失败，请检查数据源配置");
		} catch (SQLException e) {
			log.error("executeSql-SQL执行失败: {}", e.getMessage(), e);
			return Result.error("SQL执行失败，请检查语句语法");
		} catch (Exception e) {
			log.error("executeSql-执行异常: {}", e.getMessage(), e);
			return Result.error("执行异常，请查看服务端日志");
		} finally {
			try {
				if (conn != null && !conn.isClosed()) {
					conn.close();
				}
			} catch (SQLException e) {
				log.error("executeSql-关闭连接失败: {}", e.getMessage(), e);
			}
		}
	}

	 /**
	  * With no firewall config the limit is 3. A firewall config with no retry count gives 0,
	  * which turns the testConnection limit off.
	  */
	 private Integer getMaxRetriesNumber() {
     	if (jmBaseConfig.getFirewall() == null) {
     		return 3;
		}
     	Integer numberOfRetries = jmBaseConfig.getFirewall().getNumberOfRetries();
     	return ValueUtil.toIntOrDefault(numberOfRetries,0);
	 }

}
