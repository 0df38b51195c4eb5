/*
 * Exposes HTTP endpoints under /jmreport/dict for managing report data dictionaries: paged
 * listing, adding, editing, soft delete into a recycle bin, restoring, and permanent deletion.
 * Each scoped handler reads the SaaS mode from the base config. In "created" mode, lookups and
 * duplicate checks are limited to the caller's username from the token client. In "tenant" mode
 * they are limited to the current tenant id, and otherwise they span all dictionaries. Soft delete
 * only flips the delete flag, so the recycle-bin list, restore and permanent-delete endpoints work
 * on rows the normal list hides. Most changing handlers carry @CacheEvict with allEntries, which
 * empties both dictionary caches once they return.
 */
package org.jeecg.modules.jmreport.desreport.controller;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.jmreport.common.constant.CommonConstant;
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
 * 积木报表数据字典控制器
 *
 */
@RestController("jimuReportDictController")
@RequestMapping("/jmreport/dict")
public class JimuReportDictController {

    /**
     * Performs every dictionary query and write; this controller only adds scoping, flags and the
     * Result wrapping.
     */
    @Autowired
    private IJimuReportDictService dictService;
    /**
     * Supplies the caller's username, read from the request, and the current tenant id.
     */
    @Autowired
    private JmReportTokenClient jimuTokenClient;
    /**
     * Holds the SaaS mode string that every scoping branch compares against.
     */
    @Autowired
    private JmReportBaseConfig jmBaseConfig;

    /**
     * 查询
     */
    @GetMapping(value = "/list")
    public Result<JmPage<JimuReportDict>> listDicts(JimuReportDict report,
                                                    @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
                                                    @RequestParam(name="pageSize", defaultValue="10") Integer pageSize, HttpServletRequest req)
    {
        Result<JmPage<JimuReportDict>> result = new Result<JmPage<JimuReportDict>>();
        // Fields set on the incoming example object become filters for the page query, so in
        // "created" mode only the caller's own dictionaries come back.
        if ("created".equals(jmBaseConfig.getSaasMode())) {
            String username = OkConvertUtils.getString(jimuTokenClient.getUsername(req), "获取不到用户账号");
            report.setCreateBy(username);
        }
        // A mode string can equal only one of the two values, so at most one of creator or tenant
        // id is added as a filter.
        if ("tenant".equals(jmBaseConfig.getSaasMode())) {
            String tenantId = OkConvertUtils.getString(jimuTokenClient.getTenantId(), "获取不到租户ID");
            report.setTenantId(tenantId);
        }
        // The list is filtered to non-deleted rows, which keeps recycle-bin entries out of it.
        report.setDelFlag(CommonConstant.DEL_FLAG_NORMAL);
        // Paging defaults to pageNo 1 and pageSize 10, so pageNo=2 with pageSize=10 asks for the
        // second block of ten.
        JmPage<JimuReportDict> page = dictService.queryPageList(report, pageNo, pageSize);
        result.setSuccess(true);
        result.setResult(page);
        return result;
    }

    @PostMapping(value = "/add")
    public Result<JimuReportDict> addDict(@RequestBody JimuReportDict reportDict, HttpServletRequest req) {
        Result<JimuReportDict> result = new Result<JimuReportDict>();
        Integer dictCount;
        // The username is read in every mode because it is stored as the creator below, not only
        // used for scoping.
        String username = jimuTokenClient.getUsername(req);
        if ("created".equals(jmBaseConfig.getSaasMode())) {
            // The duplicate check on dictCode uses the same scope as listing: per creator, per
            // tenant, or across all rows.
            dictCount = dictService.getDictCountByCreateBy(reportDict.getDictCode(), username);
        } else if ("tenant".equals(jmBaseConfig.getSaasMode())) {
            String tenantId = OkConvertUtils.getString(jimuTokenClient.getTenantId(), "获取不到租户ID");
            // The tenant id is stamped onto the new row so that later tenant-scoped queries find
            // it.
            reportDict.setTenantId(tenantId);
            dictCount = dictService.getDictCountByTenantId(reportDict.getDictCode(), tenantId);
        } else {
            dictCount = dictService.getDictCount(reportDict.getDictCode());
        }
        // Any existing match, for example a count of 1 for the same code, rejects the add before
        // anything is written.
        if (dictCount > 0) {
            result.setSuccess(false);
            result.setMessage("字典编码已存在！");
            return result;
        }
        reportDict.setCreateTime(new Date());
        reportDict.setDelFlag(CommonConstant.DEL_FLAG_NORMAL);
        reportDict.setCreateBy(username);
        // Type is set from the same constant used for the normal delete flag.
        reportDict.setType(CommonConstant.DEL_FLAG_NORMAL);
        dictService.save(reportDict);
        result.setSuccess(true);
        result.success("保存成功！");
        return result;
    }


