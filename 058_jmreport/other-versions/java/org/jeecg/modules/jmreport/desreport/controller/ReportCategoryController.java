/*
 * REST endpoints under /jmreport/category manage report folders: a tree listing, adding, editing,
 * soft delete and restore through a delete flag, permanent deletion, a recycle-bin page, moving,
 * sorting and a report count. Each handler fills a few fields on the incoming entity, such as
 * timestamps, a sort number or scope filters, then hands it to IJimuReportCategoryService and
 * wraps the outcome in a Result with a localized message. Listing is narrowed by creator or by
 * tenant depending on the configured SaaS mode. Every endpoint that changes data needs the admin
 * or lowdeveloper role plus its own permission; the list, getById, recycle-bin and count endpoints
 * carry no such annotations.
 */
package org.jeecg.modules.jmreport.desreport.controller;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.annotation.Logical;
import org.jeecg.modules.jmreport.common.annotation.RequiresPermissions;
import org.jeecg.modules.jmreport.common.annotation.RequiresRoles;
import org.jeecg.modules.jmreport.common.constant.DelFlagConstant;
import org.jeecg.modules.jmreport.common.expetion.JimuDbConnectException;
import org.jeecg.modules.jmreport.common.util.JimuI18nUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportCategory;
import org.jeecg.modules.jmreport.desreport.model.JmMoVeFilesVo;
import org.jeecg.modules.jmreport.desreport.model.TreeModel;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportCategoryService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** 
* @Description: 文件夹
*/
@Slf4j
@RestController("jimuReportCategoryController")
@RequestMapping("/jmreport/category")
public class ReportCategoryController {

	/**
	 * Does all reads and writes for folders; the controller holds no state of its own beyond these
	 * injected beans.
	 */
	@Autowired
	private IJimuReportCategoryService categoryService;
	
	/**
	 * Supplies the caller's username or tenant id, used only by the list endpoint to scope
	 * results.
	 */
	@Autowired
	private JmReportTokenClient jimuTokenClient;
	
	/**
	 * Its saasMode value decides whether listing is filtered by creator ("created"), by tenant
	 * ("tenant"), or not at all.
	 */
	@Autowired
	private JmReportBaseConfig jmBaseConfig;
	
	/**
	 * 全部列表
	 *
	 * @param category
	 * @param request
	 * @return
	 */
	@GetMapping(value = "/list")
	public Result<List<TreeModel>> listCategories(JimuReportCategory category, HttpServletRequest request) {
		Result<List<TreeModel>> result = new Result<List<TreeModel>>();
		//SaaS模式
		if("created".equals(jmBaseConfig.getSaasMode())) {
			String username = OkConvertUtils.getString(jimuTokenClient.getUsername(request), "获取不到用户账号");
			category.setCreateBy(username);
		}
		//SaaS模式
		if("tenant".equals(jmBaseConfig.getSaasMode())) {
			String tenantId = OkConvertUtils.getString(jimuTokenClient.getTenantId(), "获取不到租户ID");
			category.setTenantId(tenantId);
		}
		try {
			// These filters are set after the request binding, so query parameters cannot make the
			// list include deleted folders or another source type.
			category.setDelFlag(DelFlagConstant.NOT_DELETED);
			category.setSourceType("report");
			List<TreeModel> list = categoryService.queryList(category);
			result.setSuccess(true);
			result.setResult(list);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// Only failures caused by an SQLException are rethrown, as a database-connection
			// error. Any other exception is logged and the result goes back without setting
			// success or a list.
			if(e.getCause() instanceof SQLException){
				throw new JimuDbConnectException(JimuI18nUtils.get("jm.api.dbConnError", "数据库连接异常,详情请查看日志."));
			}
		}

		return result;
	}

