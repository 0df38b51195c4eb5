/*
 * Serves the REST endpoints under /drag/onlDragDatasetHead that store dataset records with their
 * item and parameter lists, and that return data for charts and designer components. Most handlers
 * first get the caller's identity from the request through the token client and TokenHelper.
 * Depending on jmBaseConfig's SaaS mode, they then filter or stamp records by creator or by
 * tenant. Storage, SQL parsing, data fetching and AI streaming are handed to the injected
 * services. Query SQL goes through SqlInjectionUtil2.checkSql in add, edit and getChartData, and
 * most handlers return failures as Result.error carrying the exception message.
 */
package org.jeecg.modules.drag.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import jakarta.servlet.http.HttpServletRequest;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.drag.config.common.Result;
import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.drag.config.sign.SignatureValidation;
import org.jeecg.modules.drag.entity.OnlDragDatasetHead;
import org.jeecg.modules.drag.exception.OnlDragException;
import org.jeecg.modules.drag.service.IOnlDragAiService;
import org.jeecg.modules.drag.service.IOnlDragDataSourceService;
import org.jeecg.modules.drag.service.IOnlDragDatasetHeadService;
import org.jeecg.modules.drag.service.IOnlDragDatasetItemService;
import org.jeecg.modules.drag.service.IOnlDragExternalService;
import org.jeecg.modules.drag.util.AiUtil;
import org.jeecg.modules.drag.util.DragRedisUtil;
import org.jeecg.modules.drag.util.SqlInjectionUtil2;
import org.jeecg.modules.drag.util.TokenHelper;
import org.jeecg.modules.drag.util.ValueUtil;
import org.jeecg.modules.drag.vo.DragLogDTO;
import org.jeecg.modules.drag.vo.DynamicDataSourceVo;
import org.jeecg.modules.drag.vo.OnlDragDatasetHeadPage;
import org.jeecg.modules.drag.vo.OnlDragDatasetVo;
import org.jeecg.modules.drag.vo.OnlDragLoginUserVo;
import org.jeecg.modules.jmreport.common.annotation.JimuNoLoginRequired;
import org.jeecg.modules.jmreport.common.annotation.RequiresPermissions;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecgframework.poi.excel.entity.ExportParams;
import org.jeecgframework.poi.excel.view.JeecgEntityExcelView;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * @Description: 数据集主表
 */
@Slf4j
@RestController("onlDragDatasetHeadController")
@RequestMapping("/drag/onlDragDatasetHead")
@AllArgsConstructor
public class OnlDragDatasetHeadController {

	@Autowired
	private final IOnlDragDatasetHeadService onlDragDatasetHeadService;
	@Autowired
	private final IOnlDragDatasetItemService onlDragDatasetItemService;

	@Autowired
	private IOnlDragDataSourceService onlDragDataSourceService;

	/**
	 * Used in one place only: getChartData, to write a log entry when running a dataset's SQL
	 * fails.
	 */
	@Lazy
	@Autowired
	private IOnlDragExternalService onlDragExternalService;

	/**
	 * Gives the username, roles, permissions, token and user info for the current request. Several
	 * handlers use these values to scope or stamp records.
	 */
	@Lazy
	@Autowired
	private JmReportTokenClient onlDragTokenClient;

	/**
	 * Read only in getChartData's failure path, under the key drag:error:dbconn:<source id>.
	 */
	@Autowired
	@Lazy
	private DragRedisUtil redisUtil;

	/**
	 * getSaasMode selects scoping: "created" limits records to their creator and "tenant" limits
	 * them to the caller's tenant. Any other value applies neither filter.
	 */
	@Autowired
	private JmReportBaseConfig jmBaseConfig;
	
	/**
	 * Produces the SseEmitter streams returned by the three AI endpoints near the end of the
	 * class.
	 */
	@Autowired
	private IOnlDragAiService onlDragAiService;