    @PostMapping(value = "/edit")
    @CacheEvict(value = { "jmreport:cache:dict", "jmreport:cache:dictTxt" }, allEntries = true)
    public Result<JimuReportDict> editDict(@RequestBody JimuReportDict reportDict, HttpServletRequest req)
    {
        Result<JimuReportDict> result = new Result<JimuReportDict>();
        Integer dictCount;
        // The row is loaded first but is only checked for existence after the duplicate test.
        JimuReportDict sysdict = dictService.getById(reportDict.getId());
        if ("created".equals(jmBaseConfig.getSaasMode())) {
            String username = OkConvertUtils.getString(jimuTokenClient.getUsername(req), "获取不到用户账号");
            // The edit variants also take the dictionary's own id, so a dictionary keeping its
            // code is not counted as its own duplicate.
            dictCount = dictService.getEditDictCountByCreateBy(reportDict.getDictCode(), reportDict.getId(), username);
        } else if ("tenant".equals(jmBaseConfig.getSaasMode())) {
            String tenantId = OkConvertUtils.getString(jimuTokenClient.getTenantId(), "获取不到租户ID");
            dictCount = dictService.getEditDictCountByTenantId(reportDict.getDictCode(), reportDict.getId(),tenantId);
        } else {
            dictCount = dictService.getEditDictCount(reportDict.getDictCode(), reportDict.getId());
        }
        // Because a code clash returns before the existence check, an unknown id with a taken code
        // reports the clash.
        if (dictCount > 0) {
            result.setSuccess(false);
            result.setMessage("字典编码已存在！");
            return result;
        }
        if (sysdict == null)
        {
            result.error500("未找到对应实体");
        }
        else {
            reportDict.setType(CommonConstant.DEL_FLAG_NORMAL);
            reportDict.setUpdateTime(new Date());
            // updateById returns the number of affected rows, and the success message is set only
            // when at least one row changed.
            int i = dictService.updateById(reportDict);
            if(i > 0){
                result.success("编辑成功!");
            }
        }
        return result;
    }


    @DeleteMapping(value = "/delete")
    public Result<JimuReportDict> deleteDict(@RequestParam(name = "id") String id) {
        Result<JimuReportDict> result = new Result<JimuReportDict>();
        // This is a soft delete that marks the row deleted so it moves to the recycle bin. If zero
        // rows are updated, for example with an unknown id, the handler returns a 500 result.
        int i = dictService.updateDictDelFlag(CommonConstant.DEL_FLAG_DELETED, id);
        if(i > 0){
            result.success("删除成功!");
        } else {
            result.error500("删除失败!");
        }
        return result;
    }

    @DeleteMapping(value = "/thoroughDelete")
    @CacheEvict(value = { "jmreport:cache:dict", "jmreport:cache:dictTxt" }, allEntries = true)
    public Result<?> thoroughDeleteDict(@RequestParam(name = "id") String id) {
        try {
            // The row is removed for good. The exception is caught, printed and turned into an
            // error Result, so the method returns normally and the cache eviction still runs.
            dictService.deleteOneDictPhysically(id);
            return Result.OK("删除成功!", null);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error("删除失败!");
        }
    }