	/**
	 * 添加子节点
	 * @param category
	 * @param req
	 * @return
	 */
	@PostMapping(value="/add")
	@RequiresRoles(value= { "admin", "lowdeveloper" }, logical= Logical.OR)
	@RequiresPermissions("jmreport:category:add")
	public Result<JimuReportCategory> addCategory(@RequestBody JimuReportCategory category,HttpServletRequest req){
		Result<JimuReportCategory> result = new Result<JimuReportCategory>();
		category.setUpdateTime(new Date());
		// A missing parentId is treated as "0" for the sort lookup only. The entity itself is
		// saved with the parentId it arrived with.
		String parentId = OkConvertUtils.getString(category.getParentId(),"0");
		// The sort number is fetched for the parent before saving, so the new folder's position
		// among its siblings is fixed when it is inserted.
		Integer sort = categoryService.getMinSortByParentId(parentId,"");
		category.setSortNo(sort);
		categoryService.save(category);
		result.setSuccess(true);
		result.success(JimuI18nUtils.get("jm.api.addChildSuccess", "添加子节点成功！"));
		// The saved entity is returned, so the client receives any fields that save filled in.
		result.setResult(category);
		return result;
	}

	/**
	 * 修改
	 * @param category
	 * @return
	 */
	@PostMapping(value="/edit")
	@RequiresRoles(value= { "admin", "lowdeveloper" }, logical= Logical.OR)
	@RequiresPermissions("jmreport:category:edit")
	public Result<JimuReportCategory> editCategory(@RequestBody JimuReportCategory category) {
		Result<JimuReportCategory> result = new Result<JimuReportCategory>();
		// The stored row is loaded first to check that it exists and to read its current parentId.
		// That parent, taken from before the change, is passed to updateById together with the new
		// values.
		JimuReportCategory reportCategory = categoryService.getById(category.getId());
		if(reportCategory==null) {
			result.error500(JimuI18nUtils.get("jm.api.updateNotFound", "未找到对应数据，更新失败"));
		}else {
			category.setUpdateTime(new Date());
			categoryService.updateById(category, reportCategory.getParentId());
			result.success(JimuI18nUtils.get("jm.api.editSuccess", "修改成功!"));
		}
		// The submitted entity is echoed back in both branches, including the not-found error.
		result.setResult(category);
		return result;
	}

	/**
	 * 根据ID删除
	 *
	 * @param id
	 * @return
	 */
	@DeleteMapping(value = "/deleteById")
	@RequiresRoles(value= { "admin", "lowdeveloper" }, logical= Logical.OR)
	@RequiresPermissions("jmreport:category:delete")
	public Result<JimuReportCategory> deleteCategoryById(@RequestParam(name = "id") String id) {
		Result<JimuReportCategory> result = new Result<JimuReportCategory>();
		// Deletion here only sets the delete flag. The folder can be brought back by
		// reductionById, and listing hides it because listing filters on NOT_DELETED.
		JimuReportCategory jimuReportCategory = categoryService.updateDelFlag(DelFlagConstant.DELETED,id);
		result.setSuccess(true);
		result.setMessage(JimuI18nUtils.get("jm.api.deleteSuccess3", "删除成功！"));
		result.setResult(jimuReportCategory);
		return result;
	}

	/**
	 * 还原
	 * @param category
	 * @return
	 */
	@PostMapping(value = "/reductionById")
	@RequiresRoles(value= { "admin", "lowdeveloper" }, logical= Logical.OR)
	@RequiresPermissions("jmreport:category:reduction")
	public Result<JimuReportCategory> restoreCategoryById(@RequestBody JimuReportCategory category) {
		Result<JimuReportCategory> result = new Result<JimuReportCategory>();
		// Restore takes the id from a JSON body, whereas delete reads it from a query parameter.
		JimuReportCategory jimuReportCategory = categoryService.updateDelFlag(DelFlagConstant.NOT_DELETED,category.getId());
		result.setSuccess(true);
		result.setMessage(JimuI18nUtils.get("jm.api.restoreSuccess2", "还原成功！"));
		result.setResult(jimuReportCategory);
		return result;
	}