	/**
	 * 分页列表查询
	 *
	 * @param onlDragDatasetHead
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@RequestMapping(value = "/list", method = RequestMethod.GET)
	public Result<?> listDragDatasetHead(OnlDragDatasetHead onlDragDatasetHead,
								  @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
								  @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
								  HttpServletRequest req) {
		// A raw Result is filled with the page object and returned.
		Result result = new Result();

		// 只查询当前用户自己的
		String username = onlDragTokenClient.getUsername(req);
		// In "created" mode the list holds only rows whose createBy equals the caller's username.
		// In "tenant" mode the value from TokenHelper.resolveUser is converted with
		// ValueUtil.toInt and used as the tenant filter. With any other mode, only the fields
		// bound from the request constrain the query.
		if ("created".equals(jmBaseConfig.getSaasMode())) {
			onlDragDatasetHead.setCreateBy(username);
		} else if ("tenant".equals(jmBaseConfig.getSaasMode())) {
			int tenantId = ValueUtil.toInt(TokenHelper.resolveUser(req));
			onlDragDatasetHead.setTenantId(tenantId);
		}
		// 查询条件增加控制
		if (ValueUtil.isNotEmpty((Object) onlDragDatasetHead.getName())) {
			String name = onlDragDatasetHead.getName();
			onlDragDatasetHead.setName(AiUtil.cleanQueryParam(name));
		}
		// pageNo and pageSize default to 1 and 10 when they are absent from the request.
		DragPage pageList = onlDragDatasetHeadService.pageList(onlDragDatasetHead, pageNo, pageSize);
		result.setResult(pageList);
		return result;
	}

	/**
	 * 添加
	 *
	 * @param onlDragDatasetHeadPage
	 * @return
	 */
	@PostMapping(value = "/add")
	public Result<?> addDragDatasetHead(@RequestBody OnlDragDatasetHeadPage onlDragDatasetHeadPage, HttpServletRequest request) throws Exception {

		// The username is read here but used only further down, after the limit check has passed.
		String username = onlDragTokenClient.getUsername(request);
		// 检查数量上限
		OnlDragDatasetHead onlDragDatasetHead = new OnlDragDatasetHead();
		// The count is taken with a freshly created entity whose fields are all unset, so the
		// limit is compared with whatever the service counts for an empty filter. At 50000 or more
		// the save is refused before anything is copied or checked.
		Integer count = onlDragDatasetHeadService.count(onlDragDatasetHead);
		if (count >= 50000){
			// The message template is stored Base64-encoded. It is decoded with the platform
			// default charset, then used as a MessageFormat pattern with 50000 as its single
			// argument.
			String encodedString = "5L+d5a2Y5aSx6LSl77yM5YWN6LS554mI5pyA5aSa5Yib5bu6ezB95p2h5pWw5o2u6ZuGIQ==";
			byte[] decodedBytes = Base64.getDecoder().decode(encodedString);
			String decodedString = new String(decodedBytes);
			String tipMsg = MessageFormat.format(decodedString, Integer.valueOf(50000));
			return Result.error(tipMsg);
		}

		// 主表
		BeanUtils.copyProperties(onlDragDatasetHeadPage, onlDragDatasetHead);

		// TokenHelper.resolveUser supplies the tenant id. When it is non-empty, AiUtil.toInteger
		// converts it with 0 as the fallback. The tenant is stamped whatever the SaaS mode is.
		String tenantId = TokenHelper.resolveUser(request);
		if (ValueUtil.isNotEmpty((Object) tenantId)) {
			onlDragDatasetHead.setTenantId(AiUtil.toInteger(tenantId, 0));
		}
		// createBy is set only for a non-blank username, so a request without one keeps any
		// createBy copied from the body.
		if (StringUtils.isNotBlank(username)) {
			onlDragDatasetHead.setCreateBy(username);
		}

		// 为了防止sql注入,所以进行sql校验。这里不进行sql解析
		SqlInjectionUtil2.checkSql(onlDragDatasetHead.getQuerySql());

		// The service saves the head together with its item and parameter lists, and its Result is
		// returned unchanged.
		return onlDragDatasetHeadService.saveDragDatasetHead(onlDragDatasetHead, onlDragDatasetHeadPage.getDatasetItemList(), onlDragDatasetHeadPage.getDatasetParamList());
	}

	/**
	 * 新增数据集分组
	 *
	 * @param onlDragDatasetHead 数据集分组信息
	 * @return
	 */
	@PostMapping(value = "/addGroup")
	public Result<?> addDataSetGroup(@RequestBody OnlDragDatasetHead onlDragDatasetHead, HttpServletRequest request) {
		// New groups get the same tenant stamping as add, but no createBy and no count limit.
		String tenantId = TokenHelper.resolveUser(request);
		if (ValueUtil.isNotEmpty((Object) tenantId)) {
			onlDragDatasetHead.setTenantId(AiUtil.toInteger(tenantId, 0));
		}
		return onlDragDatasetHeadService.saveDataSetGroup(onlDragDatasetHead);
	}

	/**
	 * 更新数据集分组
	 *
	 * @param onlDragDatasetHead 数据集分组信息
	 * @return
	 */
	@PostMapping(value = "/updateGroup")
	public Result<?> updateDataSetGroup(@RequestBody OnlDragDatasetHead onlDragDatasetHead) {
		// The body goes to the service as received, with no tenant stamping and no SQL check.
		return onlDragDatasetHeadService.updateDataSetGroup(onlDragDatasetHead);
	}

