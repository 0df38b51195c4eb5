/*
 * Serves the /desform REST endpoints for form designs (DesignForm rows) and for the data records
 * filled in against them (DesignFormData). Each handler turns request parameters, headers and
 * bodies into entities or query wrappers, hands the work to injected services, and wraps the
 * answer in a Result. Low-code app id, tenant id and user name are read from the request through
 * TokenUtils and JwtUtil rather than trusted from the body. Design writes follow a fixed order:
 * update the row, refresh dependent data keyed by the form code, then delete that code's Redis
 * cache. getColumns reuses queryByCode, so both share the same lookup and not-found reply.
 */
package org.jeecg.modules.online.desform.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoDict;
import org.jeecg.common.aspect.annotation.AutoLowApp;
import org.jeecg.common.constant.enums.LowAppAopEnum;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.query.MatchTypeEnum;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.system.vo.UserAccountInfo;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.config.mybatis.MybatisPlusSaasConfig;
import org.jeecg.modules.online.desform.constant.DesformConstant;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.mongo.model.ListViewModel;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListViewService;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormRefTableDefValService;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormSettingService;
import org.jeecg.modules.online.desform.service.IDesignFormAuthService;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.jeecg.modules.online.desform.util.DesformQueryUtils;
import org.jeecg.modules.online.desform.vo.DesignFormPage;
import org.jeecg.modules.online.desform.vo.DesignFormViewVo;
import org.jeecg.modules.online.desform.vo.GetNameVo;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.jeecg.modules.online.desform.vo.query.IdOrCodeParam;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;
import org.jeecg.modules.online.desform.translate.model.TranslateItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.data.domain.Sort;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: 表单设计
 */
@RestController("designFormController")
@RequestMapping("/desform")
public class DesignFormController{
	/**
	 * Used by add to log unexpected failures and by both index-rebuild endpoints to log the
	 * selected ids.
	 */
	private static final Logger log = LoggerFactory.getLogger(DesignFormController.class);
	 @Autowired
	 private IDesignFormService designFormService;
	 @Autowired
	 private IDesignFormDataService designFormDataService;
	 @Autowired
	 private IDesignFormAuthService designFormAuthService;
	 @Autowired
	 private IDesignFormSettingService designFormSettingService;
	 @Autowired
	 private IDesignFormRefTableDefValService refTableDefValService;
	 @Autowired
	 public RedisTemplate<String, Object> redisTemplate;
	 @Autowired
	 private IDesignFormListViewService designFormListViewService;
	 @Autowired
	 private ISysBaseAPI sysBaseAPI;
	
