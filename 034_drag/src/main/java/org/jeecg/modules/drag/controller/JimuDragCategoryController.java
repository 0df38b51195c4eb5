/*
 * Manages report categories under /drag/category, including a recycle bin built on the delFlag
 * column. Delete sets delFlag to ApiConstants.enabledFlag, restore sets it back to disabledFlag,
 * and physicalDelete and clearRecovery remove rows. The list and recycle queries scope their
 * filter by JmBaseConfig's SaaS mode: "created" filters by the caller's username and "tenant" by
 * the value TokenHelper.resolveUser returns, used as the tenant ID. Each query then sets delFlag
 * to pick live rows (disabledFlag) or recycled rows (enabledFlag). The work itself is done by
 * IJimuDragCategoryService.
 */
package org.jeecg.modules.drag.controller;

import javax.servlet.http.HttpServletRequest;

import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.drag.config.common.Result;
import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.drag.constant.ApiConstants;
import org.jeecg.modules.drag.entity.JimuDragCategory;
import org.jeecg.modules.drag.service.IJimuDragCategoryService;
import org.jeecg.modules.drag.util.TokenHelper;
import org.jeecg.modules.drag.util.ValueUtil;
import org.jeecg.modules.drag.vo.OnlDragRecycleVo;
import org.jeecg.modules.drag.vo.TreeModel;
import org.jeecg.modules.jmreport.common.annotation.RequiresPermissions;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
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

/**
 * 报表分类
 */
@RestController("jimuDragCategoryController")
@RequestMapping("/drag/category")
@Slf4j
public class JimuDragCategoryController {
	@Autowired
    private IJimuDragCategoryService categoryService;
	
	/**
	 * Injected lazily, so the token client is only resolved the first time a request needs the
	 * username.
	 */
	@Lazy
	@Autowired
	private JmReportTokenClient onlDragTokenClient;
	@Autowired
	private JmReportBaseConfig jmBaseConfig;
	
	@GetMapping(value = "/list")
	public Result<List<TreeModel>> list(JimuDragCategory category, HttpServletRequest req) {
		Result<List<TreeModel>> result = new Result<List<TreeModel>>();
		// In "created" mode the username comes through ValueUtil.getString, with a fixed message
		// string given as the fallback value.
		if ("created".equals(jmBaseConfig.getSaasMode())) {
			String username = ValueUtil.getString(onlDragTokenClient.getUsername(req), "获取不到用户账号");
			category.setCreateBy(username);
		}
		// Tenant mode passes "-1" as the fallback for both the string lookup and the integer
		// conversion.
		if("tenant".equals(jmBaseConfig.getSaasMode())){
			//租户模式下按租户ID过滤
			String tenantId  = ValueUtil.getString(TokenHelper.resolveUser(req),"-1");
			category.setTenantId(ValueUtil.getInt(tenantId, -1));
		}
		// disabledFlag marks rows that are not in the recycle bin, so this list returns live
		// categories only.
		category.setDelFlag(ApiConstants.disabledFlag);
		String sourceType = category.getSourceType();
		// An empty sourceType defaults the query to "drag" categories.
		if (ValueUtil.isEmpty((Object) sourceType)) {
			category.setSourceType("drag");
		}
		List<TreeModel> list = categoryService.queryList(category);
		result.setSuccess(true);
		result.setResult(list);
		return result;
	}

	@GetMapping(value = "/queryRecycleList")
	public Result<DragPage<OnlDragRecycleVo>> queryRecycleList(OnlDragRecycleVo recycleVo,
											  @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
											  @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
											  HttpServletRequest req) {
		Result<DragPage<OnlDragRecycleVo>> result = new Result<>();
		// Unlike list, both recycle endpoints convert the tenant value with the one-argument
		// ValueUtil.getInt, with no explicit fallback.
		String username = onlDragTokenClient.getUsername(req);
		if ("created".equals(jmBaseConfig.getSaasMode())) {
			recycleVo.setCreateBy(username);
		} else if ("tenant".equals(jmBaseConfig.getSaasMode())) {
			int tenantId  = ValueUtil.getInt(TokenHelper.resolveUser(req));
			recycleVo.setTenantId(tenantId);
		}
		// enabledFlag is the value deleteById writes, so only categories moved to the recycle bin
		// are returned.
		recycleVo.setDelFlag(ApiConstants.enabledFlag);
		DragPage<OnlDragRecycleVo> list = categoryService.queryRecycleList(recycleVo, pageNo, pageSize);
		result.setSuccess(true);
		result.setResult(list);
		return result;
	}

