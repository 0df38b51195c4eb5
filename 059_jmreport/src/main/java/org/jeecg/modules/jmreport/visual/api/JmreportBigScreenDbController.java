/*
 * REST endpoints under /bigscreen/bigScreenDb that manage stored database connection records, run
 * ad-hoc SQL against one of them and test connection settings. Add, edit, delete and getTableData
 * call CommonUtil.checkAuth first. When the SaaS setting is on, listing is narrowed to the token
 * user's records, and edit, delete, lookup and SQL execution require that user to be the record's
 * creator. Redis holds two kinds of key: a per-record error key and a per-settings test counter
 * that limits repeated failed tests. DynamicDataSourceHolder caches live data sources by record
 * id, and edit, delete and clearAllCache evict from it.
 */
package org.jeecg.modules.jmreport.visual.api;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang.StringUtils;
import org.jeecg.common.api.dto.LogDTO;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.SqlInjectionUtil;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.base.service.BaseCommonService;
import org.jeecg.modules.jmreport.dyndb.util.DbSqlUtil;
import org.jeecg.modules.jmreport.visual.config.BigscreenBaseConfig;
import org.jeecg.modules.jmreport.visual.config.dynamicdb.DynamicDataSourceHolder;
import org.jeecg.modules.jmreport.visual.constant.BigscreenConstants;
import org.jeecg.modules.jmreport.visual.entity.JmreportBigScreenDb;
import org.jeecg.modules.jmreport.visual.helper.CommonUtil;
import org.jeecg.modules.jmreport.visual.service.IJmreportBigScreenDbService;
import org.jeecg.modules.jmreport.visual.vo.BigscreenDynamicDataSourceVo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: 大屏数据源
 */
@Slf4j
@RestController("jmreportBigScreenDbController")
@RequestMapping("/bigscreen/bigScreenDb")
public class JmreportBigScreenDbController extends JeecgController<JmreportBigScreenDb, IJmreportBigScreenDbService> {
	
	 @Autowired
	 private IJmreportBigScreenDbService jmreportBigScreenDbService;

     @Autowired
	 @Lazy
     private CommonUtil util;

     /**
      * getSaas() switches on per-creator isolation for listing, editing, deleting and reading
      * records.
      */
     @Autowired
     private BigscreenBaseConfig bigscreenBaseConfig;
     /**
      * Holds the connection error keys and the test counters built from DB_ERROR_KEY_FORMAT and
      * DB_TEST_KEY_FORMAT.
      */
     @Autowired
     private RedisUtil redisUtil;

     /**
      * Writes system log entries on edits and on failed SQL runs.
      */
     @Autowired
     private BaseCommonService baseCommonService;

	/**
	 * 分页列表查询
	 *
	 * @param jmreportBigScreenDb
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@GetMapping(value = "/list")
	public Result<?> listDataSources(JmreportBigScreenDb jmreportBigScreenDb,
									 @RequestParam(name = "keyWord", required = false) String keyWord,
									 @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
									 @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
									 HttpServletRequest req) {
		 QueryWrapper<JmreportBigScreenDb> queryWrapper = QueryGenerator.initQueryWrapper(jmreportBigScreenDb, req.getParameterMap());
		 // pageNo defaults to 1 and pageSize to 10 when absent.
		 Page<JmreportBigScreenDb> page = new Page<>(pageNo, pageSize);
		 // When this username is blank, the SaaS creator filter below is not applied.
		 String createBy = JwtUtil.getUsername(TokenUtils.getTokenByRequest(req));
		 // 如果是saas模式只查询自己的数据源
		 if (bigscreenBaseConfig.getSaas() && StringUtils.isNotBlank(createBy)){
		 	queryWrapper.eq("create_by", createBy);
		 }
		 if (StringUtils.isNotBlank(keyWord)){
		 	// likeRight is a prefix match: keyWord sales finds sales_db but not old_sales.
		 	queryWrapper.likeRight("name", keyWord);
		 }
		 IPage<JmreportBigScreenDb> pageList = jmreportBigScreenDbService.page(page, queryWrapper);
		 return Result.OK(pageList);
	}
	
	/**
	 * 添加
	 *
	 * @param jmreportBigScreenDb
	 * @return
	 */
	@PostMapping(value = "/add")
	public Result<?> addDataSource(@RequestBody JmreportBigScreenDb jmreportBigScreenDb, HttpServletRequest request) {
		if (!util.checkAuth(request)){
			return Result.noauth("没有权限");
		}
		String createBy = JwtUtil.getUsername(TokenUtils.getTokenByRequest(request));
		Date now = new Date();
		jmreportBigScreenDb.setCreateBy(createBy);
		jmreportBigScreenDb.setCreateTime(now);
		// The URL goes through CommonUtil.trimFullWidth before storing, the same normalisation
		// that edit and testConnection apply.
		jmreportBigScreenDb.setDbUrl(CommonUtil.trimFullWidth(jmreportBigScreenDb.getDbUrl()));
		jmreportBigScreenDbService.save(jmreportBigScreenDb);
		return Result.OK("添加成功！");
	}
	
