/*
 * Provides CRUD and recycle-bin endpoints for report dictionaries under /jmreport/dict, delegating
 * persistence to IJimuReportDictService. Deletion has two stages: delete and deleteBatch set the
 * deleted flag, and deleteList shows the flagged entries. From there, back and batchRevert clear
 * the flag again, while thoroughDelete and batchRealDelete remove the rows. The list and
 * recycle-bin queries read the SaaS mode from JmReportBaseConfig and restrict results to the
 * current creator or tenant, taken from JmReportTokenClient. Most write endpoints clear both
 * dictionary caches wholesale, so cached lookups do not outlive the change.
 */
package org.jeecg.modules.jmreport.desreport.testdata;

import javax.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.jeecg.modules.jmreport.common.constant.DelFlagConstant;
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
 * @Description: 系统字典表
 */
@RestController("jimuReportDictController")
@RequestMapping("/jmreport/dict")
public class DictController {

    @Autowired
    private IJimuReportDictService dictService;

    @Autowired
    private JmReportTokenClient jimuTokenClient;

    /**
     * Source of the SaaS mode string; only the values created and tenant change behaviour in this
     * controller.
     */
    @Autowired
    private JmReportBaseConfig jmBaseConfig;

    /**
     * 分页列表查询
     */
    @GetMapping(value = "/list")
    public Result<JmPage<JimuReportDict>> listDicts(JimuReportDict jimuReportDict,
                                @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                HttpServletRequest req) {
        Result<JmPage<JimuReportDict>> result = new Result<JmPage<JimuReportDict>>();
        // In created mode the filter is narrowed to the caller's username, with a placeholder text
        // passed as getString's default. The two mode checks are independent equals tests, so an
        // unset mode applies neither filter.
        if("created".equals(jmBaseConfig.getSaasMode())){
            jimuReportDict.setCreateBy(OkConvertUtils.getString(jimuTokenClient.getUsername(req), "获取不到用户账号"));
        }
        if("tenant".equals(jmBaseConfig.getSaasMode())){
            jimuReportDict.setTenantId(OkConvertUtils.getString(jimuTokenClient.getTenantId(), "获取不到租户ID"));
        }
        // Forcing the not-deleted flag keeps recycle-bin entries out of the normal list, whatever
        // the client sent.
        jimuReportDict.setDelFlag(DelFlagConstant.NOT_DELETED);
        JmPage<JimuReportDict> pageList = dictService.queryPageList(jimuReportDict, pageNo, pageSize);
        result.setSuccess(true);
        result.setResult(pageList);
        return result;
    }

    /**
     * 添加字典
     */
    @PostMapping(value = "/add")
    public Result<JimuReportDict> addDict(@RequestBody JimuReportDict jimuReportDict, HttpServletRequest req) {
        Result<JimuReportDict> result = new Result<JimuReportDict>();
        String username = jimuTokenClient.getUsername(req);
        // The dict code is checked for an existing match before any field is set, so a duplicate
        // returns early with success false and nothing saved.
        int count = dictService.getDictCount(jimuReportDict.getDictCode());
        if (count > 0) {
            result.setSuccess(false);
            result.setMessage("字典编码已存在！");
            return result;
        }
        jimuReportDict.setCreateTime(new Date());
        // Both delFlag and type receive the NOT_DELETED constant; createBy comes from the token,
        // not from the body.
        jimuReportDict.setDelFlag(DelFlagConstant.NOT_DELETED);
        jimuReportDict.setCreateBy(username);
        jimuReportDict.setType(DelFlagConstant.NOT_DELETED);
        dictService.save(jimuReportDict);
        result.setSuccess(true);
        result.success("保存成功！");
        return result;
    }

    /**
     * 编辑字典
     */
    @PostMapping(value = "/edit")
    @CacheEvict(value = {"jmreport:cache:dict", "jmreport:cache:dictTxt"}, allEntries = true)
    public Result<JimuReportDict> editDict(@RequestBody JimuReportDict jimuReportDict) {
        Result<JimuReportDict> result = new Result<JimuReportDict>();
        // The stored row is fetched first, but the duplicate-code check below runs before its null
        // test, so a clash reports as a duplicate even for an unknown id.
        JimuReportDict dict = dictService.getById(jimuReportDict.getId());
        //判断字典编码是否存在(编辑场景)
        int count2 = dictService.getEditDictCount(jimuReportDict.getDictCode(), jimuReportDict.getId());
        if (count2 > 0) {
            result.setSuccess(false);
            result.setMessage("字典编码已存在！");
            return result;
        }
        // When the id matches no row, a 500 result is returned and no update is attempted.
        if (dict == null) {
            result.error500("未找到对应实体");
        } else {
            jimuReportDict.setType(DelFlagConstant.NOT_DELETED);
            jimuReportDict.setUpdateTime(new Date());
            // updateById returns an affected-row count, and only a positive count sets the success
            // message.
            int ok = dictService.updateById(jimuReportDict);
            if (ok > 0) {
                result.success("编辑成功!");
            }
        }

        return result;
    }