	@GetMapping(value = "/queryRecycleCount")
	public Result<Map<String, Integer>> queryRecycleCount(OnlDragRecycleVo recycleVo, HttpServletRequest req) {
		Result<Map<String, Integer>> result = new Result<>();
		// Scoping matches queryRecycleList, so the counts cover the same rows that list would page
		// through.
		String username = onlDragTokenClient.getUsername(req);
		if ("created".equals(jmBaseConfig.getSaasMode())) {
			recycleVo.setCreateBy(username);
		} else if ("tenant".equals(jmBaseConfig.getSaasMode())) {
			int tenantId  = ValueUtil.getInt(TokenHelper.resolveUser(req));
			recycleVo.setTenantId(tenantId);
		}
		recycleVo.setDelFlag(ApiConstants.enabledFlag);
		Map<String, Integer> recycleCounts = categoryService.queryRecycleCount(recycleVo);
		result.setSuccess(true);
		result.setResult(recycleCounts);
		return result;
	}

	
	@PostMapping("/add")
    public Result<JimuDragCategory> add(@RequestBody JimuDragCategory category,HttpServletRequest req) {
		Result<JimuDragCategory> result = new Result<JimuDragCategory>();
		// The body is saved as sent, with no SaaS scoping, and the same object is returned as the
		// result.
		categoryService.save(category);
		result.setSuccess(true);
		result.success("添加子节点成功！");
		result.setResult(category);
		return result;
	}
	
	/**
	 * 编辑
	 * @Param category
	 */
	@PostMapping("/edit")
    public Result<JimuDragCategory> edit(@RequestBody JimuDragCategory category) {
		Result<JimuDragCategory> result = new Result<JimuDragCategory>();
		// The stored row must exist before the update. Its ID is copied back onto the incoming
		// object, and updateTime is set to the current time before updateById.
		JimuDragCategory reportCategory = categoryService.getById(category.getId());
		if(reportCategory==null) {
			// When no row is found the result is marked error500, but the submitted category is
			// still placed in the result below.
			result.error500("未找到对应数据，更新失败");
		}else {
			category.setId(reportCategory.getId());
			category.setUpdateTime(new Date());
			categoryService.updateById(category);
			result.success("修改成功!");
		}
		 
		result.setResult(category);
		return result;
	}
	
	
	/**
	 * 还原
	 */
	@PostMapping("/reductionById")
    public Result<JimuDragCategory> reductionById(@RequestParam(name = "id", required = true) String id) {
		Result<JimuDragCategory> result = new Result<JimuDragCategory>();
		// Restoring writes disabledFlag, the flag that list filters on, so the category shows in
		// the normal list again.
		JimuDragCategory JimuDragCategory = categoryService.updateDelFlag(ApiConstants.disabledFlag,id);
		result.setSuccess(true);
		result.setMessage("还原成功！");
		result.setResult(JimuDragCategory);
		return result;
	}
	
	/**
	 * 根据ID查找对象
	 */
	@GetMapping("/getById")
	public Result<JimuDragCategory> getById(@RequestParam("id") String id) {
		// Whatever getById returns, including null for an unknown ID, is wrapped in an OK result.
		JimuDragCategory reportCategory = categoryService.getById(id);
		return Result.OK(reportCategory);
	}
	
	
	/**
	 * 根据ID查找子节点数量
	 */
	@GetMapping("/queryCountById")
	public Result<Map<String,Integer>> queryCountById(@RequestParam("id") String id) {
		Map<String,Integer> map = categoryService.queryCountById(id);
		return Result.OK(map);
	}
	
	
	/**
	 * 删除（放入回收站）
	 */
	@DeleteMapping("/deleteById")
    public Result<JimuDragCategory> deleteById(@RequestParam(name = "id") String id) {
		Result<JimuDragCategory> result = new Result<JimuDragCategory>();
		// A soft delete: writing enabledFlag moves the category into the recycle bin, where
		// queryRecycleList and queryRecycleCount find it.
		JimuDragCategory JimuDragCategory = categoryService.updateDelFlag(ApiConstants.enabledFlag,id);
		result.setSuccess(true);
		result.setMessage("删除成功！");
		result.setResult(JimuDragCategory);
		return result;
	}


	/**
	 * 物理删除
	 *
	 * @param id
	 * @return
	 */
	@RequestMapping(value = "/physicalDelete", method = RequestMethod.DELETE)
	public Result<?> physicalDelete(@RequestParam(name = "id", required = true) String id) {
		// Removes the row outright rather than changing delFlag.
		categoryService.physicalDelete(id);
		return Result.OK("彻底删除成功");
	}

	/**
	 * 清空回收站
	 * @param category
	 * @param req
	 * @return
	 */
	@RequiresPermissions("onl:drag:clear:recovery")
    @RequestMapping(value = "/clearRecovery", method = RequestMethod.POST)
	public Result<?> clearRecovery(@RequestBody JimuDragCategory category, HttpServletRequest req) {
		// The endpoint requires the "onl:drag:clear:recovery" permission. The filter body is
		// scoped by the same SaaS rules as list, so only the caller's creator or tenant rows are
		// affected.
		String username = onlDragTokenClient.getUsername(req);
		log.debug("进入设计器列表，Saas模式: " + jmBaseConfig.getSaasMode());
		if ("created".equals(jmBaseConfig.getSaasMode())) {
			category.setCreateBy(username);
		} else if ("tenant".equals(jmBaseConfig.getSaasMode())) {
			String tenantId = ValueUtil.getString(TokenHelper.resolveUser(req), "-1");
			category.setTenantId(ValueUtil.getInt(tenantId, -1));
		}
		// Forcing enabledFlag limits the clear to recycled categories whatever delFlag the body
		// carried.
		category.setDelFlag(ApiConstants.enabledFlag);
		categoryService.clearRecovery(category);
		return Result.OK("清空回收站成功");
	}
	
}