	/**
	 * 编辑
	 *
	 * @param jmreportBigScreenDb
	 * @return
	 */
	@PutMapping(value = "/edit")
	public Result<?> editDataSource(@RequestBody JmreportBigScreenDb jmreportBigScreenDb, HttpServletRequest request) {
		if (!util.checkAuth(request)){
			return Result.noauth("没有权限");
		}
		String updateBy = JwtUtil.getUsername(TokenUtils.getTokenByRequest(request));
		// 不是创建人不能修改
		if (bigscreenBaseConfig.getSaas() && !updateBy.equals(jmreportBigScreenDbService.getById(jmreportBigScreenDb.getId()).getCreateBy())){
			return Result.error(403, "您没有权限");
		}
		Date now = new Date();
		jmreportBigScreenDb.setUpdateBy(updateBy);
		jmreportBigScreenDb.setUpdateTime(now);
		jmreportBigScreenDb.setDbUrl(CommonUtil.trimFullWidth(jmreportBigScreenDb.getDbUrl()));
		// 将连接次数置为0
		jmreportBigScreenDb.setConnectTimes(0);
		jmreportBigScreenDbService.updateById(jmreportBigScreenDb);
		// 重置redis中连接错误次数
		String errorKey = String.format(BigscreenConstants.DB_ERROR_KEY_FORMAT, jmreportBigScreenDb.getId());
		// Clearing the error key and evicting the cached data source after the update means the
		// next query connects with the new settings and a clean failure count.
		redisUtil.del(errorKey);
		// 移除数据源缓存
		DynamicDataSourceHolder.remove(jmreportBigScreenDb.getId());
		// 记录系统日志
		String message = "修改数据库连接ID:" + jmreportBigScreenDb.getId() + " ,连接名字: " + jmreportBigScreenDb.getName() + "，操作人： " + updateBy;
		baseCommonService.addLog(message, 2, 2);
		return Result.OK("编辑成功!");
	}
	
	/**
	 * 删除
	 *
	 * @param id
	 * @return
	 */
	@DeleteMapping(value = "/delete")
	public Result<?> deleteDataSource(@RequestParam(name = "id", required = true) String id, HttpServletRequest request) {
		if (!util.checkAuth(request)){
			return Result.noauth("没有权限");
		}
		// 不是创建人不能删除
		if (bigscreenBaseConfig.getSaas() && !JwtUtil.getUsername(TokenUtils.getTokenByRequest(request)).equals(jmreportBigScreenDbService.getById(id).getCreateBy())){
			return Result.error(403, "您没有权限");
		}
		// The cached data source for this id is evicted after the row is removed, so no cached
		// source outlives its record.
		jmreportBigScreenDbService.removeById(id);
		// 移除数据源缓存
		DynamicDataSourceHolder.remove(id);
		return Result.OK("删除成功!");
	}

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@GetMapping(value = "/queryById")
	public Result<?> queryDataSourceById(@RequestParam(name = "id", required = true) String id, HttpServletRequest request) {
		JmreportBigScreenDb jmreportBigScreenDb = jmreportBigScreenDbService.getById(id);
		// The null check comes first because the SaaS creator comparison below dereferences the
		// record.
		if (jmreportBigScreenDb == null) {
			return Result.error("未找到对应数据");
		}
		// 不是创建人不能查询
		if (bigscreenBaseConfig.getSaas() && !JwtUtil.getUserNameByToken(request).equals(jmreportBigScreenDb.getCreateBy())){
			return Result.error(403, "您没有权限");
		}
		return Result.OK(jmreportBigScreenDb);
	}