	/**
	 * 分页列表查询
	 *
	 * @param designForm
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoDict
	@GetMapping(value = "/list")
	public Result<?> queryPageList(DesignForm designForm,
								   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
								   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
								   HttpServletRequest req) {
		// 解析查询条件
		Map<String, String[]> parameterMap = req.getParameterMap();
		// QueryGenerator builds filters from the bound entity fields and the raw parameters; the
		// same wrapper serves the unpaged child query and the paged top-level query.
		QueryWrapper<DesignForm> queryWrapper = QueryGenerator.initQueryWrapper(designForm, parameterMap);
		String token = TokenUtils.getTokenByRequest(req);
		JwtUtil.getUsername(token);
		// 执行分页查询
		IPage<DesignFormPage> voPage = new Page<>(pageNo, pageSize);
		// 判断是否查子表
		String[] parentId = parameterMap.get("parentId");
		// parentId counts only when its first value is non-empty, so "?parentId=" is handled like
		// no parentId at all.
		boolean hasParentId = parentId != null && parentId.length > 0 && !StringUtils.isEmpty(parentId[0]);
		List<DesignForm> designFormList;
		if (hasParentId) {
			// With a parent filter every matching child is returned unpaged, and the total on
			// voPage is left unset.
			designFormList = designFormService.list(queryWrapper);
		} else {
			// Without a parent filter only top-level designs (parent_id NULL) are listed.
			queryWrapper.isNull("parent_id");
			Page<DesignForm> page = new Page<>(pageNo, pageSize);
			IPage<DesignForm> pageList = designFormService.page(page, queryWrapper);
			designFormList = pageList.getRecords();
			// The total is copied because voPage is a separate page object typed for
			// DesignFormPage.
			voPage.setTotal(pageList.getTotal());
		}
		List<DesignFormPage> list = new ArrayList<>();
		for (DesignForm record : designFormList) {
			DesignFormPage designFormPage = new DesignFormPage();
			BeanUtils.copyProperties(record, designFormPage);
			if (hasParentId) {
				// Rows listed under a parent are always marked as leaves, so this listing shows
				// two levels at most.
				designFormPage.setHasChildren(false);
			} else {
				// A fresh wrapper replaces the filtered one, so this count is by parent_id only;
				// it runs once per row, e.g. a page of 10 top-level forms issues 10 extra count
				// queries.
				queryWrapper = new QueryWrapper<>();
				queryWrapper.eq("parent_id", record.getId());
				boolean hasChildren = designFormService.count(queryWrapper) > 0;
				designFormPage.setHasChildren(hasChildren);
			}
			list.add(designFormPage);
		}
		voPage.setRecords(list);
		return Result.ok(voPage);
	}

	/**
	 * 添加
	 *
	 * @param designFormPage
	 * @return
	 */
	@AutoLowApp(action = LowAppAopEnum.ADD, bizType = "desform")
	@PostMapping(value = "/add")
	public Result<DesignForm> add(@RequestBody DesignFormPage designFormPage, HttpServletRequest req) {
		Result<DesignForm> result = new Result<>();
		try {
			// 设置创建人
			DesignForm designForm = new DesignForm();
			// Copies the properties whose names match from the request object into a new entity
			// before server-side values are added.
			BeanUtils.copyProperties(designFormPage, designForm);

            //低代码应用信息
			String lowAppId = TokenUtils.getLowAppIdByRequest(req);
			// The app id and tenant id from the request replace body values only when they are
			// non-empty.
			if (oConvertUtils.isNotEmpty(lowAppId)) {
				designForm.setLowAppId(lowAppId);
			}
			String tenantId = TokenUtils.getTenantIdByRequest(req);
			if (oConvertUtils.isNotEmpty(tenantId)) {
				// A non-numeric tenant id makes parseInt throw NumberFormatException, which the
				// generic catch turns into "操作失败".
				designForm.setTenantId(Integer.parseInt(tenantId));
			}
			String token = TokenUtils.getTokenByRequest(req);
			String userName = JwtUtil.getUsername(token);
			designForm.setCreateBy(userName);

			// saveMain assigns the new id, which is then copied back onto the request object.
			designFormService.saveMain(designForm);
			designFormPage.setId(designForm.getId());
			if (DesformConstant.IS_MOBILE_VIEW_Y.equals(designForm.getIzMobileView())) {
				String parentCode = designForm.getDesformCode();
				// For a form of type DESFORM_TYPE_SV the parent's code is used; for any other type
				// the form's own code is passed as both arguments.
				if (DesformConstant.DESFORM_TYPE_SV.equals(designForm.getDesformType())) {
					parentCode = designForm.getParentCode();
				}
				designFormService.updateDefMobileViewStatus(parentCode, designForm.getDesformCode());
			}
			result.success("添加成功！");
		} catch (DuplicateKeyException e) {
			result.error500("该code已存在");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			result.error500("操作失败");
		}
		return result;
	}
	
	/**
	 * 编辑
	 * @param designFormPage
	 * @return
	 */
	@PutMapping(value = "/edit")
	public Result<DesignForm> edit(@RequestBody DesignFormPage designFormPage) {
		Result<DesignForm> result = new Result<>();
		DesignForm designForm = new DesignForm();
		BeanUtils.copyProperties(designFormPage, designForm);
		// The stored row is loaded through the cache so the code used for the index, default-value
		// mapping and cache steps comes from the database, not from the request body.
		DesignForm designFormEntity = designFormService.getByIdCache(designForm.getId());
		if (designFormEntity == null) {
			result.error500("未找到对应实体");
		} else {
			String desformCode = designFormEntity.getDesformCode();
			// 判断设计是否被更新了
			if (designForm.getUpdateCount() == null) {
				designForm.setUpdateCount(0);
			}
			boolean success = designFormService.updateById(designForm);
			if (!success) {
				result.error500("保存失败，可能是版本已过时，请刷新重试!");
				return result;
			}
			// 重建mongodb索引
			designFormService.createMongoDBIndex(desformCode);
			// 重新更新外链表单默认值映射记录
			refTableDefValService.updateByDesignForm(desformCode, designFormPage.getRefTableDefaultValDbSync());
			if (DesformConstant.IS_MOBILE_VIEW_Y.equals(designForm.getIzMobileView())) {
				String parentCode = designFormEntity.getDesformCode();
				// Unlike add, the type and parent code are read from the stored entity, while the
				// mobile-view flag still comes from the request.
				if (DesformConstant.DESFORM_TYPE_SV.equals(designFormEntity.getDesformType())) {
					parentCode = designFormEntity.getParentCode();
				}
				designFormService.updateDefMobileViewStatus(parentCode, desformCode);
			}
			// 设计调整，删缓存
			designFormService.deleteRedisCache(desformCode);
			// 返回新的设计记录
			DesignForm retForm = new DesignForm();
			retForm.setId(designForm.getId());
			retForm.setUpdateCount(designForm.getUpdateCount());
			result.setResult(retForm);
			result.success("修改成功!");
		}
		return result;
	}
	