    @DeleteMapping(value = "/deleteBatch")
    @CacheEvict(value = { "jmreport:cache:dict", "jmreport:cache:dictTxt" }, allEntries = true)
    public Result<JimuReportDict> deleteDictBatch(@RequestParam(name = "ids") String ids)
    {
        Result<JimuReportDict> result = new Result<JimuReportDict>();
        // Empty ids get a 500 result; otherwise the raw comma-separated string goes to the service
        // as is.
        if(OkConvertUtils.isEmpty(ids))
        {
            result.error500("参数不识别！");
        }
        else
        {
            dictService.updateDelFlagByIds(ids);
            result.success("删除成功!");
        }
        return result;
    }

    /**
     * 刷新数据字典
     */
    @GetMapping(value = "/refleshCache")
    @CacheEvict(value = { "jmreport:cache:dict", "jmreport:cache:dictTxt" }, allEntries = true)
    public Result<String> refreshCache(HttpServletRequest request) {
        Result<String> result = new Result<>();
        String username = jimuTokenClient.getUsername(request);
        // The real work is done by the @CacheEvict annotation, which clears both caches after this
        // returns.
        return Result.OK("刷新缓存成功!");
    }

    /**
     * 查询删除的数据字典
     */
    @GetMapping(value = "/deleteList")
    public Result<List<JimuReportDict>> listDeletedDicts(HttpServletRequest req) {
        // An empty string is passed for whichever of username and tenant id the current mode does
        // not use.
        String username = "";
        Result<List<JimuReportDict>> result = new Result<List<JimuReportDict>>();
        if ("created".equals(jmBaseConfig.getSaasMode())) {
            username = OkConvertUtils.getString(jimuTokenClient.getUsername(req), "获取不到用户账号");
        }
        String tenantId = "";
        if ("tenant".equals(jmBaseConfig.getSaasMode())) {
            tenantId = OkConvertUtils.getString(jimuTokenClient.getTenantId(), "获取不到租户ID");
        }
        List<JimuReportDict> list = dictService.queryDeleteList(username, tenantId);
        result.setSuccess(true);
        result.setResult(list);
        return result;
    }

    /**
     * 从回收站取回
     *
     * @param reportDict
     * @return Result<?>
     */
    @PostMapping(value = "/back")
    @CacheEvict(value = { "jmreport:cache:dict", "jmreport:cache:dictTxt" }, allEntries = true)
    public Result<?> revertDict(@RequestBody JimuReportDict reportDict) {
        try {
            // Setting the flag back to normal returns the row to the regular list.
            dictService.updateDictDelFlag(CommonConstant.DEL_FLAG_NORMAL, reportDict.getId());
            return Result.OK("取回成功!", null);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error("操作失败!");
        }
    }

    /**
     * 批量取回
     *
     * @param ids
     * @return Result<?>
     */
    @PostMapping(value = "/batchRevert")
    @CacheEvict(value = { "jmreport:cache:dict", "jmreport:cache:dictTxt" }, allEntries = true)
    public Result<?> batchRevertDicts(@RequestParam(name = "ids") String ids) {
        try {
            // ids is comma-separated, so "a,b" becomes the list [a, b]; split drops trailing
            // empties, so "a,b," gives the same two ids.
            dictService.updateBatchDictDelFlag(Arrays.asList(ids.split(",")));
            return Result.OK("取回成功!", null);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error("操作失败!");
        }
    }

    /**
     * 批量彻底删除
     *
     * @param ids
     * @return Result<?>
     */
    @DeleteMapping(value = "/batchRealDelete")
    @CacheEvict(value = { "jmreport:cache:dict", "jmreport:cache:dictTxt" }, allEntries = true)
    public Result<?> batchRealDeleteDicts(@RequestParam(name = "ids") String ids) {
        try {
            // The ids are split the same way, and any failure is reported as an error Result
            // rather than thrown.
            dictService.batchRealDelete(Arrays.asList(ids.split(",")));
            return Result.OK("批量删除成功!", null);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error("操作失败!");
        }
    }
}