	@PostMapping(value = "/getTableData")
	public Result<?> queryTableData(@RequestBody Map<String,String> param, HttpServletRequest request){
		if (!util.checkAuth(request)){
			return Result.noauth("没有权限");
		}
		String dataSourceId = param.get("id");
		String sql = param.get("sql");
		// The SQL text goes through SqlInjectionUtil.specialFilterContentForOnlineReport before
		// the data source is looked up or anything runs.
		SqlInjectionUtil.specialFilterContentForOnlineReport(sql);
		String queryCode = param.get("type");
		QueryWrapper<JmreportBigScreenDb> queryWrapper = new QueryWrapper<>();
		queryWrapper.eq("id", dataSourceId);
		// A missing record ends the request with an error before any SQL is run.
		JmreportBigScreenDb dataSource = jmreportBigScreenDbService.getOne(queryWrapper);
		if (dataSource == null) {
			return Result.error("数据源不存在");
		}
		// 不是创建人不能查询
		if (bigscreenBaseConfig.getSaas() && !JwtUtil.getUsername(TokenUtils.getTokenByRequest(request)).equals(dataSource.getCreateBy())){
			return Result.error(403, "您没有权限");
		}
		Map<String, Object> tableData = null;
		try{
			// Any exception from running the SQL is turned into an error result below rather than
			// propagated.
			tableData = jmreportBigScreenDbService.getTableData(dataSource,sql,queryCode);
		}catch (Exception e){
			// The log entry reuses generic LogDTO fields: ip holds the database host, requestUrl
			// the JDBC URL, userid the data source id, username its creator, and costTime the
			// current Redis error count, 0 when absent.
			LogDTO logDTO = new LogDTO();
			String errorKey = String.format(BigscreenConstants.DB_ERROR_KEY_FORMAT, dataSourceId);
			// The logging has its own try, so a failure while writing the log is only logged and
			// the caller still gets the SQL error message.
			try {
				logDTO.setIp(CommonUtil.getDbHost(dataSource.getDbUrl()));
				logDTO.setRequestUrl(dataSource.getDbUrl());
				logDTO.setRequestParam(sql);
				logDTO.setUserid(dataSource.getId());
				logDTO.setUsername(dataSource.getCreateBy());
				logDTO.setRequestType(BigscreenConstants.MODULE_NAME);
				logDTO.setCostTime((long) oConvertUtils.getInt(redisUtil.get(errorKey), 0));
				logDTO.setMethod(e.getMessage());
				JSONObject content = new JSONObject();
				content.put("数据源连接ID", dataSource.getId());
				content.put("用户名", dataSource.getCreateBy());
				content.put("错误信息", e.getMessage());
				logDTO.setLogContent(content.toString());
				logDTO.setLogType(2);
				logDTO.setOperateType(2);
				logDTO.setCreateTime(new Date());
				baseCommonService.addLog(logDTO);
			}catch (Exception ex){
				log.error("大屏数据源连接错误日志新增" + ex.getMessage(), ex);
			}
			log.error(e.getMessage(),e);
			return Result.error("SQL执行失败！=> " + e.getMessage());
		}
		return Result.OK(tableData);
	}