	/**
	 * 编辑
	 *
	 * @param onlDragDatasetHeadPage
	 * @return
	 */
	@RequiresPermissions("drag:dataset:save")
	@RequestMapping(value = "/edit", method = {RequestMethod.PUT, RequestMethod.POST})
	public Result<?> editDragDatasetHead(@RequestBody OnlDragDatasetHeadPage onlDragDatasetHeadPage, HttpServletRequest request) throws Exception {

		// 为了防止sql注入,所以进行sql校验。这里不进行sql解析
		OnlDragDatasetHead onlDragDatasetHead = new OnlDragDatasetHead();
		// The copy has to happen before the check, because checkSql reads querySql from the
		// entity. The check runs before the tenant is stamped and before the service updates
		// anything.
		BeanUtils.copyProperties(onlDragDatasetHeadPage, onlDragDatasetHead);
		SqlInjectionUtil2.checkSql(onlDragDatasetHead.getQuerySql());

		String tenantId = TokenHelper.resolveUser(request);
		if (ValueUtil.isNotEmpty((Object) tenantId)) {
			onlDragDatasetHead.setTenantId(AiUtil.toInteger(tenantId, 0));
		}

		// The update receives the item and parameter lists from the page VO alongside the head
		// entity.
		return onlDragDatasetHeadService.updateDragDatasetHead(onlDragDatasetHead, onlDragDatasetHeadPage.getDatasetItemList(), onlDragDatasetHeadPage.getDatasetParamList());
	}

	/**
	 * 复制
	 *
	 * @param onlDragDatasetHeadPage
	 * @return
	 */
	@RequiresPermissions("drag:dataset:save")
	@RequestMapping(value = "/copyById", method = {RequestMethod.PUT, RequestMethod.POST})
	public Result<?> copyDragDatasetHead(@RequestBody OnlDragDatasetHeadPage onlDragDatasetHeadPage, HttpServletRequest req) throws Exception {
		// Only the id from the body is used. Every other field in the request is ignored.
		Result result = new Result();
		// 要复制的数据集
		String id = onlDragDatasetHeadPage.getId();
		OnlDragDatasetHead datasetHeadSource = onlDragDatasetHeadService.getById(id);
		// If no dataset has that id, error500 fills the result and the method returns without
		// copying.
		if(ValueUtil.isEmpty(datasetHeadSource)){
			result.error500("未找到对应实体");
		}else{
			// The loaded source entity gets the caller's tenant and username before being passed
			// on, so the service receives the copy already carrying the caller's tenant and
			// creator.
			int tenantId = ValueUtil.toInt(TokenHelper.resolveUser(req));
			String username = onlDragTokenClient.getUsername(req);
			if (ValueUtil.isNotEmpty(tenantId)) {
				datasetHeadSource.setTenantId(tenantId);
			}
			if (ValueUtil.isNotEmpty((Object) username)) {
				datasetHeadSource.setCreateBy(username);
			}

			// The service result replaces the local Result object.
			result = onlDragDatasetHeadService.copyHead(datasetHeadSource);
		}
		return result;
	}

