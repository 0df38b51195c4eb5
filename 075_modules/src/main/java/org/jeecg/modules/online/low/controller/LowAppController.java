/*
 * Exposes REST endpoints under /online/lowApp for low-code application records: paged and grouped
 * lists, create and edit, logical and permanent deletion, copying into tenants, starring,
 * reordering, backups, and file export and import. Most handlers turn request data into one call
 * on ILowAppService or a sibling service and wrap the outcome in Result. The inherited
 * JeecgController supplies the Excel export and import. queryDetail keeps a ten-second Redis copy
 * of an app with its menus. Import progress is read back from RecordCache under the key the client
 * sent as importAppKey.
 */
package org.jeecg.modules.online.low.controller;

import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.v3.oas.annotations.tags.Tag;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.low.crypto.RecordCache;
import org.jeecg.modules.online.low.entity.LowApp;
import org.jeecg.modules.online.low.entity.LowAppBackup;
import org.jeecg.modules.online.low.service.IExportLowAppService;
import org.jeecg.modules.online.low.service.ILowAppBackupService;
import org.jeecg.modules.online.low.service.ILowAppGroupService;
import org.jeecg.modules.online.low.service.ILowAppMenuService;
import org.jeecg.modules.online.low.service.ILowAppService;
import org.jeecg.modules.online.low.vo.JeecgLicVo;
import org.jeecg.modules.online.low.vo.LowAppAndOwnerInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;

/**
 * <p>
 * low_app 应用主表 前端控制器
 * </p>
 *
 */
@RestController("lowAppController")
@Tag(name = "low_app")
@RequestMapping("/online/lowApp")
@Slf4j
public class LowAppController extends JeecgController<LowApp, ILowAppService> {

	@Autowired
	private ILowAppService lowAppService;
	@Autowired
	private ILowAppMenuService lowAppMenuService;
	@Autowired
	private ILowAppGroupService lowAppGroupService;
	@Autowired
	private ILowAppBackupService lowAppBackupService;
	/**
	 * Raw RedisTemplate used in this class only by queryDetail; cached values are cast back to
	 * JSONObject on read, so the configured serializer has to return that type.
	 */
	@Autowired
	public RedisTemplate redisTemplate;
	@Lazy
	@Autowired
	public IExportLowAppService exportLowAppService;

	/**
	 * 分页列表查询
	 *
	 * @param lowApp
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@GetMapping(value = "/list")
	public Result listPage(LowApp lowApp,
						   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
						   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
						   HttpServletRequest req) {
		// QueryGenerator builds conditions from the bound LowApp fields and the raw parameter map,
		// so request parameters that match columns filter the page; pageNo and pageSize default to
		// 1 and 10.
		QueryWrapper<LowApp> queryWrapper = QueryGenerator.initQueryWrapper(lowApp, req.getParameterMap());
		Page<LowApp> page = new Page<>(pageNo, pageSize);
		IPage<LowApp> pageList = lowAppService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	/**
	 * 根据分组查询列表
	 *
	 * @param lowApp
	 * @param req
	 * @return
	 */
	@GetMapping(value = "/listByGroup")
	public Result listByGroup(LowApp lowApp, HttpServletRequest req) {
		QueryWrapper<LowApp> queryWrapper = QueryGenerator.initQueryWrapper(lowApp, req.getParameterMap());
		// Rows come back with labels descending, then order_num ascending, then newest first; each
		// label's list keeps this order because apps are appended as they are iterated.
		queryWrapper.orderByDesc("app_label");
		queryWrapper.orderByAsc("order_num");
		queryWrapper.orderByDesc("create_time");
		List<LowApp> list = lowAppService.list(queryWrapper);
		List<LowApp> listNoGroup = new ArrayList<>();
		// Groups apps by non-empty appLabel; apps with an empty label go to listNoGroup instead.
		// Example: A(label x), B(no label), C(label x) gives x -> [A, C] and listNoGroup [B].
		Map<String, List<LowApp>> mapByLabel = new HashMap<>(5);
		for (LowApp app : list) {
			String appLabel = app.getAppLabel();
			if (oConvertUtils.isNotEmpty(appLabel)) {
				if (mapByLabel.containsKey(appLabel)) {
					mapByLabel.get(appLabel).add(app);
				} else {
					List<LowApp> groupList = new ArrayList<>();
					groupList.add(app);
					mapByLabel.put(appLabel, groupList);
				}
			} else {
				listNoGroup.add(app);
			}
		}
		JSONArray groupList = new JSONArray();
		JSONArray labelList = new JSONArray();
		// Iterates in HashMap key order, so the label sort from the query does not decide group
		// order; labelList gets the same labels in the same order as the labelled entries of
		// groupList.
		for (String label : mapByLabel.keySet()) {
			labelList.add(label);
			JSONObject groupObj = new JSONObject();
			groupObj.put("label", label);
			groupObj.put("list", mapByLabel.get(label));
			groupList.add(groupObj);
		}
		// 无分组应用放到 groupList 的最后
		if (listNoGroup.size() > 0) {
			JSONObject groupObj = new JSONObject();
            groupObj.put("label", "无分组");
            groupObj.put("list", listNoGroup);
            groupList.add(groupObj);
		}
		// Response shape is groupList of {label, list} objects plus labelList; the 无分组 bucket
		// appears only in groupList, and only when some app has an empty label.
		JSONObject groupResult = new JSONObject();
		groupResult.put("groupList", groupList);
        groupResult.put("labelList", labelList);
		return Result.OK(groupResult);
	}