	/**
	 * 通过id精确查询
	 */
	@GetMapping(value = "/getById")
	public Result<JimuReportCategory> getCategoryById(@RequestParam(name = "id") String id) {
		// Unlike edit, there is no existence check here; whatever getById returns is wrapped
		// directly.
		JimuReportCategory reportCategory = categoryService.getById(id);
		return Result.OK(reportCategory);
	}
	
	/**
	 * 根据ID彻底删除
	 *
	 * @param id
	 * @return
	 */
	@DeleteMapping(value = "/completelyDeleteById")
	@RequiresRoles(value= { "admin", "lowdeveloper" }, logical= Logical.OR)
	@RequiresPermissions("jmreport:category:completelyDelete")
	public Result<String> completelyDeleteCategoryById(@RequestParam(name = "id") String id) {
		Result<String> result = new Result<String>();
		// Removal goes through completelyDeleteById rather than the delete flag, so it cannot be
		// undone through reductionById.
		categoryService.completelyDeleteById(id);
		result.setSuccess(true);
		result.setMessage(JimuI18nUtils.get("jm.api.purgeSuccess", "彻底删除成功！"));
		return result;
	}

	@GetMapping("/queryRecycleBin")
	public Result<?> queryRecycleBin(@RequestParam(name = "reportType", required = false) String reportType,
	                                         @RequestParam(name = "name", required = false) String name,
	                                         @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
	                                         @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
	                                         HttpServletRequest request) {

		// The service builds the whole Result, including paging, and receives the request itself.
		return categoryService.queryRecycleBin(reportType, name, request, pageNo, pageSize);
	}

	@PostMapping(value = "/updateJmTypeByCategoryId")
	@RequiresRoles(value= { "admin", "lowdeveloper" }, logical= Logical.OR)
	@RequiresPermissions("jmreport:category:batchMove")
	public Result<String> updateJmTypeByCategoryId(@RequestBody JimuReport jimuReport) {
		Result<String> result = new Result<String>();
		// The body is a report, not a folder; the service uses its fields to change which folder
		// the report belongs to.
		categoryService.updateJmTypeByCategoryId(jimuReport);
		result.setSuccess(true);
		result.setMessage(JimuI18nUtils.get("jm.api.changeFolderSuccess", "变更文件夹成功"));
		return result;
	}
	
	/**
	 * 批量移动文件夹
	 * @param jmMoVeFilesVo
	 * @return
	 */
	@RequiresRoles(value= { "admin", "lowdeveloper" }, logical= Logical.OR)
	@RequiresPermissions("jmreport:category:batchMove")
	@PostMapping("/batchMoveFilesAndFolder")
	public Result<String> batchMoveFilesAndFolder(@RequestBody JmMoVeFilesVo jmMoVeFilesVo){
		Result<String> result = new Result<String>();
		// The service moves both files and folders as described by the request object; the
		// controller always reports success once the call returns.
		categoryService.batchMoveFilesAndFolder(jmMoVeFilesVo);
		result.setSuccess(true);
        result.setMessage(JimuI18nUtils.get("jm.api.batchMoveSuccess", "批量移动文件夹成功！"));
		return result;
	}
	
	@RequiresRoles(value= { "admin", "lowdeveloper" }, logical= Logical.OR)
	@RequiresPermissions("jmreport:category:folderSort")
	@PostMapping(value = "/folder/sort")
	public Result<String> sortFolder(@RequestBody JSONObject jsonObject) {
		Result<String> result = new Result<String>();
		// The JSON body is passed through unchanged for the service to interpret, and the success
		// message is left empty.
		categoryService.folderSort(jsonObject);
		result.setSuccess(true);
		result.setMessage("");
		return result;
	}
	
	@GetMapping("/query/report/count")
	public Result<Long> queryReportCount(@RequestParam(name = "categoryId") String categoryId,
										 HttpServletRequest request){

		// Returns the service's count for the given category id wrapped in a Result.
		Long reportCount = categoryService.queryReportCount(categoryId);
		return Result.OK(reportCount);
	}

}