	/**
	 * 通过id删除
	 * @param id
	 * @return
	 */
	@RequiresPermissions("desform:list:delete")
	@AutoLowApp(action = LowAppAopEnum.DELETE, bizType = "desform")
	@DeleteMapping(value = "/delete")
	public Result<DesignForm> delete(@RequestParam(name = "id", required = true) String id) {
		Result<DesignForm> result = new Result<>();
		// The row is read first to obtain its code for cache deletion; an unknown id returns an
		// error and nothing is deleted.
		DesignForm designForm = designFormService.getByIdCache(id);
		if (designForm == null) {
			result.error500("未找到对应实体");
		} else {
			designFormService.delMain(id);
			result.success("删除成功!");
			// 设计删除，删缓存
			designFormService.deleteRedisCache(designForm.getDesformCode());			
		}
		return result;
	}
	
	/**
	 * 批量删除
	 * @param ids
	 * @return
	 */
	@RequiresPermissions("desform:list:deleteBatch")
	@AutoLowApp(action = LowAppAopEnum.DELETE, bizType = "desform")
	@DeleteMapping(value = "/deleteBatch")
	public Result<DesignForm> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
		Result<DesignForm> result = new Result<>();
		// A null or blank ids string is rejected; otherwise it is split on commas, e.g. "a,,b"
		// gives ["a", "", "b"] and the empty element is passed on too.
		if(ids==null || "".equals(ids.trim())) {
			result.error500("参数不识别！");
		}else {
			this.designFormService.delBatchMain(Arrays.asList(ids.split(",")));
			result.success("删除成功!");
		}
		return result;
	}

	/**
	 * 根据表单编码获取管理列表字段
	 *
	 * @param desformCode
	 * @param listViewId
	 * @return
	 */
	@GetMapping(value = "/getColumns")
	public Result getColumns(@RequestParam(name = "desformCode") String desformCode,
							 @RequestParam(name = "listViewId", required = false) String listViewId,
							 @RequestParam(name = "superQuery", required = false, defaultValue = "{}") String superQueryString,
							 HttpServletRequest request) throws UnsupportedEncodingException {
		// 根据表单编码获取表单设计配置
		Result<DesignForm> result = this.queryByCode(desformCode);
		if (result.isSuccess()) {
			DesignForm designForm = result.getResult();
			// 解析查询条件
			String appId = TokenUtils.getLowAppIdByRequest(request);
			// The servlet parameter map is unmodifiable, so it is copied before the app id is
			// added for the super-query parser.
			Map<String, String[]> parameterMap = new HashMap<>(request.getParameterMap());
			parameterMap.put("appId", new String[]{appId});
			// The superQuery JSON, which defaults to "{}", is parsed together with the parameter
			// map; the list view id and the map are then attached for the list-view service.
			DesformSuperQuery superQuery = DesformQueryUtils.parseSuperQueryWithIds(superQueryString, parameterMap);
			superQuery.setListViewId(listViewId);
			superQuery.setParameterMap(parameterMap);

			// 获取当前用户名
			String username = JwtUtil.getUserNameByToken(request);
			// 获取权限配置
			JSONObject buttonsAuth = designFormAuthService.queryButtonsAuth(desformCode, username);
			// 生成视图列表字段
			ListViewModel listView = designFormListViewService.queryListViewInfo(designForm, listViewId, superQuery, username);

			JSONObject res = new JSONObject();
			res.put("designForm", designForm);
			res.put("buttonsAuth", buttonsAuth);
			res.put("listView", listView);

			// 获取当前请求请求头带的lowAppId
			String lowAppId = TokenUtils.getLowAppIdByRequest(request);
			// 如果lowAppId不为空去查询配置的操作列中启用的方法
			if (oConvertUtils.isNotEmpty(lowAppId)) {
				// In a low-code app context the user name is resolved to a user id (first match)
				// so the enabled operation functions for this form, view and app can be queried.
				List<UserAccountInfo> userList=sysBaseAPI.queryUserByNames(new String[]{username});
				String userId=userList.get(0).getId();
				List<String> allowFunc=designFormSettingService.queryAllowFuncByCode(desformCode,listViewId,userId,lowAppId);
				res.put("allowFunc",allowFunc);
			}
			return Result.ok(res);
		}
		return result;
	}

	/**
	 * 将子表单转换到主表单
	 *
	 * @param body 包含子表单、父表单信息及表单设计
	 * @return
	 */
	@PostMapping(value = "/subToWorksheet")
	public Result<?> subToWorksheet(@RequestBody JSONObject body, HttpServletRequest req) {
		// All conversion inputs come from the JSON body; the design carried in it gets the token's
		// user as creator.
		String subModel = body.getString("subModel");
		String parentCode = body.getString("parentCode");
		String parentModel = body.getString("parentModel");
		String originSubCode = body.getString("originSubCode");
		DesignForm designForm = body.getObject("designForm", DesignForm.class);

		// 设置创建人
		String token = TokenUtils.getTokenByRequest(req);
		String userName = JwtUtil.getUsername(token);
		designForm.setCreateBy(userName);

		// The parent design must exist before conversion; otherwise an error is returned and the
		// service is not called.
		DesignForm parentForm = designFormService.getByCode(parentCode);
		if (parentForm == null) {
			return Result.error("父级表单不存在");
		}
		boolean success = designFormService.subToWorksheet(designForm, subModel, parentForm, parentModel, originSubCode);
		if (success) {
			return Result.OK("转换成功");
		} else {
			return Result.error("转换失败");
		}
	}

	/**
	 * 根据表单定义的 transl 属性自动从对应配置的 数据库字典代码-文本 字典表中，批量翻译字段的中文值
	 * @param translateDataList
	 * @return
	 */
	@Deprecated
	@PutMapping(value = "/translateColumns")
	public Result translateColumns(@RequestBody List<TranslateItem> translateDataList) {
		// A null or empty list returns an error instead of calling the translation service.
		if (translateDataList != null && translateDataList.size() > 0) {
			Map<String, List<DictModel>> translateObject = designFormDataService.translateColumns(translateDataList);
			return Result.ok(translateObject);
		}
		return Result.error("translateDataList不能为空");
	}

	/**
	 * 根据表单编码查找表单设计
	 * @param desformCode
	 * @return
	 */
	@GetMapping(value = "/queryByCode")
	public Result<DesignForm> queryByCode(@RequestParam(name = "desformCode", required = true) String desformCode) {
		Result<DesignForm> result = new Result<>();
		// The design is enriched by loadDictOptionsDesignForm, and the returned object replaces
		// the loaded one.
		DesignForm designForm = designFormService.getByCode(desformCode);
		if (designForm == null) {
			result.error500("未找到对应实体");
		} else {
			designForm = designFormService.loadDictOptionsDesignForm(designForm);
			result.setResult(designForm);
			result.setSuccess(true);
		}
		return result;
	}

	/**
	 * 根据表单id查找表单设计
	 * @param id
	 * @return
	 */
	@GetMapping(value = "/queryById")
	public Result<DesignForm> queryById(@RequestParam(name = "id", required = true) String id) {
		Result<DesignForm> result = new Result<>();
		// Looks up the design through the cached id lookup, then enriches it the same way
		// queryByCode does.
		DesignForm designForm = designFormService.getByIdCache(id);
		if (designForm == null) {
			result.error500("未找到对应实体");
		} else {
			designForm = designFormService.loadDictOptionsDesignForm(designForm);
			result.setResult(designForm);
			result.setSuccess(true);
		}
		return result;
	}

	/**
	 * 根据表单id或code查找表单设计
	 * @return
	 */
	@GetMapping(value = "/queryByIdOrCode")
	public Result<DesignForm> queryByIdOrCode(
			@RequestParam(name = "id", required = false) String id,
			@RequestParam(name = "desformCode", required = false) String desformCode) {
		Result<DesignForm> result = new Result<>();
		// Both values go to the service in one parameter object; which one is used is decided
		// there.
		IdOrCodeParam param = new IdOrCodeParam(id, desformCode);
		DesignForm designForm = designFormService.getByIdOrCode(param);
		if (designForm == null) {
			result.error500("未找到对应实体");
		} else {
			designForm = designFormService.loadDictOptionsDesignForm(designForm);
			result.setResult(designForm);
			result.setSuccess(true);
		}
		return result;
	}

	/**
	 * 根据选中的表单重建索引
	 * @param formData
	 * @return
	 */
	@PutMapping(value = "/redoAllIndex")
	public Result redoAllIndex(@RequestBody JSONObject formData) {
		// selections is converted to a string and pageSize may be null when absent; the only
		// difference from redoAllIndexForce is the call to redoAllIndex with false as its third
		// argument.
		String rowIds = oConvertUtils.getString(formData.get("selections"));
		Integer pageSize = formData.getInteger("pageSize");
		log.info("selections: " + rowIds);
		return designFormService.redoAllIndex(rowIds, pageSize, false);
	}

	/**
	 * 根据选中的表单强制重建索引
	 * @param formData
	 * @return
	 */
	@PutMapping(value = "/redoAllIndexForce")
	public Result redoAllIndexForce(@RequestBody JSONObject formData) {
		String rowIds = oConvertUtils.getString(formData.get("selections"));
		Integer pageSize = formData.getInteger("pageSize");
		log.info("selections: " + rowIds);
		return designFormService.redoAllIndexForce(rowIds, pageSize);
	}

	/**
	 * 根据表单编码获取表单设计结构
	 *
	 * @param desformCode
	 * @param dataId
	 * @return
	 */
	@GetMapping(value = "/api/struct/{desformCode}")
	public Result<?> apiStructGetData(@PathVariable("desformCode") String desformCode,
									  @RequestParam(name = "dataId", required = false) String dataId) {
		DesignForm designForm = designFormService.getByCode(desformCode);
		if (designForm == null) {
			return Result.error("表单设计不存在");
		} else {
			JSONObject result = new JSONObject();
			// The design JSON is parsed into formJson; data is added only when dataId is given and
			// the record is found.
			JSONObject formJson = JSON.parseObject(designForm.getDesformDesignJson());
			result.put("formJson", formJson);
			if (oConvertUtils.isNotEmpty(dataId)) {
				DesignFormData designFormData = designFormDataService.getById(desformCode, dataId);
				if (designFormData != null) {
					result.put("formData", JSON.parseObject(designFormData.getDesformDataJson()));
					// The raw data JSON is cleared after it has been parsed into formData, so the
					// record is not sent with the same content twice.
					designFormData.setDesformDataJson(null);
					result.put("designFormData", designFormData);
					JSONObject translData = designFormDataService.translateOneData(designForm, designFormData);
					result.put("translData", translData);
				}
			}
			// The design JSON is cleared for the same reason, since formJson already carries it.
			designForm.setDesformDesignJson(null);
			result.put("designForm", designForm);
			return Result.ok(result);
		}
	}

	/**
	 * 根据表单编码获取 有效的 字段信息
	 */
	@GetMapping(value = "/api/fields/{desformCode}")
	public Result<?> getFieldsByCodeApi(@PathVariable("desformCode") String desformCode,
										@RequestParam(value = "subTable", required = false, defaultValue = "false") Boolean subTable,
										@RequestParam(value = "advancedSetting", required = false, defaultValue = "false") Boolean advancedSetting,
										HttpServletRequest req) {
		// Only the exact header value "true" switches to exclusion mode; any other value or a
		// missing header returns all effective fields.
		String requestBy=req.getHeader("X-Miniflowexclusionfieldmode");
		if("true".equals(requestBy)){
			String excludeString = "location";
			// The comma-separated exclusion string is split and trimmed, here giving the
			// single-entry list ["location"].
			List<String> excludeList = Arrays.stream(excludeString.split(","))
					.map(String::trim)
					.collect(Collectors.toList());
			return Result.OK(designFormService.getEfficientFieldsByCodeWithExclude(desformCode, subTable, advancedSetting,excludeList));
		}else {
			return Result.OK(designFormService.getEfficientFieldsByCode(desformCode, subTable, advancedSetting));
		}
	}

	/**
	 * 根据表单编码获取 配置信息
	 */
	@GetMapping(value = "/api/config/{desformCode}")
	public Result<?> getConfigByCodeApi(@PathVariable("desformCode") String desformCode,
										@RequestParam(value = "all", required = false, defaultValue = "false") Boolean all) {
		DesignForm designForm = designFormService.getByCode(desformCode);
		if (designForm == null) {
			return Result.error("表单设计不存在");
		} else {
			JSONObject result = new JSONObject();
			result.put("id", designForm.getId());
			result.put("desformCode", designForm.getDesformCode());
			result.put("desformName", designForm.getDesformName());
			result.put("desformIcon", designForm.getDesformIcon());
			result.put("lowAppId", designForm.getLowAppId());
			JSONObject formJson = JSON.parseObject(designForm.getDesformDesignJson());
			// The config object inside the design JSON is either returned whole or reduced to five
			// keys.
			JSONObject config = formJson.getJSONObject("config");
			if (all) {
				result.put("config", config);
			} else {
				// In reduced mode a key missing from config is put with a null value.
				JSONObject commonConfig = new JSONObject();
				commonConfig.put("titleField", config.get("titleField"));
				commonConfig.put("dialogOptions", config.get("dialogOptions"));
				commonConfig.put("enableComment", config.get("enableComment"));
				commonConfig.put("allowPrint", config.get("allowPrint"));
				commonConfig.put("allowJmReport", config.get("allowJmReport"));
				result.put("config", commonConfig);
			}
			return Result.ok(result);
		}
	}

	/**
	 * APIs 获取表单数据
	 *
	 * @param desformCode
	 * @param dataId
	 * @return
	 */
	@GetMapping(value = "/api/{desformCode}/{dataId}")
	public Result apiGetData(@PathVariable("desformCode") String desformCode,
							 @PathVariable("dataId") String dataId) {
		// A missing record still returns a success result, with null as its payload.
		DesignFormData result = designFormDataService.getById(desformCode, dataId);
		if (result != null) {
			return Result.ok(JSON.parseObject(result.getDesformDataJson()));
		} else {
			return Result.ok(null);
		}
	}

	/**
	 * APIs 以字典格式获取表单列表
	 *
	 * @param keywords 关键字
	 * @return
	 */
	@GetMapping(value = "/api/list/options")
	public Result<List<DictModel>> apiListOptions(
			@RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
			@RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
			@RequestParam(name = "keywords", required = false, defaultValue = "") String keywords,
			@RequestParam(name = "desformCode", required = false, defaultValue = "") String desformCode,
			@RequestParam(name = "column", required = false, defaultValue = "create_time") String column,
			@RequestParam(name = "order", required = false, defaultValue = "desc") String order,
			HttpServletRequest request) {

		QueryWrapper<DesignForm> queryWrapper = new QueryWrapper<>();
		// hasKeywords also becomes true when codes are given, and a true value switches the query
		// from paged to unpaged.
		boolean hasKeywords = oConvertUtils.isNotEmpty(keywords);
		// 如果有关键字，则模糊匹配编码、名称
		if (hasKeywords) {
			queryWrapper.and(wrapper -> {
				wrapper.like("desform_code", keywords).or().like("desform_name", keywords);
			});
		}
		// 如果有指定编码，则精确匹配编码
		if (oConvertUtils.isNotEmpty(desformCode)) {
			// Splitting "a,b" gives an IN over a and b; the length check matters for input such as
			// "," which splits into an empty array and adds no filter.
			String[] codes = desformCode.split(",");
			if (codes.length > 0) {
				hasKeywords = true;
				queryWrapper.in("desform_code", Arrays.asList(codes));
			}
		}
		// 字段映射
		column = oConvertUtils.camelToUnderline(column);
		// 排序字段会拼入SQL，只保留合法的列名
		List<String> orderColumns = Arrays.stream(column.split(","))
				.map(String::trim)
				.filter(c -> c.matches("[A-Za-z0-9_]+"))
				.collect(Collectors.toList());
		// order is upper-cased and must be asc or desc in any case; any other value makes valueOf
		// throw IllegalArgumentException.
		Sort.Direction orderBy = Sort.Direction.valueOf(order.toUpperCase());
		// 获取低代码应用信息
		String lowAppId = TokenUtils.getLowAppIdByRequest(request);
		if (oConvertUtils.isNotEmpty(lowAppId)) {
			queryWrapper.eq("low_app_id", lowAppId);
		}
		String tenantId = TokenUtils.getTenantIdByRequest(request);
		// The tenant filter applies only when global tenant control is switched on and the request
		// carries a tenant id.
		if (MybatisPlusSaasConfig.OPEN_SYSTEM_TENANT_CONTROL && oConvertUtils.isNotEmpty(tenantId)) {
			queryWrapper.eq("tenant_id", Integer.parseInt(tenantId));
		}
		// One direction applies to every kept column.
		queryWrapper.orderBy(true, orderBy.isAscending(), orderColumns);
		List<DesignForm> records;
		if (hasKeywords) {
			// Keyword or code searches return every match, ignoring pageNo and pageSize.
			records = designFormService.list(queryWrapper);
		} else {
			// 执行分页查询
			Page<DesignForm> page = new Page<>(pageNo, pageSize);
			IPage<DesignForm> result = designFormService.page(page, queryWrapper);
			records = result.getRecords();
		}
		List<DictModel> dictModels = new ArrayList<>(records.size());
		// 将表单编码、名称以 字典格式返回
		for (DesignForm designForm : records) {
			DictModel dictModel = new DictModel();
			// Each design becomes a dictionary entry with its code as value and its name as text.
			dictModel.setValue(designForm.getDesformCode());
			dictModel.setText(designForm.getDesformName());
			dictModels.add(dictModel);
		}
		return Result.OK(dictModels);
	}

	/**
	 * APIs 获取表单数据列表
	 *
	 * @param desformCode
	 * @return
	 */
	@GetMapping(value = "/api/{desformCode}/list")
	public Result apiGetDataList(@PathVariable("desformCode") String desformCode,
								 @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
								 @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
								 @RequestParam(name = "matchType", required = false, defaultValue = "and") String matchType,
								 @RequestParam(name = "queryRules", required = false, defaultValue = "[]") String queryRules) {
		// getByValue returns null for anything it does not match, which is rejected before any
		// query runs.
		MatchTypeEnum matchTypeMenu = MatchTypeEnum.getByValue(matchType);
		if (matchTypeMenu == null) {
			return Result.error("matchType只能为'and'或'or'");
		}

		// queryRules is a JSON array string, defaulting to "[]", parsed into super-query items
		// combined by the chosen match type.
		JSONArray queryRulesJson = JSON.parseArray(queryRules);
		List<SuperQueryItem> superQueryList = DesformQueryUtils.parseSuperQueryItems(queryRulesJson);

		DesformSuperQuery superQuery = new DesformSuperQuery();
		superQuery.setMatchType(matchTypeMenu);
		superQuery.addAll(superQueryList);

		Page<DesignFormData> page = new Page<DesignFormData>(pageNo, pageSize);
		// pageList returns a Result wrapping the page; its records are flattened into plain JSON
		// objects.
		Result<IPage<DesignFormData>> result = designFormDataService.pageList(desformCode, page, superQuery);
		List<DesignFormData> records = result.getResult().getRecords();
		JSONArray formDataArray = new JSONArray(records.size());
		for (DesignFormData record : records) {
			// The stored data JSON gets id, desformId and desformCode added, overwriting any keys
			// of the same name in the stored data.
			JSONObject data = JSON.parseObject(record.getDesformDataJson());
			data.put("id", record.getId());
			data.put("desformId", record.getDesformId());
			data.put("desformCode", record.getDesformCode());
			formDataArray.add(data);
		}
		Result<JSONArray> res = new Result<>();
		// The service result's code and message are carried over onto the new result holding the
		// JSON array.
		res.setCode(result.getCode());
		res.setMessage(result.getMessage());
		res.setResult(formDataArray);
		return res;
	}

	/**
	 * APIs 新增表单数据
	 *
	 * @param desformCode
	 * @param formData
	 * @return
	 */
	@PostMapping(value = "/api/{desformCode}")
	public Result apiAddData(@PathVariable("desformCode") String desformCode, @RequestBody JSONObject formData) {
		// A null body is rejected; otherwise the body is stored as a serialized JSON string under
		// the code from the path.
		if (formData == null) {
			return Result.error("formData 不能为空");
		}
		DesignFormData entity = new DesignFormData();
		entity.setDesformCode(desformCode);
		entity.setDesformDataJson(formData.toJSONString());
		return designFormDataService.addOne(entity);
	}

	/**
	 * APIs 编辑表单数据
	 *
	 * @param desformCode
	 * @param dataId
	 * @param formData
	 * @return
	 */
	@PutMapping(value = "/api/{desformCode}/{dataId}")
	public Result apiEditData(@PathVariable("desformCode") String desformCode,
							  @PathVariable("dataId") String dataId,
							  @RequestBody JSONObject formData) {
		if (formData == null) {
			return Result.error("formData 不能为空");
		}
		DesignFormData entity = new DesignFormData();
		// The record id comes from the path, and the whole body replaces the stored data JSON.
		entity.setId(dataId);
		entity.setDesformCode(desformCode);
		entity.setDesformDataJson(formData.toJSONString());
		return designFormDataService.editOne(entity);
	}

	/**
	 * APIs 删除表单数据
	 *
	 * @param desformCode
	 * @param dataId
	 * @param request http请求
	 * @return
	 */
	@DeleteMapping(value = "/api/{desformCode}/{dataId}")
	public Result apiDeleteData(@PathVariable("desformCode") String desformCode,
								@PathVariable("dataId") String dataId, HttpServletRequest request) {

		DesignFormData entity = new DesignFormData();
		entity.setId(dataId);
		entity.setDesformCode(desformCode);
		// The record is identified by both id and form code; the request parameter is not used
		// here.
		return designFormDataService.deleteOne(entity);
	}

	/**
	 * APIs 根据表单code增加表单widget
	 *
	 * @param desformCode
	 * @param widget
	 * @return
	 */
	@PutMapping(value = "/api/{desformCode}/addWidget")
	public Result<?> apiAddWidget(@PathVariable("desformCode") String desformCode, @RequestBody JSONObject widget) {
		// The service's boolean result is mapped to a success or error reply.
		if (designFormService.addWidgetByDesformCode(desformCode, widget)) {
			return Result.OK("添加成功");
		} else {
			return Result.error("添加失败");
		}
	}

	/**
	 * APIs 根据表单code更新表单widget
	 *
	 * @param desformCode
	 * @param setting
	 * @return
	 */
	@PutMapping(value = "/api/{desformCode}/updateWidget")
	public Result<?> apiUpdateWidget(@PathVariable("desformCode") String desformCode, @RequestBody JSONObject setting) {
		// The service's boolean result decides between the success and failure messages.
		if (designFormService.updateWidgetByKeyModel(desformCode, setting)) {
			return Result.OK("操作成功");
		} else {
			return Result.error("操作失败");
		}
	}

	/**
	 * APIs 获取表单名称
	 *
	 * @param desformCode
	 * @param request
	 * @return
	 */
	@GetMapping(value = "/api/{desformCode}/getName")
	public Result<GetNameVo> apiGetName(@PathVariable("desformCode") String desformCode, HttpServletRequest request) {
		Result<GetNameVo> result = new Result<GetNameVo>();
		GetNameVo vo = designFormService.getName(desformCode);
		// An unknown code still yields a name, e.g. "order_form" is returned as its own name.
		if (vo == null) {
			vo = new GetNameVo();
			// 未找到时以表单编码作为名称
			vo.setDesformName(desformCode);
		}
		result.setResult(vo);
		return result;
	}
	
	/**
	 * 根据表单code获取表单id
	 *
	 * @param desformCode
	 */
	@GetMapping(value = "/api/queryIdByCode")
	public Result<?> apiQueryIdByCode(@RequestParam("desformCode") String desformCode) {
		// Returns whatever the service finds for the code, without a not-found check.
		return Result.OK(designFormService.getIdByCode(desformCode));
	}
	
	/**
	 * 根据表单id获取表单code
	 *
	 * @param id
	 */
	@GetMapping(value = "/api/queryCodeById")
	public Result<?> apiQueryCodeById(@RequestParam("id") String id) {
		// Returns whatever the service finds for the id, without a not-found check.
		return Result.OK(designFormService.getCodeById(id));
	}

	/**
	 * 通过应用id获取所有表单以及视图
	 *
	 * @param appId
	 */
	@GetMapping(value = "/queryFormAndView")
	public Result<?> queryFormAndView(@RequestParam(name = "appId") String appId) {
		// Returns the service's map for the app unchanged.
		Map<String, List<DesignFormViewVo>> map = designFormService.queryFormByAppId(appId);
		return Result.OK(map);
	}

}