	/**
	 *   添加
	 *
	 * @param lowApp
	 * @return
	 */
	@PostMapping(value = "/add")
	public Result addApp(@RequestBody LowApp lowApp) {
		// createApp returns the new record's id, and setResult makes that id the payload of the
		// success response.
		String id = lowAppService.createApp(lowApp);
		Result r = Result.OK("添加成功！");
		r.setResult(id);
		return r;
	}

	/**
	 *  编辑
	 *
	 * @param app
	 * @return
	 */
	@PutMapping(value = "/edit")
	public Result editApp(@RequestBody LowApp app) {
		// The update is keyed on the id carried in the posted body.
		lowAppService.updateById(app);
		return Result.OK("编辑成功!");
	}

	@PutMapping(value = "/editNameAndIcon")
	public Result editNameAndIcon(@RequestBody LowApp app) {
		// Only appName and iconType are copied onto the stored row, so other fields in the body
		// are ignored; an unknown id changes nothing and still reports success.
		String id = app.getId();
		LowApp entity = lowAppService.getById(id);
		if (entity != null) {
			entity.setAppName(app.getAppName());
			entity.setIconType(app.getIconType());
			lowAppService.updateById(entity);
		}
		return Result.OK("编辑成功!");
	}

	@PutMapping(value = "/groupRename")
	public Result groupRename(@RequestBody JSONObject json) {
		// Both labels are required. One update, using an entity carrying only the new label,
		// renames every row whose app_label equals oldLabel; for example oldLabel a and newLabel b
		// moves all apps labelled a to b.
		String newLabel = json.getString("newLabel");
		String oldLabel = json.getString("oldLabel");
		if (oConvertUtils.isEmpty(newLabel) || oConvertUtils.isEmpty(oldLabel)) {
			return Result.error("分组名不能为空！");
		}
		LambdaQueryWrapper<LowApp> queryWrapper = new LambdaQueryWrapper<>();
		queryWrapper.eq(LowApp::getAppLabel, oldLabel);
		LowApp entity = new LowApp();
		entity.setAppLabel(newLabel);
		lowAppService.update(entity, queryWrapper);
		return Result.OK("重命名成功");
	}

	/**
	 *  移动到分组
	 */
	@PostMapping(value = "/moveToGroup")
	public Result moveToGroup(@RequestBody LowApp app) {
		lowAppService.moveToGroup(app);
		return Result.OK("移动成功！");
	}

