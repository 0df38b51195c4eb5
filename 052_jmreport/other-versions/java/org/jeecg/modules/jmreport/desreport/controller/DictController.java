/*
 * Serves the dictionary maintenance endpoints under /jmreport/dict: paged listing, create, edit,
 * logical delete to a recycle bin, listing and restoring recycle-bin entries, and physical
 * deletion. Listing reads the SaaS mode from the base config. Depending on the mode, it narrows
 * rows to the current user's or tenant's records, using values taken from the token client. Edit,
 * physical delete, batch delete, restore and refresh clear every entry of both jmreport:cache:dict
 * and jmreport:cache:dictTxt, so cached lookups are rebuilt. A normal delete only flags a row as
 * deleted; the row is removed only by a physical delete.
 */
package org.jeecg.modules.jmreport.desreport.controller;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.jmreport.common.constant.JmReportConstant;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportDict;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportDictService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: 字典管理
 */
@RestController("jimuReportDictController")
@RequestMapping("/jmreport/dict")
public class DictController {


	@Autowired
	private IJimuReportDictService dictService;
	@Autowired
	private JmReportTokenClient jimuTokenClient;
	/**
	 * Supplies the SaaS mode that decides how the listing and recycle-bin queries are scoped.
	 */
	@Autowired
	private JmReportBaseConfig jmBaseConfig;


	@GetMapping("/list")
	public Result<JmPage<JimuReportDict>> listDict(JimuReportDict report,
												   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
												   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
												   HttpServletRequest req) {
		// The request-bound dictionary object doubles as the filter. Mode "created" adds a
		// createBy filter and mode "tenant" adds a tenantId filter; any other mode leaves both as
		// sent.
		Result<JmPage<JimuReportDict>> result = new Result<>();

		// 获取用户信息
		if("created".equals(jmBaseConfig.getSaasMode())){
			// The username from the token becomes the filter, with the placeholder text given as
			// the default value.
			String username= OkConvertUtils.getString(jimuTokenClient.getUsername(req),"获取不到用户账号");
			report.setCreateBy(username);
		}
		if("tenant".equals(jmBaseConfig.getSaasMode())){
			String tenantId = OkConvertUtils.getString(jimuTokenClient.getTenantId(),"获取不到租户ID");
			report.setTenantId(tenantId);
		}
		// Forcing the not-deleted flag keeps recycle-bin entries out of the normal list, whatever
		// flag the caller sent.
		report.setDelFlag(JmReportConstant.NOT_DELETED);
		JmPage<JimuReportDict> page = dictService.queryPageList(report, pageNo, pageSize);
		result.setSuccess(true);
		result.setResult(page);
		return result;
	}

	@PostMapping("/add")
	public Result<JimuReportDict> addDict(@RequestBody JimuReportDict reportDict, HttpServletRequest req) {
		Result<JimuReportDict> result = new Result<>();
		String username = jimuTokenClient.getUsername(req);
		// 判断编码是否存在
		Integer dictCount = dictService.getDictCount(reportDict.getDictCode());
		if (dictCount > 0) {
			result.setSuccess(false);
			result.setMessage("字典编码已存在！");
			return result;
		}
		// These server-side values overwrite whatever the body supplied for creation time, delete
		// flag and creator.
		reportDict.setCreateTime(new Date());
		reportDict.setDelFlag(JmReportConstant.NOT_DELETED);
		reportDict.setCreateBy(username);
		reportDict.setType(JmReportConstant.NOT_DELETED);
		dictService.save(reportDict);
		result.setSuccess(true);
		result.success("保存成功！");
		return result;
	}

	/**
	 * 字典编辑
	 */
	@PostMapping("/edit")
	@CacheEvict(value = {"jmreport:cache:dict", "jmreport:cache:dictTxt"}, allEntries = true)
	public Result<JimuReportDict> editDict(@RequestBody JimuReportDict reportDict) {
		Result<JimuReportDict> result = new Result<>();
		JimuReportDict sysdict = dictService.getById(reportDict.getId());
		// 判断编码是否存在
		Integer dictCount = dictService.getEditDictCount(reportDict.getDictCode(), reportDict.getId());
		if (dictCount > 0) {
			result.setSuccess(false);
			result.setMessage("字典编码已存在！");
			return result;
		}
		if (sysdict == null) {
			result.error500("未找到对应实体");
		} else {
			reportDict.setType(JmReportConstant.NOT_DELETED);
			reportDict.setUpdateTime(new Date());
			int i = dictService.updateById(reportDict);
			// The success message is set only when the update reports at least one changed row.
			if (i > 0) {
				result.success("编辑成功!");
			}
		}
		return result;
	}
	
