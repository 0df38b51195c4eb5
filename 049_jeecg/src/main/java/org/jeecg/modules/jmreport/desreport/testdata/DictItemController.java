/*
 * Serves list, add, edit and delete endpoints for dictionary items under /jmreport/dictItem,
 * passing entities straight to IJimuReportDictItemService. Add and edit both go through
 * checkUnique, which asks the service to count stored items matching the submitted one and refuses
 * the request when any exist. Every write endpoint clears the two dictionary caches in full after
 * it returns, so item changes reach cached dictionary lookups.
 */
package org.jeecg.modules.jmreport.desreport.testdata;

import javax.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Date;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportDictItem;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportDictItemService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: 积木报表字典数据Controller
 */
@Slf4j
@RestController("jimuReportDictItemController")
@RequestMapping("/jmreport/dictItem")
public class DictItemController {

    @Autowired
    private IJimuReportDictItemService dictItemService;

    /**
     * 分页列表查询
     */
    @RequestMapping(value = "/list", method = RequestMethod.GET)
    public Result<JmPage<JimuReportDictItem>> listDictItems(JimuReportDictItem jimuReportDictItem,
                                @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                HttpServletRequest req) {
        Result<JmPage<JimuReportDictItem>> result = new Result<JmPage<JimuReportDictItem>>();

        // The query entity is bound from request parameters, so any item field sent as a parameter
        // becomes a filter; the page defaults are 1 and 10.
        JmPage<JimuReportDictItem> pageList = dictItemService.queryPageList(jimuReportDictItem, pageNo, pageSize);
        result.setSuccess(true);
        result.setResult(pageList);
        return result;
    }

    /**
     * 添加
     */
    @RequestMapping(value = "/add", method = RequestMethod.POST)
    @CacheEvict(value = {"jmreport:cache:dict", "jmreport:cache:dictTxt"}, allEntries = true)
    public Result<JimuReportDictItem> addDictItem(@RequestBody JimuReportDictItem jimuReportDictItem, HttpServletRequest req) {
        Result<JimuReportDictItem> result = new Result<JimuReportDictItem>();
        // Duplicates are rejected before saving and return success false without any exception.
        if (!this.checkUnique(jimuReportDictItem)) {
            result.setSuccess(false);
            result.setMessage("数据值已重复");
            return result;
        }
        // Save failures are logged and reported as a 500 result instead of being propagated.
        try {
            jimuReportDictItem.setCreateTime(new Date());
            dictItemService.save(jimuReportDictItem);
            result.success("保存成功！");
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            result.error500("操作失败");
        }
        return result;
    }

    /**
     * 编辑
     */
    @RequestMapping(value = "/edit", method = RequestMethod.POST)
    @CacheEvict(value = {"jmreport:cache:dict", "jmreport:cache:dictTxt"}, allEntries = true)
    public Result<JimuReportDictItem> editDictItem(@RequestBody JimuReportDictItem jimuReportDictItem, HttpServletRequest req) {
        Result<JimuReportDictItem> result = new Result<JimuReportDictItem>();
        // The same count-based check as in add runs before the entity lookup, so the count covers
        // the submitted item exactly as sent.
        if (!this.checkUnique(jimuReportDictItem)) {
            result.setSuccess(false);
            result.setMessage("数据值已重复");
            return result;
        }
        JimuReportDictItem jimuReportDictItemEntity = dictItemService.getById(jimuReportDictItem.getId());
        // An unknown id yields a 500 result and no update.
        if (jimuReportDictItemEntity == null) {
            result.error500("未找到对应实体");
        } else {
            jimuReportDictItem.setUpdateTime(new Date());
            // Only a positive affected-row count sets the success message.
            int ok = dictItemService.updateById(jimuReportDictItem);
            if(ok>0) {
                result.success("编辑成功!");
            }
        }

        return result;
    }

    /**
     * 通过id删除
     */
    @RequestMapping(value = "/delete", method = RequestMethod.DELETE)
    @CacheEvict(value = {"jmreport:cache:dict", "jmreport:cache:dictTxt"}, allEntries = true)
    public Result<JimuReportDictItem> deleteDictItem(@RequestParam(name = "id") String id, HttpServletRequest req) {
        Result<JimuReportDictItem> result = new Result<JimuReportDictItem>();
        // Existence is checked first, so an unknown id reports not found instead of a silent
        // zero-row delete.
        JimuReportDictItem dictItemEntity = dictItemService.getById(id);

        if (dictItemEntity == null) {
            result.error500("未找到对应实体");
        } else {
            boolean ok = dictItemService.removeById(id)>0;

            if (ok) {
                result.success("删除成功!");
            }
        }

        return result;
    }

    /**
     * 批量删除
     */
    @RequestMapping(value = "/deleteBatch", method = RequestMethod.DELETE)
    @CacheEvict(value = {"jmreport:cache:dict", "jmreport:cache:dictTxt"}, allEntries = true)
    public Result<JimuReportDictItem> deleteDictItemBatch(@RequestParam(name = "ids") String ids) {
        Result<JimuReportDictItem> result = new Result<JimuReportDictItem>();
        // Null, empty or whitespace-only ids give a 500 result; otherwise "a,b" is split into [a,
        // b] and both are removed in one call.
        if (ids == null || "".equals(ids.trim())) {
            result.error500("参数不识别！");
        } else {
            this.dictItemService.removeByIds(Arrays.asList(ids.split(",")));
            result.success("删除成功!");
        }
        return result;
    }

    /**
     * 校验数据数重复
     */
    public Boolean checkUnique(JimuReportDictItem item) {
        // A count of 0 means no stored item matches, so true lets the write proceed; any positive
        // count returns false.
        int count = dictItemService.count(item);
        if (count == 0) {
            return true;
        }

        return false;
    }
}