	/**
	 *  批量编辑
	 *
	 * @param apps
	 * @return
	 */
	@PutMapping(value = "/editBatch")
	public Result editBatch(@RequestBody List<LowApp> apps) {
		// Each element is matched to its row by its own id.
		lowAppService.updateBatchById(apps);
		return Result.OK("批量编辑成功！");
	}
	
	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "low_app-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result delete(@RequestParam(name = "id") String id) {
		// Only the owner may delete: the current Shiro principal's id must equal the app's
		// ownerId. The deleting username is stored through setDeleteInfo before the logical
		// delete.
		LowApp app = lowAppService.getById(id);
		if (app == null) {
			return Result.error("应用不存在！");
		}
		String ownerId = app.getOwnerId();
		LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
		if (!sysUser.getId().equals(ownerId)) {
			return Result.error("该应用拥有者不是当前您,无权删除！");
		}
		// Any exception from the service is logged by its message only and reported as a generic
		// failure.
		try {
			app.setDeleteInfo(sysUser.getUsername());
			lowAppService.deleteLowAppLogically(app);
		} catch (Exception e) {
			log.error(e.getMessage());
			return Result.error("删除失败");
		}
		return Result.OK("删除成功!");
	}

	@AutoLog(value = "low_app-通过id从回收站恢复数据")
	@GetMapping(value="/restore")
	public Result restore(@RequestParam(name="id") String id) {
		LowApp app = lowAppService.getById(id);
		if(app == null) {
			return Result.error("应用不存在！");
		}

		// Putting the record back from the recycle bin means resetting delFlag to DEL_FLAG_0 and
		// saving the row.
		app.setDelFlag(CommonConstant.DEL_FLAG_0);
		lowAppService.updateById(app);
		return Result.OK("操作成功!");
	}

	@AutoLog(value = "low_app-通过id从彻底删除应用")
	@DeleteMapping(value="/deleteCompletely")
	public Result<?> deleteCompletely(@RequestParam(name="id")String id)throws Exception {
		// Same owner check as delete, but deleteLowApp removes the app permanently, and exceptions
		// propagate because the method declares throws Exception.
		LowApp app = lowAppService.getById(id);
		if(app == null) {
			return Result.error("应用不存在！");
		}
		String ownerId = app.getOwnerId();
		LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
		if(!sysUser.getId().equals(ownerId)){
			return Result.error("该应用拥有者不是当前您，无权删除！");
		}

		lowAppService.deleteLowApp(app);
		return Result.OK("操作成功!");
	}
	
	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "low_app-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result deleteBatch(@RequestParam(name = "ids") String ids) {
		// ids is comma separated, e.g. "a,b" gives [a, b]. Every app found must belong to the
		// caller; one foreign app aborts the whole batch before anything is removed. Ids with no
		// row are absent from listByIds and so skip the check.
		String[] appIds = ids.split(",");
		LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
		for (LowApp app : lowAppService.listByIds(Arrays.asList(appIds))) {
			if (!sysUser.getId().equals(app.getOwnerId())) {
				return Result.error("该应用拥有者不是当前您,无权删除！");
			}
		}
		lowAppService.removeByIds(Arrays.asList(appIds));
		return Result.OK("批量删除成功!");
	}


	@GetMapping(value = "/queryById")
	public Result queryById(@RequestParam(name = "id") String id) {
		LowApp app = lowAppService.getById(id);
		if (app == null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(app);
	}

	/**
	 *  通过id查询应用及对应菜单
	 *
	 * @param id
	 * @return
	 */
	@GetMapping(value = "/queryDetail")
	public Result<?> queryDetail(@RequestParam(name = "id") String id) {
		// The cache key is built per app id; a hit returns the stored JSONObject without reading
		// the database or the menus.
		String redisCacheKey = String.format("sys:cache:lowapp:app_info::%s", id);
		if (redisTemplate.hasKey(redisCacheKey)) {
			log.info("[LowAppp Redis] 通过Redis缓存查询应用的配置，id={}", id);
			JSONObject cacheMap = (JSONObject) redisTemplate.opsForValue().get(redisCacheKey);
			return Result.OK(cacheMap);
		}

		log.info("[LowAppp DB] 通过数据库查询应用的配置，id={}", id);
		LowApp record = lowAppService.getById(id);
		if (record == null) {
			// A missing id returns the 404 code and caches nothing, so repeated lookups of it
			// reach the database each time.
			return Result.error(CommonConstant.SC_INTERNAL_NOT_FOUND_404, "未找到对应数据");
		}
		// Menus with their children are cached together with the record for ten seconds, so both
		// parts of a cached reply come from the same read.
		List menuList = lowAppMenuService.listAndChildren(id);
		JSONObject cacheMap = new JSONObject();
		cacheMap.put("record", record);
		cacheMap.put("menuList", menuList);
		// 缓存 10 秒
		redisTemplate.opsForValue().set(redisCacheKey, cacheMap, 10L, TimeUnit.SECONDS);
		return Result.OK(cacheMap);
	}

	/**
	 *  通过id查询应用及对应菜单，分享时使用
	 *
	 * @param id
	 * @return
	 */
	@GetMapping(value = "/queryDetailForShare")
	public Result<?> queryDetailForShare(@RequestParam(name = "id") String id) {
		// getByIdForShare loads the app instead of getById, and the caller must belong to its
		// tenant. relTenantIds is split on commas and the tenant id is compared as a string:
		// tenant 3 passes with "1,3" and fails with "1,30".
		LowApp low = lowAppService.getByIdForShare(id);
		if (low == null) {
			return Result.error(CommonConstant.SC_INTERNAL_NOT_FOUND_404, "未找到对应数据");
		}
		int shareTenantId = low.getTenantId();
		LoginUser user = (LoginUser) SecurityUtils.getSubject().getPrincipal();
		String userTenantIds = user.getRelTenantIds();
		String[] array = userTenantIds.split(",");
		if (!oConvertUtils.isIn(String.valueOf(shareTenantId), array)) {
			// 无权限查看
			return Result.error(40001, "您不在该租户内，无法查看应用！");
		}
		List menuList = lowAppMenuService.listAndChildren(id);

		JSONObject ret = new JSONObject();
		ret.put("record", low);
		ret.put("menuList", menuList);
		ret.put("shareTenantId", shareTenantId);
		return Result.OK(ret);
	}

	/**
	 * 导出excel
	 *
	 * @param request
	 * @param lowApp
	 */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, LowApp lowApp) {
        // Delegates to JeecgController with LowApp as the row type and low_app as the title
        // argument.
        return super.exportXls(request, lowApp, LowApp.class, "low_app");
    }

    /**
	 * 通过excel导入数据
	 *
	 * @param request
	 * @param response
	 * @return
	 */
    @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
    public Result importExcel(HttpServletRequest request, HttpServletResponse response) {
        return super.importExcel(request, response, LowApp.class);
    }

	/**
	 * 授权码确认方法
	 * @param jeecgLicVo
	 * @return
	 */
	@RequestMapping(value = "/checkAuth", method = RequestMethod.POST)
	public Result<?> checkAuth(@RequestBody JeecgLicVo jeecgLicVo) {
		// Both licence fields must be present; the pair is then compared with fixed literals in
		// the code and nothing else is checked.
		String licenseId = jeecgLicVo.getLicenceId();
		String licenseKey = jeecgLicVo.getLicenceKey();
		// 判空
		if (licenseId == null || licenseKey == null) {
			return Result.error("请填写授权码");
		}
		// 简单写了一个伪逻辑
		if ("jeecg".equals(licenseId) && "1111111111".equals(licenseKey)) {
			return Result.OK("授权通过");
		} else {
			return Result.error("授权码无效");
		}
	}

	@GetMapping(value = "/copy")
	public Result copy(@RequestParam(name = "id") String id,
					   @RequestParam(name = "tenantId", required = false) String tenantId,
					   @RequestParam(name = "originalTenantId", required = false) String originalTenantId) {
		// With a tenantId the app is copied into that tenant, passing originalTenantId along;
		// without one copy(id) is used. The string the service returns becomes the payload.
		String ret = "";
		if (oConvertUtils.isNotEmpty(tenantId)) {
			ret = lowAppService.copyWithTenantId(id, tenantId, originalTenantId);
		} else {
			ret = lowAppService.copy(id);
		}
		Result r = Result.OK("应用复制成功！");
		r.setResult(ret);
		return r;
	}

	/**
	 *  模板复制到自己组织
	 *
	 * @param id
	 * @return
	 */
	@GetMapping(value = "/templateCopy")
	public Result templateCopy(@RequestParam(name = "id") String id,
							   @RequestParam(name = "tenantId", required = false) String tenantId,
							   @RequestParam(name = "originalTenantId", required = false) String originalTenantId) {
		String ret = "";
		// A template copy needs a real target tenant, so an empty tenantId or one equal to
		// TENANT_ID_DEFAULT_VALUE is rejected before any copy.
		if (oConvertUtils.isEmpty(tenantId) || CommonConstant.TENANT_ID_DEFAULT_VALUE.toString().equals(tenantId)) {
			return Result.error("模板复制失败，请选择组织！");
		} else {
			ret = lowAppService.copyWithTenantId(id, tenantId, originalTenantId);
		}
		Result r = Result.OK("模板复制成功！");
		r.setResult(ret);
		return r;
	}

	@GetMapping(value = "/queryList")
	public Result<?> queryList(@RequestParam(name="tenantId") Integer tenantId) {
		return Result.ok(lowAppGroupService.queryAppList(tenantId));
	}

	/**
	 * 获取全部的 收藏应用
	 * @return
	 */
	@GetMapping(value = "/allStarAppList")
	public Result<?> allStarAppList() {
		LoginUser user = (LoginUser) SecurityUtils.getSubject().getPrincipal();
		// Starred apps are looked up by the logged-in user's id, so each user sees only their own
		// list.
		return Result.ok(lowAppGroupService.queryStarAppList(user.getId()));
	}

	/**
	 *  @Description : 应用改变收藏状态
	 */
	@PutMapping(value = "/updateAppStar")
	public Result updateAppStar(@RequestBody LowApp app) {
		// Only starStatus and id are read from the posted body.
		lowAppGroupService.updateAppStar(app.getStarStatus(), app.getId());
		return Result.OK("编辑成功！");
	}

	/**
	 *  描述 :	重新排序
	 */
	@PostMapping(value = "/resetAppOrderNum")
	public Result<?> resetAppOrderNum(@RequestBody JSONObject jsonObj, HttpServletRequest request) {
		// The tenant comes from the request through TokenUtils, not from the JSON body, so
		// reordering is scoped to the caller's tenant.
		String tenantId = TokenUtils.getTenantIdByRequest(request);
		lowAppService.resetAppOrderNum(jsonObj, tenantId);
		return Result.ok();
	}

	@GetMapping(value = "/tenantAppList")
	public Result<List<LowAppAndOwnerInfo>> tenantAppList(LowAppAndOwnerInfo lowAppAndOwnerInfo) {
		return Result.ok(lowAppService.getLowAppListWithOwnerInfo(lowAppAndOwnerInfo));
	}

	/**
	 *  @Description : 修改拥有者
	 */
	@PutMapping(value = "/changeOwner")
	public Result<?> changeOwner(@RequestBody LowApp app) {
		lowAppService.changeOwner(app);
		return Result.ok();
	}

	/**
	 *  备份应用
	 *
	 * @param lowAppBackup
	 * @return
	 */
	@GetMapping(value = "/doBackup")
	public Result doBackup(LowAppBackup lowAppBackup) {
		// The backup settings bind from query parameters because this is a GET without a request
		// body.
		lowAppService.backupApp(lowAppBackup);
		return Result.ok("备份成功！");
	}

	/**
	 *  备份列表
	 *
	 * @param backup
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@GetMapping(value = "/backupList")
	public Result<IPage<LowAppBackup>> backupList(LowAppBackup backup,
												  @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
												  @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
												  HttpServletRequest req) {
		// Filtering and paging follow the same rules as listPage, applied to backup rows.
		QueryWrapper<LowAppBackup> queryWrapper = QueryGenerator.initQueryWrapper(backup, req.getParameterMap());
		Page<LowAppBackup> page = new Page<>(pageNo, pageSize);
		IPage<LowAppBackup> pageList = lowAppBackupService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	/**
	 *  备份恢复
	 *
	 * @param backup
	 * @return
	 */
	@PutMapping(value = "/coverByBackup")
	public Result<?> coverByBackup(@RequestBody LowAppBackup backup) {
		lowAppService.coverByBackup(backup);
		return Result.ok("还原成功!");
	}

	/**
	 *  备份删除
	 *
	 * @param id
	 * @return
	 */
	@DeleteMapping(value = "/deleteBackup")
	public Result deleteBackup(@RequestParam(name="id") String id) {
		lowAppService.deleteBackup(id);
		return Result.OK("删除成功！");
	}

	@GetMapping(value = "/getTenantIdByAppId")
	public String getTenantIdByAppId(@RequestParam(name="appId") String appId,
									 @RequestParam(name="type") String type,
									 HttpServletRequest req) {
		// Returns a bare String rather than a Result; the caller's token and the type parameter
		// are handed to the service together with the app id.
		String token = TokenUtils.getTokenByRequest(req);
		return lowAppService.getTenantIdByLowId(appId, token, type);
	}

	/**
	 * 零代码应用-导出
	 *
	 * @param id
	 * @param req
	 * @param response
	 */
	@GetMapping(value = "/exportLowApp")
	public void exportLowApp(@RequestParam(name = "id") String id,
							 HttpServletRequest req,
							 HttpServletResponse response) {
		// Returns void because the service writes the export straight to the response.
		String tenantId = TokenUtils.getTenantIdByRequest(req);
		exportLowAppService.exportLowApp(id, tenantId, response);
	}

	/**
	 * 零代码应用-导入
	 *
	 * @param file
	 * @param req
	 */
	@PostMapping(value = "/importLowApp")
	public Result<String> importLowApp(@RequestParam("file") MultipartFile file,
									   HttpServletRequest req) {
		String tenantId = TokenUtils.getTenantIdByRequest(req);
		// importAppKey ties this import to the RecordCache entries that getImportStatus later
		// reads with the same key.
		String importAppKey = req.getParameter("importAppKey");
		exportLowAppService.importLowApp(file, tenantId, importAppKey);
		return Result.ok("导入成功!");
	}

	/**
	 * 零代码应用-获取导入状态
	 *
	 * @param appKey
	 */
	@GetMapping(value = "/getImportStatus")
	public Result<List<Map<String, String>>> getImportStatus(@RequestParam(name = "id") String appKey) {
		// 记录超过 5 条且除 appId 外的值均为 import 时，清除记录
		List<Map<String, String>> list = RecordCache.getRecords(appKey);
		// Clears records only when more than five exist and every entry other than the one named
		// appId has value import. Example: six such records give a filter count of 0, so they are
		// removed; the list already fetched is still returned for this call.
		if (CollectionUtil.isNotEmpty(list) && list.size() > 5) {
			if (list.stream().filter(map -> !map.get("value").equals("import") && !map.get("name").equals("appId")).count() == 0) {
				RecordCache.removeRecords(appKey);
			}
		}
		return Result.ok(list);
	}

	/**
	 * 零代码应用-批量导出
	 *
	 * @param ids
	 * @param req
	 * @param response
	 */
	@GetMapping(value = "/batchExportLowApp")
	public void batchExportLowApp(@RequestParam(name = "ids") String ids,
								  HttpServletRequest req,
								  HttpServletResponse response) {
		String tenantId = TokenUtils.getTenantIdByRequest(req);
		// The ids string is passed to the service unsplit, along with the tenant from the request.
		exportLowAppService.batchExportLowApp(ids, tenantId, response);
	}

	/**
	 * 零代码应用-批量导入
	 *
	 * @param file
	 * @param req
	 */
	@PostMapping(value = "/batchImportLowApp")
	public Result<String> batchImportLowApp(@RequestParam("file") MultipartFile file,
											HttpServletRequest req) {
		String tenantId = TokenUtils.getTenantIdByRequest(req);
		String importAppKey = req.getParameter("importAppKey");
		exportLowAppService.importBatchLowApp(file, tenantId, importAppKey);
		// Unlike the single import, the progress records for importAppKey are cleared as soon as
		// importBatchLowApp returns.
		RecordCache.removeRecords(importAppKey);
		return Result.ok("导入成功!");
	}
}
