/*
 * Exposes HTTP endpoints under /jmreport/dict for report dictionaries: paged listing, a paged view
 * of system dictionaries fetched through the token client, create, edit, logical delete and
 * restore, and physical deletion. The configured SaaS mode decides the scope. "created" ties
 * listing and code-uniqueness checks to the requesting user, "tenant" ties them to the current
 * tenant id, and any other value applies no scoping. Deletion works in two stages: delete and
 * deleteBatch set the delete flag, deleteList shows flagged rows, and back, batchRevert,
 * batchRealDelete and thoroughDelete restore or remove rows. Endpoints that carry a cache eviction
 * clear all entries of both dictionary caches after returning normally.
 */
package org.jeecg.modules.jmreport.desreport.controller;

import javax.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.jeecg.modules.jmreport.common.constant.DelFlagConstant;
import org.jeecg.modules.jmreport.common.util.JimuI18nUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.JmSysDictModel;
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

@RestController("jimuReportDictController")
@RequestMapping("/jmreport/dict")
public class DictController {

    /**
     * Persistence, the scoped code counts and the delete-flag updates all go through this service.
     */
    @Autowired
    private IJimuReportDictService dictService;

    /**
     * Supplies the current username, tenant id and token, and fetches the system dictionary pages.
     */
    @Autowired
    private JmReportTokenClient jimuTokenClient;

    /**
     * Provides the SaaS mode string that several handlers compare against "created" and "tenant".
     */
    @Autowired
    private JmReportBaseConfig jmBaseConfig;

    /******字典的增删改查*******/
    /**
     * 分页列表查询
     *
     * @param report
     * @param pageNo
     * @param pageSize
     * @return
     */
    @GetMapping("/list")
    public Result<JmPage<JimuReportDict>> list(
            JimuReportDict report,
            @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
            @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize, HttpServletRequest req) {
        // Filters come from query parameters bound onto report. In the scoped modes, the createBy
        // or tenantId set below replaces whatever value the caller sent.
        Result<JmPage<JimuReportDict>> result = new Result<JmPage<JimuReportDict>>();

        // 创建人登录模式，列表数据只允许查看自己创建的
        if ("created".equals(jmBaseConfig.getSaasMode())) {
            String username = OkConvertUtils.getString(jimuTokenClient.getUsername(req), "获取不到用户账号");
            report.setCreateBy(username);
        }
        // 租户模式下，列表只允许查看当前租户
        if ("tenant".equals(jmBaseConfig.getSaasMode())) {
            String tenantId = OkConvertUtils.getString(jimuTokenClient.getTenantId(), "获取不到租户ID");
            report.setTenantId(tenantId);
        }
        // For every mode, the delete flag on the filter entity is forced to not-deleted,
        // overriding any value the caller sent.
        report.setDelFlag(DelFlagConstant.NOT_DELETED);
        JmPage<JimuReportDict> page = dictService.queryPageList(report, pageNo, pageSize);
        result.setSuccess(true);
        result.setResult(page);
        return result;
    }

    /**
     * 系统字典分页列表
     *
     * @param dictCode
     * @param dictName
     * @return
     */
    @GetMapping("/sysList")
    public Result<JmPage<JmSysDictModel>> sysList(
            @RequestParam(name = "dictName", required = false) String dictName,
            @RequestParam(name = "dictCode", required = false) String dictCode,
            @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
            @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize) {
        // The token client receives the current token and the optional name and code filters. When
        // it returns null, an empty page that echoes the request is built instead: pageNo=2 and
        // pageSize=10 yield page 2, size 10, total 0 with an empty record list. The caller
        // therefore always receives a page object.
        JmPage<JmSysDictModel> page = jimuTokenClient.getSysDictList(jimuTokenClient.getToken(), dictName, dictCode, pageNo, pageSize);
        if (null == page) {
            page = new JmPage<JmSysDictModel>();
            page.setPageNo(pageNo);
            page.setPageSize(pageSize);
            page.setTotal(0);
            page.setRecords(new ArrayList<JmSysDictModel>());
        }
        return Result.OK(page);
    }