	/**
	 * 通过id删除分组
	 *
	 * @param id
	 * @return
	 */
	@DeleteMapping(value = "/delDragDataSetHeadGroup")
	public Result<?> delDragDataSetHeadGroup(@RequestParam(name = "id", required = true) String id) {
		// The delete rules for groups live entirely in the service; the id is passed straight
		// through.
		return onlDragDatasetHeadService.delDragDataSetHeadGroup(id);
	}


	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@RequiresPermissions("drag:dataset:delete")
	@DeleteMapping(value = "/delete")
	public Result<?> deleteDragDatasetHead(@RequestParam(name = "id", required = true) String id) {
		// Requires the drag:dataset:delete permission. Removal is left entirely to the service.
		return onlDragDatasetHeadService.delDragDataSetHead(id);
	}

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name = "id", required = true) String id) {
		// Whatever getById returns, including null, is wrapped in Result.OK.
		OnlDragDatasetHead onlDragDatasetHead = onlDragDatasetHeadService.getById(id);
		return Result.OK(onlDragDatasetHead);
	}

	/**
	 * 根据表名和数据库查找数据集信息
	 *
	 * @param code 表名
	 * @return
	 */
	@GetMapping(value = "/getDbSetByCodeAndDb")
	public Result<?> checkDbSetUsage(@RequestParam(name = "code", required = true) String code,
									 @RequestParam(name = "dbSource", required = true) String dbSource) {
		// Acts as a check before a table is deleted. If any dataset uses table code on dbSource,
		// an error is returned. Otherwise the result is OK with no data.
		OnlDragDatasetHead onlDragDatasetHead = onlDragDatasetHeadService.getDbSetByCodeAndDb(code, dbSource);
		if (ValueUtil.isNotEmpty(onlDragDatasetHead)) {
			return Result.error("无法删除数据表,正在被数据集使用");
		}
		return Result.OK();
	}

	/**
	 * 通过dbId查询
	 *
	 * @param dbId
	 * @return
	 */
	@GetMapping(value = "/queryByDbId")
	public Result<?> queryByDbId(@RequestParam(name = "dbId", required = true) String dbId) {
		// Returns the datasets that the service finds for the given database id, wrapped as a raw
		// list.
		List list = onlDragDatasetHeadService.getByDbId(dbId);
		return Result.OK(list);
	}

	/**
	 * 导出xls
	 *
	 * @param request
	 * @param onlDragDatasetHead
	 * @return
	 */
	@RequestMapping("/exportXls")
	public ModelAndView exportDatasetHeadXls(HttpServletRequest request, OnlDragDatasetHead onlDragDatasetHead) {
		// Step.1 组装查询条件
		List pageList = new ArrayList<>();

		// The filter is bound from request parameters. Each matching dataset costs one more
		// selectByMainId call to load its items, so a list of n datasets makes n+1 service calls.
		List onlDragDatasetHeadList = onlDragDatasetHeadService.getlist(onlDragDatasetHead);
		for (OnlDragDatasetHead temp : (List<OnlDragDatasetHead>) onlDragDatasetHeadList) {
			OnlDragDatasetHeadPage vo = new OnlDragDatasetHeadPage();
			BeanUtils.copyProperties(temp, vo);
			List onlDragDatasetItemList = onlDragDatasetItemService.selectByMainId(temp.getId());
			vo.setDatasetItemList(onlDragDatasetItemList);
			pageList.add(vo);
		}
		// Step3：AutoPoi 导出Excel
		ModelAndView mv = new ModelAndView(new JeecgEntityExcelView());
		// JeecgEntityExcelView reads the keys fileName, entity, params and data from the model to
		// build the Excel file. The entity class sets the columns.
		mv.addObject("fileName", "数据集主表");
		mv.addObject("entity", OnlDragDatasetHeadPage.class);
		mv.addObject("params", new ExportParams("数据集主表数据", "导出人", "数据集主表"));
		mv.addObject("data", pageList);
		return mv;
	}
	
	/**
	 * 获取数据集信息
	 *
	 * @param id
	 * @return
	 */
	@JimuNoLoginRequired
	@SignatureValidation
	@GetMapping(value = "/queryAllById")
	public Result<?> queryAllById(@RequestParam(name = "id", required = true) String id) {
		// Needs no login, but the request must pass @SignatureValidation. The full page VO, items
		// included, comes from queryById.
		OnlDragDatasetHeadPage onlDragDatasetHeadPage = onlDragDatasetHeadService.queryById(id);
		return Result.OK(onlDragDatasetHeadPage);
	}

	/**
	 * 根据数据集信息获取报表信息
	 *
	 * @param onlDragDatasetHeadPage
	 * @return
	 */
	@Deprecated
	@PostMapping(value = "/getChartData")
	public Result<?> getChartData(@RequestBody OnlDragDatasetHeadPage onlDragDatasetHeadPage, HttpServletRequest request) {

		// The dataset is reloaded by id, so only the id from the body matters. The SQL that is
		// checked and run is the stored one.
		OnlDragDatasetHeadPage dataset = onlDragDatasetHeadService.queryById(onlDragDatasetHeadPage.getId());
		// sql注入校验
		SqlInjectionUtil2.checkSql(dataset.getQuerySql());

		// The dataset's dbSource value is the key for looking up the dynamic data source.
		DynamicDataSourceVo dbSource = onlDragDataSourceService.getDynamicDbSourceById(dataset.getDbSource());
		if (dbSource == null) {
			return Result.error("数据源不存在");
		}
		Map map = null;
		try {
			Map<String, Object> paramMap = new HashMap<>();
			// The parameter map is empty, so the SQL runs with no parameter values bound.
			map = onlDragDatasetHeadService.getChartData(dbSource.getId(), dataset.getQuerySql(), dbSource.getDbType(), paramMap);
		} catch (Exception e) {
			// On failure a log entry describes the connection. The IP is extracted from the
			// database URL, the URL serves as the request URL and the SQL as the request
			// parameter. The source id goes in userid and the dataset creator in username.
			DragLogDTO dto = new DragLogDTO();
			String key = String.format("drag:error:dbconn:%s", dbSource.getId());
			try {

				dto.setIp(AiUtil.extractIp(dbSource.getDbUrl()));
				dto.setRequestUrl(dbSource.getDbUrl());
				dto.setRequestParam(dataset.getQuerySql());
				dto.setUserid(dbSource.getId());
				dto.setUsername(dataset.getCreateBy());
				dto.setRequestType("drag");
				// costTime takes the stored value under the error key. It becomes 0 when
				// ValueUtil.toIntOrDefault cannot produce a number from what get2 returns.
				dto.setCostTime(ValueUtil.toIntOrDefault(redisUtil.get2(key),0));
				dto.setLogContent(e.getMessage());
				dto.setLogType(2);
				dto.setOperateType(2);
				dto.setCreateTime(new Date());
				onlDragExternalService.addLog(dto);
			} catch (Exception exception) {
				// A failure while writing the log is only logged, so the caller still gets the
				// original error message below.
				log.error("拖拽数据源连接错误日志新增" + exception.getMessage(), exception);
			}

			log.error(e.getMessage(), e);
			// The message of the original query exception becomes the error text.
			return Result.error(e.getMessage());
		}
		return Result.OK(map);
	}

	/**
	 * 根据SQL获取字段名称（接口）
	 *
	 * @param jsonObject
	 * @return
	 */
	@SignatureValidation
	@PostMapping("/queryFieldBySql")
	@RequiresPermissions("drag:analysis:sql")
	public Result<?> queryFieldBySql(@RequestBody JSONObject jsonObject) {
		// paramArray is passed on as a raw object, without conversion, for the service to
		// interpret.
		String sql = jsonObject.getString("sql");
		String dbCode = jsonObject.getString("dbCode");
		Object paramArray = jsonObject.get("paramArray");

		// dbCode is the data source id. An unknown id stops the request before any parsing.
		DynamicDataSourceVo dbSource = onlDragDataSourceService.getDynamicDbSourceById(dbCode);
		if (dbSource == null) {
			return Result.error("数据源不存在");
		}

		try {
			// On success the field map comes back with the message "解析成功".
			Map map = onlDragDatasetHeadService.parseSql(sql, dbSource.getId(), paramArray);
			return Result.OK("解析成功", map);
		} catch (Exception e) {
			// An OnlDragException keeps its own error code in the response. Any other exception
			// yields a plain error with its message.
			if (e instanceof OnlDragException) {
				OnlDragException e1 = (OnlDragException) e;
				return Result.error(e1.getExceptionCode(), e1.getMessage());
			} else {
				return Result.error(e.getMessage());
			}
		}

	}

	/**
	 * 预览静态数据（SQL默认100条，最多500条）
	 * 支持 API、Websocket、SQL 数据源
	 *
	 * @param jsonObject 包含 querySql/dataType/dbCode/paramArray 等字段
	 * @return
	 */
	@SignatureValidation
	@PostMapping("/previewData")
	@RequiresPermissions("drag:analysis:sql")
	public Result<?> previewData(@RequestBody JSONObject jsonObject, HttpServletRequest request) {
		// dataType picks the branch. "api" and "websocket" go to the API preview, and every other
		// value, null included, is treated as SQL.
		String dataType = jsonObject.getString("dataType");
		Object paramArray = jsonObject.get("paramArray");

		try {
			List list;

			// API 或 Websocket 类型
			if ("api".equals(dataType) || "websocket".equals(dataType)) {
				// In the API branch, querySql holds the API address rather than SQL, and apiMethod
				// gives the HTTP method.
				String api = jsonObject.getString("querySql");
				String method = jsonObject.getString("apiMethod");

				// 获取 token（优先从参数获取，其次从 header）
				String token = request.getParameter("token");
				// The token comes from the token query parameter first, falling back to the
				// X-Access-Token header.
				if (ValueUtil.isEmpty((Object) token)) {
					token = request.getHeader("X-Access-Token");
				}

				list = onlDragDatasetHeadService.previewApiData(api, method, paramArray, token);
			} else {
				// SQL 类型
				String sql = jsonObject.getString("querySql");
				String dbCode = jsonObject.getString("dbCode");
				// The row count is kept within range. A null or non-positive pageSize becomes 100,
				// and anything above 500 becomes 500. For example, 0 gives 100, 800 gives 500 and
				// 250 stays 250.
				Integer pageSize = jsonObject.getInteger("pageSize");
				if (pageSize == null || pageSize <= 0) {
					pageSize = 100;
				}
				if (pageSize > 500) {
					pageSize = 500;
				}

				// The dbCode lookup happens only for SQL previews. An unknown source returns an
				// error before any query runs.
				DynamicDataSourceVo dbSource = onlDragDataSourceService.getDynamicDbSourceById(dbCode);
				if (dbSource == null) {
					return Result.error("数据源不存在");
				}

				list = onlDragDatasetHeadService.previewSqlData(sql, dbSource.getId(), paramArray, pageSize);
			}

			return Result.OK(list);
		} catch (Exception e) {
			if (e instanceof OnlDragException) {
				OnlDragException e1 = (OnlDragException) e;
				return Result.error(e1.getExceptionCode(), e1.getMessage());
			} else {
				return Result.error(e.getMessage());
			}
		}
	}

	/**
	 * 根据SQL获取字段名称（接口）
	 *
	 * @param datasetVo
	 * @return
	 */
	@SignatureValidation
	@PostMapping("/queryFileFieldBySql")
	@RequiresPermissions("drag:analysis:sql")
	public Result<?> queryFileFieldBySql(@RequestBody OnlDragDatasetVo datasetVo) {
		// The specific OnlDragException catch comes first, so its code reaches the response. Any
		// other exception falls to the generic handler.
		try {
			Map map = onlDragDatasetHeadService.parseFileSql(datasetVo);
			return Result.OK("解析成功", map);
		} catch (OnlDragException e) {
			return Result.error(e.getExceptionCode(), e.getMessage());
		} catch (Exception e) {
			return Result.error(e.getMessage());
		}
	}

	/**
	 * 根据接口获取字段结构
	 *
	 * @param jsonObject {"api":"","method":"post","paramArray":[{}]}
	 * @return
	 */
	@PostMapping("/queryFieldByApi")
	public Result<?> queryFieldByApi(@RequestBody JSONObject jsonObject, HttpServletRequest request) {
		// The body holds api, method and paramArray, in the shape shown in the Javadoc example
		// above.
		String api = jsonObject.getString("api");
		String method = jsonObject.getString("method");
		Object paramArray = jsonObject.get("paramArray");

		// 优先尝试QueryString
		String token = request.getParameter("token");
		if (ValueUtil.isEmpty((Object) token)) {
			token = request.getHeader("X-Access-Token");
		}
		// The guard skips building the concatenated string when debug logging is off.
		if (log.isDebugEnabled()){
			log.debug("拖拽queryFieldByApi:: api= " + api + ", method= " + method);
		}

		try {
			// Any exception from the service becomes an error result carrying only its message.
			List paramList = onlDragDatasetHeadService.queryFieldByApi(api, method, paramArray, token);
			return Result.OK("API解析成功", paramList);
		} catch (Exception e) {
			return Result.error(e.getMessage());
		}
	}

	/**
	 * @param jsonObject
	 * @return
	 */
	@SignatureValidation
	@JimuNoLoginRequired
	@PostMapping("/getAllChartData")
	public Result<?> getAllChartData(@RequestBody JSONObject jsonObject, HttpServletRequest request) {
		// 1. 获取拖拽接口请求数据
		String id = jsonObject.getString("id");
		// params is passed on raw, without conversion, to whichever data method the dataType
		// selects.
		Object params = jsonObject.get("params");

		// 优先尝试QueryString
		String token = request.getParameter("token");
		if (ValueUtil.isEmpty((Object) token)) {
			token = request.getHeader("X-Access-Token");
		}

		// 2. 根据不同类型的数据源返回不同的数据格式
		OnlDragDatasetHeadPage dataset = onlDragDatasetHeadService.queryById(id);

		// In "created" mode access is refused only when the logged-in name and the dataset's
		// createBy are both non-empty and differ. For example, createBy "a" with login "b" is
		// refused, while a request with no username goes through.
		if ("created".equals(jmBaseConfig.getSaasMode())) {
			String loginName = onlDragTokenClient.getUsername(request);
			if (ValueUtil.isNotEmpty((Object) loginName)) {
				if (ValueUtil.isNotEmpty((Object) dataset.getCreateBy())) {
					if (!dataset.getCreateBy().equals(loginName)) {
						return Result.error("无权限访问该数据集");
					}
				}
			}
		} else if ("tenant".equals(jmBaseConfig.getSaasMode())) {
			// In "tenant" mode the check runs only for a tenant id above 0. The head is loaded
			// again by id, and a record with a null tenant is not restricted.
			int tenantId = ValueUtil.toInt(TokenHelper.resolveUser(request));
			if (tenantId > 0) {
				OnlDragDatasetHead datasetHead = onlDragDatasetHeadService.getById(id);
				if (datasetHead != null && datasetHead.getTenantId() != null) {
					// The Integer tenant id is unboxed here, so the comparison is by numeric
					// value.
					if (datasetHead.getTenantId() != tenantId) {
						return Result.error("无权限访问该数据集");
					}
				}
			}
		}

		// "sql", "singleFile"/"FILES" and "api" each have their own service call. Every other
		// dataType, null included, is served as JSON data from the dataset itself.
		String dataType = dataset.getDataType();
		try{
			Map map;
			if ("sql".equals(dataType)) {
				map = onlDragDatasetHeadService.getSqlData(dataset, params, token);
			} else if ("singleFile".equals(dataType) || "FILES".equals(dataType)) {
					// dataMapping is read as an array only when the body carries a non-empty
					// value. Otherwise null goes to getFileData.
					Object dataMappingObj = jsonObject.get("dataMapping");
					JSONArray dataMapping = null;
					if (ValueUtil.isNotEmpty(dataMappingObj)) {
					dataMapping = jsonObject.getJSONArray("dataMapping");
				}
				map = onlDragDatasetHeadService.getFileData(dataset, params, dataMapping, token);
			} else if ("api".equals(dataType)) {
				map = onlDragDatasetHeadService.getApiData(dataset, params, token);
			} else {
				map = onlDragDatasetHeadService.getJsonData(dataset);
			}
			return Result.OK(map);
		} catch (OnlDragException e) {
			// Only OnlDragException is turned into an error result here. Other exceptions
			// propagate out of the handler.
			return Result.error(e.getMessage());
		}
	}

	/**
	 * 获取所有一级分组目录
	 *
	 * @return
	 */
	@GetMapping(value = "/getAllGroup")
	public Result<?> getAllGroup(HttpServletRequest request) {
		// The creator or tenant scoping is the same as in the list endpoint, applied here to the
		// top-level groups.
		String username = onlDragTokenClient.getUsername(request);
		OnlDragDatasetHead onlDragDatasetHead = new OnlDragDatasetHead();
		if ("created".equals(jmBaseConfig.getSaasMode())) {
			onlDragDatasetHead.setCreateBy(username);
		} else if ("tenant".equals(jmBaseConfig.getSaasMode())) {
			int tenantId = ValueUtil.toInt(TokenHelper.resolveUser(request));
			onlDragDatasetHead.setTenantId(tenantId);
		}
		List list = onlDragDatasetHeadService.queryToplist(onlDragDatasetHead);
		return Result.OK(list);
	}

	/**
	 * 获取字典数据
	 */
	@SignatureValidation
	@GetMapping("/getDictByCodes")
	public Result<?> getDictByCodes(@RequestParam(name = "codes", required = true) String codes){
		// codes is split on commas with no trimming, so "a, b" yields "a" and " b". An empty
		// string yields one empty code.
		List<String> dictCodes = Arrays.stream(codes.split(",")).collect(Collectors.toList());
		Map manyDictItems = onlDragDatasetHeadService.getManyDictItems(dictCodes);
		return Result.OK(manyDictItems);
	}

	@JimuNoLoginRequired
	@SignatureValidation
	@GetMapping(value = "/getMapDataByCode")
	public Result<?> getMapDataByCode(@RequestParam(name = "code", required = true) String code,
									  @RequestParam(name = "name", required = false) String name){
		// name is optional and is passed through as null when it is absent.
		Map mapData = onlDragDatasetHeadService.getMapDataByCode(code, name);
		return Result.OK(mapData);
	}
	/**
	 * 获取登陆后的用户信息
	 * @param request
	 * @return
	 */
	@GetMapping("/getLoginUser")
	public Result<?> getLoginUser(HttpServletRequest request){
		// User details are returned only for a non-blank username. Otherwise the result is an
		// error with an empty message.
		String username = onlDragTokenClient.getUsername(request);
		if(StringUtils.isNotBlank(username)){
			// 获取用户角色信息
			String[] roles = onlDragTokenClient.getRoles(request);
			// 获取用户权限信息
			Map map = new HashMap(3);
			// The map holds username, roles and permissions. Roles may be null, while a null
			// permissions array is replaced by an empty one.
			map.put("username",username);
			map.put("roles",roles);
			String[] permissions = onlDragTokenClient.getPermissions(request);
			if(permissions == null){
				permissions = new String[]{};
			}
			map.put("permissions",permissions);
			return Result.OK(map);
		}else{
			return Result.error("");
		}

	}

	/**
	 * 获取 before 要求的数据，来在设计器中展示
	 * compName是组件的名字，根据不同的compName来判断走哪个代码
	 * @param jsonObject
	 * @param request
	 * @return
	 */
	@SignatureValidation
	@RequiresPermissions("drag:design:getTotalData")
	@PostMapping("/getDataForDesign")
	public Result<?> getDataForDesign(@RequestBody JSONObject jsonObject, HttpServletRequest request) {
		// condition and config are converted with JSONObject.toJSON and then cast, so each must be
		// a JSON object or absent.
		String tableName = jsonObject.getString("tableName");
		String compName = jsonObject.getString("compName");
		JSONObject condition = (JSONObject) JSONObject.toJSON(jsonObject.get("condition"));
		JSONObject config = (JSONObject) JSONObject.toJSON(jsonObject.get("config"));

		// 设计器中，当前登录用户信息
		String token = onlDragTokenClient.getToken();

		// The token comes from the client itself rather than from the request parameter, and the
		// user info resolved from it feeds OnlDragLoginUserVo.
		Map userInfo = onlDragTokenClient.getUserInfo(token);

		// getTotalData 和 getTableTotalData 共用的登录用户信息
		OnlDragLoginUserVo onlDragLoginUserVo = new OnlDragLoginUserVo(userInfo);
		Map list;
		try {
			// JPivotTable goes to getTableTotalData and every other component to getTotalData.
			// Both calls receive false as their final argument.
			if ("JPivotTable".equals(compName)) {
				// 透视表的解析是一个复用性数据查询分页
				list = onlDragDatasetHeadService.getTableTotalData(tableName, compName, condition, config, onlDragLoginUserVo, false);
			} else {
				list = onlDragDatasetHeadService.getTotalData(tableName, compName, condition, config, onlDragLoginUserVo, false);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return Result.error("数据查询失败:" + e.getMessage());
		}
		return Result.OK(list);
	}

	/**
	 * 获取 before 要求的数据，来在设计器中展示
	 * compName是组件的名字，根据不同的compName来判断走哪个代码
	 * @param jsonObject
	 * @param request
	 * @return
	 */
	@JimuNoLoginRequired
	@SignatureValidation
	@PostMapping("/getTotalData")
	public Result<?> getTotalData(@RequestBody JSONObject jsonObject, HttpServletRequest request) {
		// Parses the body the same way as getDataForDesign, but this endpoint needs no login and
		// no permission. It must still pass signature validation.
		String tableName = jsonObject.getString("tableName");
		String compName = jsonObject.getString("compName");
		JSONObject condition = (JSONObject) JSONObject.toJSON(jsonObject.get("condition"));
		JSONObject config = (JSONObject) JSONObject.toJSON(jsonObject.get("config"));

		// 当前登录用户信息
		String token = onlDragTokenClient.getToken();

		Map userInfo = onlDragTokenClient.getUserInfo(token);

		// getTotalData 和 getTableTotalData 共用的登录用户信息
		OnlDragLoginUserVo onlDragLoginUserVo = new OnlDragLoginUserVo(userInfo);
		Map list;
		try {
			if ("JPivotTable".equals(compName)) {
				// 透视表的解析是一个复用性数据查询分页
				list = onlDragDatasetHeadService.getTableTotalData(tableName, compName, condition, config, onlDragLoginUserVo, false);
			} else {
				list = onlDragDatasetHeadService.getTotalData(tableName, compName, condition, config, onlDragLoginUserVo, false);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return Result.error("数据查询失败:" + e.getMessage());
		}
		return Result.OK(list);
	}

	/**
	 * 根据 compId 和 condition，获取这个组件的数据和配置。
	 *
	 * @param jsonObject
	 * @param request
	 * @return
	 */
	@JimuNoLoginRequired
	@SignatureValidation
	@PostMapping("/getTotalDataByCompId")
	public Result<?> getTotalDataByCompId(@RequestBody JSONObject jsonObject, HttpServletRequest request) {
		// 当前登录用户信息
		String token = onlDragTokenClient.getToken();

		// The login user VO is built the same way as in the two endpoints above.
		Map userInfo = onlDragTokenClient.getUserInfo(token);

		OnlDragLoginUserVo onlDragLoginUserVo = new OnlDragLoginUserVo(userInfo);

		Map list;
		try {
			// 校验组件ID是否存在
			String compId = jsonObject.getString("compId");
			// A missing or empty compId is rejected before the service is called. Otherwise the
			// whole body is passed on.
			if (ValueUtil.isEmpty((Object) compId)) {
				return Result.error("组件数据异常compId:" + compId);
			}

			list = onlDragDatasetHeadService.getTotalDataByCompId(jsonObject, onlDragLoginUserVo);

			return Result.OK(list);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return Result.error("数据查询失败:" + e.getMessage());
		}
	}



	/**
	 * @param jsonObject  前端传过来的body
	 * @param request
	 * @return  Result
	 * tableName '表名',
	 * config '查询哪些字段，数据库类型',
	 * condition '通过condition来组装where'
	 */
	@RequiresPermissions("onl:drag:getRawTableData")
	@PostMapping("/getRawTableData")
	public Result<?> getRawTableData(@RequestBody JSONObject jsonObject, HttpServletRequest request) {
		// config is read with getJSONObject, while condition is converted to a JSONArray. The
		// service builds the where clause from condition.
		String tableName = jsonObject.getString("tableName");
		JSONObject config = jsonObject.getJSONObject("config");
		JSONArray condition = (JSONArray) JSONArray.toJSON(jsonObject.get("condition"));
		Map list = onlDragDatasetHeadService.getRawTableData(tableName, config, condition);
		return Result.OK(list);
	}

	/**
	 * 根据描述用AI+SSE生成图表
	 * */
	@SignatureValidation
	@GetMapping(value = "/generateChartSse")
	public SseEmitter generateChartSse(@RequestParam(name = "content", required = true) String content,
											@RequestParam(name = "dbId", required = false) String dbId,
											@RequestParam(name = "fileId", required = false) String fileId,
											@RequestParam(name = "type", required = false) String type,
											HttpServletRequest request) {
		// The returned emitter streams the AI-generated chart. dbId, fileId and type are optional
		// and are passed through unchanged.
		return onlDragAiService.generateChartSse(content, dbId, fileId, type, request);
	}

	/**
	 * 根据描述用AI+SSE更新图表
	 * */
	@SignatureValidation
	@GetMapping(value = "/updateChartOptSse")
	public SseEmitter updateChartOptSse(@RequestParam(name = "content", required = true) String content,
									 @RequestParam(name = "component", required = false) String component,
									 HttpServletRequest request) {
		// component is optional. Both it and content go straight to the AI service, which fills
		// the stream.
		return onlDragAiService.updateChartOptSse(content, component, request);
	}

	/**
	 * 根据描述用AI+SSE生成SQL语句
	 * */
	@SignatureValidation
	@GetMapping(value = "/generateSqlSse")
	public SseEmitter generateSqlSse(@RequestParam(name = "content", required = true) String content,
									 @RequestParam(name = "dbId", required = true) String dbId,
									 HttpServletRequest request) {
		// dbId is required here, unlike in generateChartSse, and names the database that the SQL
		// is generated for.
		return onlDragAiService.generateSqlSse(content, dbId, request);
	}

	/**
	 * 批量查询数据集使用次数
	 * @param ids 数据集ID列表
	 * @return 数据集使用次数映射 Map<datasetId, usageCount>
	 */
	@PostMapping(value = "/queryUsageCount")
	public Result<?> queryUsageCount(@RequestBody List<String> ids) {
		// A null or empty id list returns an empty map without calling the service.
		if (ids == null || ids.isEmpty()) {
			return Result.OK(Collections.emptyMap());
		}
		Map countMap = onlDragDatasetHeadService.queryUsageCount(ids);
		return Result.OK(countMap);
	}
}