    /**
     * 删除字典
     */
    @DeleteMapping(value = "/delete")
    public Result<JimuReportDict> deleteDict(@RequestParam(name = "id") String id) {
        Result<JimuReportDict> result = new Result<JimuReportDict>();
        // Soft delete: the row stays and only its flag changes, so it shows up in deleteList and
        // can be restored. Zero affected rows, for example for an unknown id, yields a 500 result.
        if(dictService.updateDictDelFlag(DelFlagConstant.DELETED, id) > 0){
            result.success("删除成功!");
        }else{
            result.error500("删除失败!");
        }
        return result;
    }

    /**
     * 彻底删除字典(包含子项)
     */
    @DeleteMapping(value = "/thoroughDelete")
    @CacheEvict(value = {"jmreport:cache:dict", "jmreport:cache:dictTxt"}, allEntries = true)
    public Result<?> thoroughDeleteDict(@RequestParam(name = "id") String id) {
        // Any exception from the physical delete is printed and turned into an error result.
        // Because the method still returns normally, the cache eviction runs even on failure.
        try {
            dictService.deleteOneDictPhysically(id);
            return Result.OK("删除成功!", null);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error("删除失败!");
        }
    }

    /**
     * 通过id批量删除
     */
    @DeleteMapping(value = "/deleteBatch")
    @CacheEvict(value = {"jmreport:cache:dict", "jmreport:cache:dictTxt"}, allEntries = true)
    public Result<JimuReportDict> deleteDictBatch(@RequestParam(name = "ids") String ids) {
        Result<JimuReportDict> result = new Result<JimuReportDict>();
        // Null or empty ids gives a 500 result; otherwise the whole comma-separated string is
        // handed to the service as is.
        if (OkConvertUtils.isEmpty(ids)) {
            result.error500("参数不识别！");
        } else {
            this.dictService.updateDelFlagByIds(ids);
            result.success("删除成功!");
        }
        return result;
    }

    /**
     * 刷新所有缓存
     */
    @GetMapping(value = "/refleshCache")
    @CacheEvict(value = {"jmreport:cache:dict", "jmreport:cache:dictTxt"}, allEntries = true)
    public Result<String> refreshDictCache(HttpServletRequest request) {
        Result<String> result = new Result<String>();
        String username = jimuTokenClient.getUsername(request);
        // The body does no work; clearing both caches through the CacheEvict annotation is the
        // whole effect of this endpoint.
        return Result.OK("刷新缓存成功!");
    }

    /**
     * 分页列表查询，进入回收站
     */
    @GetMapping(value = "/deleteList")
    public Result<List<JimuReportDict>> listDeletedDicts(HttpServletRequest req) {
        String username = "";
        Result<List<JimuReportDict>> result = new Result<List<JimuReportDict>>();
        // The filters mirror listDicts, but here empty strings stand for no filter instead of
        // unset entity fields.
        if("created".equals(jmBaseConfig.getSaasMode())){
            username = OkConvertUtils.getString(jimuTokenClient.getUsername(req), "获取不到用户账号");
        }
        String tenantId = "";
        if("tenant".equals(jmBaseConfig.getSaasMode())){
            tenantId = OkConvertUtils.getString(jimuTokenClient.getTenantId(), "获取不到租户ID");
        }
        List<JimuReportDict> pageList = dictService.queryDeleteList(username, tenantId);
        result.setSuccess(true);
        result.setResult(pageList);
        return result;
    }

    /**
     * 将字典恢复
     */
    @PostMapping(value = "/back")
    @CacheEvict(value = {"jmreport:cache:dict", "jmreport:cache:dictTxt"}, allEntries = true)
    public Result<?> revertDict(@RequestBody JimuReportDict jimuReportDict) {
        try {
            // Restoring clears the deleted flag; the affected-row count is ignored, so only an
            // exception produces the error result.
            dictService.updateDictDelFlag(DelFlagConstant.NOT_DELETED, jimuReportDict.getId());
            return Result.OK("取回成功!", null);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error("操作失败!");
        }
    }

    /**
     * 将字典恢复，批量恢复
     */
    @PostMapping(value = "/batchRevert")
    @CacheEvict(value = {"jmreport:cache:dict", "jmreport:cache:dictTxt"}, allEntries = true)
    public Result<?> batchRevertDicts(@RequestParam(name = "ids") String ids) {
        try {
            // ids is split on commas, for example "3,7" becomes [3, 7]; a missing ids parameter is
            // rejected by Spring before this method runs.
            dictService.updateBatchDictDelFlag(Arrays.asList(ids.split(",")));
            return Result.OK("取回成功!", null);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error("操作失败!");
        }
    }

    /**
     * 批量删除(从回收站)
     */
    @DeleteMapping(value = "/batchRealDelete")
    @CacheEvict(value = {"jmreport:cache:dict", "jmreport:cache:dictTxt"}, allEntries = true)
    public Result<?> batchRealDeleteDicts(@RequestParam(name = "ids") String ids) {
        try {
            // Rows are removed permanently by the id list, leaving nothing for back or batchRevert
            // to restore.
            dictService.batchRealDelete(Arrays.asList(ids.split(",")));
            return Result.OK("批量删除成功!", null);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error("操作失败!");
        }
    }
}