    /**
     * 添加
     *
     * @param reportDict
     * @return
     */
    @PostMapping("/add")
    public Result<JimuReportDict> add(@RequestBody JimuReportDict reportDict, HttpServletRequest req) {
        Result<JimuReportDict> result = new Result<JimuReportDict>();
        Integer dictCount;
        // The username is read once, whatever the mode. It is used for the "created" uniqueness
        // check and as createBy on the saved row.
        String username = jimuTokenClient.getUsername(req);
        // 创建人登录模式，只校验自己创建的字典编码是否重复
        if ("created".equals(jmBaseConfig.getSaasMode())) {
            dictCount = dictService.getDictCountByCreateBy(reportDict.getDictCode(), username);
        } else if ("tenant".equals(jmBaseConfig.getSaasMode())) {
            String tenantId = OkConvertUtils.getString(jimuTokenClient.getTenantId(), "获取不到租户ID");
            reportDict.setTenantId(tenantId);
            dictCount = dictService.getDictCountByTenantId(reportDict.getDictCode(), tenantId);
        } else {
            dictCount = dictService.getDictCount(reportDict.getDictCode());
        }
        // Any existing dictionary with the same code in the chosen scope blocks the save;
        // dictCount is an Integer and is unboxed here.
        if (dictCount > 0) {
            result.setSuccess(false);
            result.setMessage(JimuI18nUtils.get("jm.api.dictCodeExists", "字典编码已存在！"));
            return result;
        }
        // Server-side values replace anything in the body: creation time, not-deleted flag,
        // creator and type. Type is given the same constant as the not-deleted flag.
        reportDict.setCreateTime(new Date());
        reportDict.setDelFlag(DelFlagConstant.NOT_DELETED);
        reportDict.setCreateBy(username);
        reportDict.setType(DelFlagConstant.NOT_DELETED);
        dictService.save(reportDict);
        result.setSuccess(true);
        result.success(JimuI18nUtils.get("jm.api.saveSuccess2", "保存成功！"));
        return result;

    }

    /**
     * 编辑
     *
     * @param reportDict
     * @return
     */
    @CacheEvict(value = {"jmreport:cache:dict", "jmreport:cache:dictTxt"}, allEntries = true)
    @PostMapping("/edit")
    public Result<JimuReportDict> edit(@RequestBody JimuReportDict reportDict, HttpServletRequest req) {
        Result<JimuReportDict> result = new Result<JimuReportDict>();
        // The row is loaded before the uniqueness check but only tested after it, so a duplicate
        // code is reported even when the id matches no row.
        JimuReportDict sysdict = dictService.getById(reportDict.getId());
        Integer dictCount;
        // Each edit-time count receives the record's own id along with the code and is scoped by
        // mode the same way as in add.
        if ("created".equals(jmBaseConfig.getSaasMode())) {
            String username = OkConvertUtils.getString(jimuTokenClient.getUsername(req), "获取不到用户账号");
            dictCount = dictService.getEditDictCountByCreateBy(reportDict.getDictCode(), reportDict.getId(), username);
        } else if ("tenant".equals(jmBaseConfig.getSaasMode())) {
            String tenantId = OkConvertUtils.getString(jimuTokenClient.getTenantId(), "获取不到租户ID");
            dictCount = dictService.getEditDictCountByTenantId(reportDict.getDictCode(), reportDict.getId(), tenantId);
        } else {
            dictCount = dictService.getEditDictCount(reportDict.getDictCode(), reportDict.getId());
        }
        if (dictCount > 0) {
            result.setSuccess(false);
            result.setMessage(JimuI18nUtils.get("jm.api.dictCodeExists", "字典编码已存在！"));
            return result;
        }
        if (sysdict == null) {
            result.error500(JimuI18nUtils.get("jm.api.entityNotFound", "未找到对应实体"));
        } else {
            // On every edit the type is reset and the update time stamped; success is set only
            // when updateById reports at least one changed row.
            reportDict.setType(DelFlagConstant.NOT_DELETED);
            reportDict.setUpdateTime(new Date());
            int i = dictService.updateById(reportDict);
            if (i > 0) {
                result.success(JimuI18nUtils.get("jm.api.editSuccess2", "编辑成功!"));
            }
        }
        return result;
    }

    /**
     * 逻辑删除
     *
     * @param id
     * @return
     */
    @DeleteMapping("/delete")
    public Result<JimuReportDict> delete(@RequestParam(name = "id") String id) {
        Result<JimuReportDict> result = new Result<JimuReportDict>();
        // Logical delete only sets the flag for this id. Zero affected rows, for example from an
        // unknown id, yields the delete-failed error.
        int i = dictService.updateDictDelFlag(DelFlagConstant.DELETED, id);
        if (i > 0) {
            result.success(JimuI18nUtils.get("jm.api.deleteSuccess", "删除成功!"));
        } else {
            result.error500(JimuI18nUtils.get("jm.api.deleteFail", "删除失败!"));
        }
        return result;
    }