	// 逻辑删除
	@DeleteMapping("/delete")
	public Result<JimuReportDict> deleteDict(@RequestParam(name = "id") String id) {
		Result<JimuReportDict> result = new Result<>();
		// Logical delete: the row stays and only its flag switches to DELETED, which moves it to
		// the recycle bin; zero updated rows, as for an unknown id, give a 500 result.
		int i = dictService.updateDictDelFlag(JmReportConstant.DELETED, id);
		if (i > 0) {
			result.success("删除成功!");
		} else {
			result.error500("删除失败!");
		}
		return result;
	}
	
	// 物理删除
	@DeleteMapping("/thoroughDelete")
	@CacheEvict(value = {"jmreport:cache:dict", "jmreport:cache:dictTxt"}, allEntries = true)
	public Result<?> thoroughDeleteDict(@RequestParam(name = "id") String id) {
		// Any exception from the physical delete is printed and turned into an error result;
		// because it is caught, the method returns normally and the cache eviction still runs.
		try {
			dictService.deleteOneDictPhysically(id);
			return Result.OK("删除成功!", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Result.error("删除失败!");
	}
	
	
	@DeleteMapping("/deleteBatch")
	@CacheEvict(value = {"jmreport:cache:dict", "jmreport:cache:dictTxt"}, allEntries = true)
	public Result<JimuReportDict> deleteDictBatch(@RequestParam(name = "ids") String ids) {
		Result<JimuReportDict> result = new Result<>();
		// An empty ids string is rejected; otherwise the whole comma-separated string goes to the
		// service, which flags those rows as deleted.
		if (OkConvertUtils.isEmpty(ids)) {
			result.error500("参数不识别！");
		} else {
			// 逻辑删除
			dictService.updateDelFlagByIds(ids);
			result.success("删除成功!");
		}
		return result;
	}

	/**
	 * 刷新缓存
	 */
	@GetMapping(value = "/refleshCache")
	@CacheEvict(value = {"jmreport:cache:dict", "jmreport:cache:dictTxt"}, allEntries = true)
	public Result<String> refreshCache(HttpServletRequest request) {
		Result<String> result = new Result<>();
		String username = jimuTokenClient.getUsername(request);
		// The body has no effect; the annotation's eviction of both caches after this method
		// returns is the whole result.
		return Result.OK("刷新缓存成功!");
	}
	
	
	// 查询回收站字典数据
	@GetMapping("/deleteList")
	public Result<List<JimuReportDict>> listDeletedDict(HttpServletRequest req) {
		// Both filters start as empty strings, so whichever mode does not match sends "" for its
		// filter to the service.
		String username = "";
		Result<List<JimuReportDict>> result = new Result<>();
		// 获取用户信息
		if("created".equals(jmBaseConfig.getSaasMode())){
			username= OkConvertUtils.getString(jimuTokenClient.getUsername(req),"获取不到用户账号");
		}
		String tenantId = "";
		if("tenant".equals(jmBaseConfig.getSaasMode())){
			tenantId = OkConvertUtils.getString(jimuTokenClient.getTenantId(),"获取不到租户ID");
		}
		List<JimuReportDict> list = dictService.queryDeleteList(username, tenantId);
		result.setSuccess(true);
		result.setResult(list);
		return result;
	}
	
	// 从回收站还原
	@PostMapping(value = "/back")
	@CacheEvict(value = {"jmreport:cache:dict", "jmreport:cache:dictTxt"}, allEntries = true)
	public Result<?> revertDict(@RequestBody JimuReportDict reportDict) {
		try {
			dictService.updateDictDelFlag(JmReportConstant.NOT_DELETED, reportDict.getId());
			return Result.OK("取回成功!", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Result.error("操作失败!");
	}


	@PostMapping("/batchRevert")
	@CacheEvict(value = {"jmreport:cache:dict", "jmreport:cache:dictTxt"}, allEntries = true)
	public Result<?> batchRevertDict(@RequestParam(name = "ids") String ids){
		try {
			// ids is split on commas only, so "a,b" restores rows a and b; failures are printed
			// and reported as an error result.
			dictService.updateBatchDictDelFlag(Arrays.asList(ids.split(",")));
			return Result.OK("取回成功!", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Result.error("操作失败!");
	}

	@DeleteMapping("/batchRealDelete")
	@CacheEvict(value = {"jmreport:cache:dict", "jmreport:cache:dictTxt"}, allEntries = true)
	public Result<?> batchRealDeleteDict(@RequestParam(name = "ids") String ids){
		try {
			// Uses the same comma splitting as batch restore, but the rows are removed permanently
			// instead of having their flag reset.
			dictService.batchRealDelete(Arrays.asList(ids.split(",")));
			return Result.OK("批量删除成功!", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Result.error("操作失败!");
	}
}