	/**
	 * 测试数据库连接
	 *
	 * @param vo
	 * @return
	 */
	@PostMapping(value = "/testConnection")
	public Result<?> testConnection(@RequestBody BigscreenDynamicDataSourceVo vo){
		Connection connection = null;
		// The test key is built from vo.toString(), so requests with identical settings share one
		// counter; the error key is built from the record id.
		String cacheKey = String.format(BigscreenConstants.DB_TEST_KEY_FORMAT, vo.toString());
		String errorKey = String.format(BigscreenConstants.DB_ERROR_KEY_FORMAT, vo.getId());
		synchronized (cacheKey) {
			try {
				// -1 marks a successful test within the last hour and returns without connecting.
				// Values from 1 up count failures, and at 3 the endpoint refuses to connect until
				// the key expires. Example: three failed tests store 1, 2 and 3; the fourth call
				// reads 3 and is rejected.
				if (redisUtil.hasKey(cacheKey)){
					Integer redisInt = (Integer)redisUtil.get(cacheKey);
					if (redisInt.compareTo(-1) == 0){
						// 测试成功，移除连接错误标志
						redisUtil.del(errorKey);
						return Result.OK("数据库连接测试成功，不要重复测试！", true);
					}else if (redisInt.compareTo(3) >= 0) {
						// 频繁连接出错，请检查配置。
						return Result.error("连接错误次数超过3次，禁止重复连接，请修改配置重连！");
					}
				}
				// 连接串先过安全校验，且只连本系统支持的数据库类型（按 jdbc:<类型>: 前缀识别）
				String dbUrl = DbSqlUtil.secureUrl(CommonUtil.trimFullWidth(vo.getDbUrl()));
				if (dbUrl == null || DbSqlUtil.getTableListSql(dbUrl.substring(0, dbUrl.indexOf(':', 5) + 1)) == null) {
					return Result.error("数据库连接失败：不支持的数据库类型");
				}
				// 加载JDBC驱动
				if (!java.sql.Driver.class.isAssignableFrom(Class.forName(vo.getDbDriver(), false, JmreportBigScreenDbController.class.getClassLoader()))) {
					return Result.error("数据库连接失败：驱动类无效");
				}
				Class.forName(vo.getDbDriver());
				// 设置连接超时时间
				DriverManager.setLoginTimeout(10);
				// 创建数据库连接
				connection = DriverManager.getConnection(dbUrl, vo.getDbUsername(), vo.getDbPassword());

				if (connection != null) {
					//连接成功后请将key更新为-1，并设置1小时过期
					redisUtil.set(cacheKey, -1, 3600);
					redisUtil.del(errorKey);
					return Result.OK("数据库连接成功!", true);
				} else {
					//每次调用接口测试链接失败，记录一次失败次数,key连接失败的次数从1开始，每一次错误的连接时间窗口为1小时
					if (!redisUtil.hasKey(cacheKey)){
						redisUtil.set(cacheKey, 1, 3600);
					}else{
						redisUtil.incr(cacheKey, 1);
					}
					return Result.error("数据库连接失败：错误未知，请检查配置！");
				}
			} catch (Exception e) {
				// A missing driver class returns its own message and, unlike other failures, does
				// not raise the test counter.
				if(e instanceof ClassNotFoundException){
					log.error(e.getMessage(),e);
					return Result.error("数据库连接失败：驱动类不存在");
				}
				//每次调用接口测试链接失败，记录一次失败次数,key连接失败的次数从1开始，每一次错误的连接时间窗口为1小时
				if (!redisUtil.hasKey(cacheKey)){
					redisUtil.set(cacheKey, 1, 3600);
				}else{
					redisUtil.incr(cacheKey, 1);
				}
				log.error("============数据库连接失败，redis连接次数+1======key：{} ，异常信息：{}" +e.getMessage(), redisUtil.get(cacheKey), e);
				return Result.error("数据库连接失败：" + e.getMessage());
			} finally {
				// The finally block runs on every return above, including the early rejections,
				// and closes any opened connection; a failure to close is only logged.
				try {
					// 关闭数据库连接
					if (connection != null && !connection.isClosed()) {
						connection.close();
					}
				} catch (SQLException e) {
					log.error(e.getMessage());
				}
			}
		}
	}

	/**
	 * 清理缓存
	 *
	 * @param request
	 * @return
	 */
	@PostMapping(value = "/clearAllCache")
	public Result<?> clearAllCache(HttpServletRequest request){
		// Empties the whole DynamicDataSourceHolder, not a single id as edit and delete do.
		DynamicDataSourceHolder.clear();
		return Result.OK("清理缓存成功!", true);
	}

	@GetMapping(value = "/refreshToken")
	public Result<?> refreshToken(HttpServletRequest request) {
		return Result.OK("AI 刷新token成功!", true);
	}

}