    /**
     * 彻底删除一个数据字典
     * @param id
     * @return
     */
    @DeleteMapping("/thoroughDelete")
    @CacheEvict(value = {"jmreport:cache:dict", "jmreport:cache:dictTxt"}, allEntries = true)
    public Result<?> thoroughDelete(@RequestParam(name = "id") String id) {
        try {
            // Any exception from the physical delete is printed and turned into an error result.
            // Because it is caught, the method returns normally and the caches are still cleared.
            dictService.deleteOneDictPhysically(id);
            // The inner lookup of the same key serves as the default text for the outer lookup.
            return Result.OK(JimuI18nUtils.get("jm.api.deleteSuccess", JimuI18nUtils.get("jm.api.deleteSuccess", "删除成功!")), null);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error(JimuI18nUtils.get("jm.api.deleteFail", "删除失败!"));
        }
    }

    /**
     * 批量删除
     *
     * @param ids
     * @return
     */
    @DeleteMapping("/deleteBatch")
    @CacheEvict(value = {"jmreport:cache:dict", "jmreport:cache:dictTxt"}, allEntries = true)
    public Result<JimuReportDict> deleteBatch(@RequestParam(name = "ids") String ids) {
        Result<JimuReportDict> result = new Result<JimuReportDict>();
        // Empty ids are rejected. Otherwise the comma-separated string is passed on unsplit, and
        // the service flags those dictionaries as deleted.
        if (OkConvertUtils.isEmpty(ids)) {
            result.error500(JimuI18nUtils.get("jm.api.paramUnknown", "参数不识别！"));
        } else {
            this.dictService.updateDelFlagByIds(ids);
            result.success(JimuI18nUtils.get("jm.api.deleteSuccess", "删除成功!"));
        }
        return result;
    }

    /**
     * 清空字典缓存
     *
     * @return
     */
    @GetMapping("/refleshCache")
    @CacheEvict(value = {"jmreport:cache:dict", "jmreport:cache:dictTxt"}, allEntries = true)
    public Result<String> refreshCache(HttpServletRequest request) {
        // Calling this endpoint is what clears both dictionary caches; the body only returns the
        // success message.
        Result<String> result = new Result<String>();
        String username = jimuTokenClient.getUsername(request);
        return Result.OK(JimuI18nUtils.get("jm.api.refreshCacheSuccess", "刷新缓存成功!"));
    }

    /**
     * 逻辑删除中的列表
     *
     * @return
     */
    @GetMapping("/deleteList")
    public Result<List<JimuReportDict>> deleteList(HttpServletRequest req) {
        // Each scope value stays an empty string when its mode does not apply, and both are always
        // passed to queryDeleteList.
        String username = "";
        Result<List<JimuReportDict>> result = new Result<List<JimuReportDict>>();
        // 创建人登录模式，列表数据只允许查看自己创建的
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
     * 取回已删除的数据
     *
     * @param reportDict
     * @return
     */
    @PostMapping("/back")
    @CacheEvict(value = {"jmreport:cache:dict", "jmreport:cache:dictTxt"}, allEntries = true)
    public Result<?> back(@RequestBody JimuReportDict reportDict) {
        try {
            // Restores one dictionary by setting its flag back to not-deleted. The returned row
            // count is not examined; only an exception produces the error result.
            dictService.updateDictDelFlag(DelFlagConstant.NOT_DELETED, reportDict.getId());
            return Result.OK(JimuI18nUtils.get("jm.api.revertSuccess", "取回成功!"), null);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error(JimuI18nUtils.get("jm.api.opFail", "操作失败!"));
        }
    }

    /**
     * 批量取回
     *
     * @param ids
     * @return
     */
    @PostMapping("/batchRevert")
    @CacheEvict(value = {"jmreport:cache:dict", "jmreport:cache:dictTxt"}, allEntries = true)
    public Result<?> batchRevert(@RequestParam(name = "ids") String ids) {
        try {
            // ids is split on commas, so "7,8" becomes ["7","8"] and an empty string becomes a
            // single empty element. Any exception is printed and returned as the operation-failed
            // result.
            dictService.updateBatchDictDelFlag(Arrays.asList(ids.split(",")));
            return Result.OK(JimuI18nUtils.get("jm.api.revertSuccess", "取回成功!"), null);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error(JimuI18nUtils.get("jm.api.opFail", "操作失败!"));
        }
    }

    /**
     * 删除逻辑删除中的数据，即物理删除
     *
     * @param ids
     * @return
     */
    @DeleteMapping("/batchRealDelete")
    @CacheEvict(value = {"jmreport:cache:dict", "jmreport:cache:dictTxt"}, allEntries = true)
    public Result<?> batchRealDelete(@RequestParam(name = "ids") String ids) {
        try {
            // Uses the same comma split as batchRevert; the listed ids are removed physically, and
            // failures become the operation-failed result.
            dictService.batchRealDelete(Arrays.asList(ids.split(",")));
            return Result.OK(JimuI18nUtils.get("jm.api.batchDeleteSuccess", "批量删除成功!"), null);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error(JimuI18nUtils.get("jm.api.opFail", "操作失败!"));
        }

    }
}
