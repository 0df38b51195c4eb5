/*
 * Exposes HTTP endpoints under /jmreport/dictItem for paging, creating, editing and deleting
 * report dictionary items, and wraps each outcome in a Result. Every handler passes persistence to
 * the injected item service. Add and edit first call checkDictValueUnique, which counts stored
 * items matching the submitted entity and refuses the write when any exist. Each endpoint that
 * changes data carries a cache eviction that clears every entry in both dictionary caches once the
 * method returns normally, so later dictionary lookups reload from storage.
 */
package org.jeecg.modules.jmreport.desreport.controller;

import javax.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Date;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.util.JimuI18nUtils;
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

@Slf4j
@RestController("jimuReportDictItemController")
@RequestMapping("/jmreport/dictItem")
public class DictItemController {

    /**
     * This one service handles every query, count and write made by the handlers.
     */
    @Autowired
    private IJimuReportDictItemService dictItemService;

    /**
     * 列表
     * @param dictItem
     * @param pageNo
     * @param pageSize
     * @return
     */
    @RequestMapping(value = "/list", method = RequestMethod.GET)
    public Result<JmPage<JimuReportDictItem>> list(JimuReportDictItem dictItem,
                                                   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                                   HttpServletRequest req) {
        // Spring binds query parameters other than pageNo and pageSize onto dictItem, which is
        // passed on as the filter; missing paging values default to page 1 with 10 rows.
        Result<JmPage<JimuReportDictItem>> result = new Result<JmPage<JimuReportDictItem>>();
        JmPage<JimuReportDictItem> page = dictItemService.queryPageList(dictItem, pageNo, pageSize);
        result.setSuccess(true);
        result.setResult(page);
        return result;
    }

    /**
     * 新增
     *
     * @param dictItem
     * @return
     */
    @RequestMapping(value = "/add", method = RequestMethod.POST)
    @CacheEvict(value = {"jmreport:cache:dict", "jmreport:cache:dictTxt"}, allEntries = true)
    public Result<JimuReportDictItem> add(@RequestBody JimuReportDictItem dictItem, HttpServletRequest req) {
        Result<JimuReportDictItem> result = new Result<JimuReportDictItem>();
        // A non-zero count of matching items rejects the request before any timestamp is set or
        // any row is written.
        Boolean aBoolean = checkDictValueUnique(dictItem);
        if (!aBoolean) {
            result.setSuccess(false);
            result.setMessage(JimuI18nUtils.get("jm.api.dictValueDup", "数据值已重复"));
            return result;
        }
        // Save failures are logged and turned into a 500-style result instead of propagating.
        // Because the exception is caught, the method still returns normally and the caches are
        // cleared either way.
        try {
            // The creation time is stamped on the server and replaces whatever the request body
            // carried.
            dictItem.setCreateTime(new Date());
            dictItemService.save(dictItem);
            result.success(JimuI18nUtils.get("jm.api.saveSuccess2", "保存成功！"));
        } catch (Exception e1) {
            log.error(e1.getMessage(), e1);
            result.error500(JimuI18nUtils.get("jm.api.opFailPlain", "操作失败"));
        }
        return result;
    }

    /**
     * 编辑
     *
     * @param dictItem
     * @return
     */
    @RequestMapping(value = "/edit", method = RequestMethod.POST)
    @CacheEvict(value = {"jmreport:cache:dict", "jmreport:cache:dictTxt"}, allEntries = true)
    public Result<JimuReportDictItem> edit(@RequestBody JimuReportDictItem dictItem, HttpServletRequest req) {
        Result<JimuReportDictItem> result = new Result<JimuReportDictItem>();
        Boolean aBoolean = checkDictValueUnique(dictItem);
        if (!aBoolean) {
            result.setSuccess(false);
            result.setMessage(JimuI18nUtils.get("jm.api.dictValueDup", "数据值已重复"));
            return result;
        }
        // The existing row is looked up by the submitted id only after the uniqueness check
        // passes, so a duplicate is reported before a missing entity.
        JimuReportDictItem sysdict = dictItemService.getById(dictItem.getId());
        if (sysdict == null) {
            result.error500(JimuI18nUtils.get("jm.api.entityNotFound", "未找到对应实体"));
        } else {
            dictItem.setUpdateTime(new Date());
            // updateById returns the affected row count; only a positive count sets the success
            // message.
            int i = dictItemService.updateById(dictItem);
            if (i > 0) {
                result.success(JimuI18nUtils.get("jm.api.editSuccess2", "编辑成功!"));
            }
        }
        return result;
    }


    /**
     * 删除
     *
     * @param id
     * @return
     */
    @RequestMapping(value = "/delete", method = RequestMethod.DELETE)
    @CacheEvict(value = {"jmreport:cache:dict", "jmreport:cache:dictTxt"}, allEntries = true)
    public Result<JimuReportDictItem> delete(@RequestParam(name = "id") String id, HttpServletRequest req) {
        Result<JimuReportDictItem> result = new Result<JimuReportDictItem>();
        // Existence is checked first, so an unknown id yields the not-found error instead of a
        // zero-row delete.
        JimuReportDictItem joinSystem = dictItemService.getById(id);
        if (joinSystem == null) {
            result.error500(JimuI18nUtils.get("jm.api.entityNotFound", "未找到对应实体"));
        } else {
            Integer i = dictItemService.removeById(id);
            if (i > 0) {
                result.success(JimuI18nUtils.get("jm.api.deleteSuccess", "删除成功!"));
            }
        }
        return result;
    }

    /**
     * 批量删除
     *
     * @param ids
     * @return
     */
    @RequestMapping(value = "/deleteBatch", method = RequestMethod.DELETE)
    @CacheEvict(value = {"jmreport:cache:dict", "jmreport:cache:dictTxt"}, allEntries = true)
    public Result<JimuReportDictItem> deleteBatch(@RequestParam(name = "ids") String ids) {
        Result<JimuReportDictItem> result = new Result<JimuReportDictItem>();
        // Null, empty or whitespace-only ids are rejected. Otherwise the string is split on
        // commas, so "a1,b2" becomes ["a1","b2"], and String.split drops the trailing empty piece
        // from "a1,b2,".
        if (ids == null || "".equals(ids.trim())) {
            result.error500(JimuI18nUtils.get("jm.api.paramUnknown", "参数不识别！"));
        } else {
            this.dictItemService.removeByIds(Arrays.asList(ids.split(",")));
            result.success(JimuI18nUtils.get("jm.api.deleteSuccess", "删除成功!"));
        }
        return result;
    }

    /**
     * 校验dict_value 在字典ID下是否唯一
     *
     * @param dictItem
     * @return true-->唯一；false-->不唯一
     */
    public Boolean checkDictValueUnique(JimuReportDictItem dictItem) {
        // Passes the whole entity to the service's count, so the criteria are whatever fields it
        // has set; returns true only when the count is zero.
        int num = 0;
        num = this.dictItemService.count(dictItem);
        if (num == 0) {
            return true;
        } else {
            return false;
        }

    }

}
