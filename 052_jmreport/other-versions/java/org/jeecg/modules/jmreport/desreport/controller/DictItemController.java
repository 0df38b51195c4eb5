/*
 * Handles dictionary item endpoints under /jmreport/dictItem: paged listing, add, edit, and single
 * and batch delete. Add and edit first call checkUnique, which asks the item service to count
 * records matching the submitted item, and they refuse the write when any record matches. Every
 * write endpoint clears both dictionary caches after it returns, so cached dictionary lookups pick
 * up the changed items.
 */
package org.jeecg.modules.jmreport.desreport.controller;

import java.util.Arrays;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportDictItem;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportDictItemService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: 字典数据
 */
@RestController("jimuReportDictItemController")
@RequestMapping("/jmreport/dictItem")
public class DictItemController {

	private static final Logger log = LoggerFactory.getLogger(DictItemController.class);

	@Autowired
	private IJimuReportDictItemService dictItemService;
	/**
	 * 数据字典--分页列表
	 *
	 */
	@RequestMapping(value = "/list", method = RequestMethod.GET)
	public Result<JmPage<JimuReportDictItem>> listDictItem(JimuReportDictItem dictItem,
														   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
														   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
														   HttpServletRequest req) {

		// The request-bound item acts as the filter for the page query; without parameters, page 1
		// with 10 rows is requested.
		Result<JmPage<JimuReportDictItem>> result = new Result<JmPage<JimuReportDictItem>>();
		JmPage<JimuReportDictItem> page = dictItemService.queryPageList(dictItem, pageNo, pageSize);
		result.setSuccess(true);
		result.setResult(page);
		return result;
	}

	@RequestMapping(value = "/add", method = RequestMethod.POST)
	@CacheEvict(value = {"jmreport:cache:dict", "jmreport:cache:dictTxt"}, allEntries = true)
	public Result<JimuReportDictItem> addDictItem(@RequestBody JimuReportDictItem dictItem, HttpServletRequest req) {

		Result<JimuReportDictItem> result = new Result<>();
		// 判断值是否存在
		Boolean unique = checkUnique(dictItem);
		if (!unique) {
			result.setSuccess(false);
			result.setMessage("数据值已重复");
			return result;
		}
		// Save errors are logged with their stack trace and returned as a 500 result instead of
		// propagating.
		try {
			dictItem.setCreateTime(new Date());
			dictItemService.save(dictItem);
			result.success("保存成功！");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			result.error500("操作失败");
		}

		return result;
	}

	@RequestMapping(value = "/edit", method = RequestMethod.POST)
	@CacheEvict(value = {"jmreport:cache:dict", "jmreport:cache:dictTxt"}, allEntries = true)
	public Result<JimuReportDictItem> editDictItem(@RequestBody JimuReportDictItem dictItem, HttpServletRequest req) {
		Result<JimuReportDictItem> result = new Result<>();
		// 判断值是否存在
		Boolean unique = checkUnique(dictItem);
		if (!unique) {
			result.setSuccess(false);
			result.setMessage("数据值已重复");
			return result;
		}
		JimuReportDictItem sysdict = dictItemService.getById(dictItem.getId());
		if (sysdict == null) {
			result.error500("未找到对应实体");
		} else {
			dictItem.setUpdateTime(new Date());
			int i = dictItemService.updateById(dictItem);
			// The success message is set only when at least one row was updated.
			if (i > 0) {
				result.success("编辑成功!");
			}
		}
		return result;
	}

	@RequestMapping(value = "/delete", method = RequestMethod.DELETE)
	@CacheEvict(value = {"jmreport:cache:dict", "jmreport:cache:dictTxt"}, allEntries = true)
	public Result<JimuReportDictItem> deleteDictItem(@RequestParam(name = "id") String id, HttpServletRequest req) {
		Result<JimuReportDictItem> result = new Result<>();
		// Looking the item up first lets an unknown id return a 500 result instead of passing
		// silently.
		JimuReportDictItem joinSystem = dictItemService.getById(id);
		if (joinSystem == null) {
			result.error500("未找到对应实体");
		} else {
			Integer i = dictItemService.removeById(id);
			if (i > 0) {
				result.success("删除成功!");
			}
		}
		return result;
	}

	@RequestMapping(value = "/deleteBatch", method = RequestMethod.DELETE)
	@CacheEvict(value = {"jmreport:cache:dict", "jmreport:cache:dictTxt"}, allEntries = true)
	public Result<JimuReportDictItem> deleteDictItemBatch(@RequestParam(name = "ids") String ids) {
		Result<JimuReportDictItem> result = new Result<>();
		// Null or whitespace-only ids are rejected. Otherwise the string is split on commas
		// without trimming each part, so "1,2" removes ids 1 and 2.
		if (ids == null || "".equals(ids.trim())) {
			result.error500("参数不识别！");
		} else {
			dictItemService.removeByIds(Arrays.asList(ids.split(",")));
			result.success("删除成功!");
		}
		return result;
	}

	/**
	 * 判断值是否存在
	 */
	public Boolean checkUnique(JimuReportDictItem dictItem) {
		int num = 0;
		// The item service counts records matching the given item; zero means the value is unique,
		// and any positive count means a clash.
		num = dictItemService.count(dictItem);
		if (num == 0) {
			return true;
		}
		return false;
	}
}
