/*
 * Serves the REST endpoints under /drag/category for a tree of categories and for its recycle bin.
 * Each handler binds request parameters or a JSON body into an entity. Depending on the configured
 * SaaS mode, it may narrow that entity to the current user or tenant, then hands it to
 * IJimuDragCategoryService and wraps the outcome in a Result. Deletion has two stages. deleteById
 * and reductionById only switch the delete flag between the value the tree query filters on and
 * the value the recycle-bin queries filter on. physicalDelete and clearRecovery remove records
 * through the service.
 */
package org.jeecg.modules.drag.controller;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.drag.config.common.Result;
import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.drag.constant.DragCommonConstants;
import org.jeecg.modules.drag.entity.JimuDragCategory;
import org.jeecg.modules.drag.service.IJimuDragCategoryService;
import org.jeecg.modules.drag.util.DragCommonUtil;
import org.jeecg.modules.drag.util.DragTokenUtil;
import org.jeecg.modules.drag.vo.OnlDragRecycleVo;
import org.jeecg.modules.drag.vo.TreeModel;
import org.jeecg.modules.jmreport.common.annotation.RequiresPermissions;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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

@RestController("jimuDragCategoryController")
@RequestMapping("/drag/category")
public class JimuDragCategoryController {
    private static final Logger log = LoggerFactory.getLogger(JimuDragCategoryController.class);
    @Autowired
    private IJimuDragCategoryService categoryService;
    @Lazy
    @Autowired
    private JmReportTokenClient onlDragTokenClient;
    @Autowired
    private JmReportBaseConfig jmBaseConfig;

    /**
     * 分类列表查询
     */
    @GetMapping(value = "/list")
    public Result<List<TreeModel>> list(JimuDragCategory category,
                                        HttpServletRequest req) {
        Result<List<TreeModel>> result = new Result<>();
        // In "created" mode the tree is limited to the caller's own categories; the second
        // argument is the text passed to getString as its fallback when no username comes back.
        if ("created".equals(jmBaseConfig.getSaasMode())) {
            String username = DragCommonUtil.getString(onlDragTokenClient.getUsername(req), "获取不到用户账号");
            category.setCreateBy(username);
        }
        // In "tenant" mode the tenant id is taken from the request token and stored as a string,
        // with "-1" given as the fallback. Both checks test the same mode value, so at most one of
        // them applies.
        if ("tenant".equals(jmBaseConfig.getSaasMode())) {
            String tenantId = DragCommonUtil.getString(DragTokenUtil.getUserToken(req), "-1");
            category.setTenantId(tenantId);
        }
        // Only rows carrying this flag are listed; deleteById writes the other value, which moves
        // a category out of this tree and into the recycle-bin queries.
        category.setDelFlag(DragCommonConstants.ZERO_VALUE_INT);
        String sourceType = category.getSourceType();
        // A missing source type defaults to "drag", so a request without sourceType lists the same
        // categories as one sending sourceType=drag.
        if (DragCommonUtil.isEmpty((Object) sourceType)) {
            category.setSourceType("drag");
        }
        List<TreeModel> list = categoryService.queryList(category);
        result.setSuccess(true);
        result.setResult(list);
        return result;
    }

    /**
     * 回收站分页列表查询
     */
    @GetMapping(value = "/queryRecycleList")
    public Result<DragPage<OnlDragRecycleVo>> queryRecycleList(OnlDragRecycleVo recycleVo,
                                                               @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                               @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                                               HttpServletRequest req) {
        Result<DragPage<OnlDragRecycleVo>> result = new Result<>();
        String username = onlDragTokenClient.getUsername(req);
        // Unlike list, the username is read before the mode check, and the tenant id is converted
        // to an int because the recycle view object holds it as an integer. pageNo and pageSize
        // default to 1 and 10 when absent.
        if ("created".equals(jmBaseConfig.getSaasMode())) {
            recycleVo.setCreateBy(username);
        } else if ("tenant".equals(jmBaseConfig.getSaasMode())) {
            int tenantId = DragCommonUtil.getInt(DragTokenUtil.getUserToken(req));
            recycleVo.setTenantId(tenantId);
        }
        // Restricts the page to soft-deleted rows, using the same flag value that deleteById
        // writes.
        recycleVo.setDelFlag(DragCommonConstants.ONE_VALUE);
        DragPage<OnlDragRecycleVo> list = categoryService.queryRecycleList(recycleVo, pageNo, pageSize);
        result.setSuccess(true);
        result.setResult(list);
        return result;
    }

    /**
     * 回收站数量查询
     */
    @GetMapping(value = "/queryRecycleCount")
    public Result<Map<String, Integer>> queryRecycleCount(OnlDragRecycleVo recycleVo, HttpServletRequest req) {
        Result<Map<String, Integer>> result = new Result<>();
        String username = onlDragTokenClient.getUsername(req);
        // Uses the same owner, tenant and delete-flag filter as queryRecycleList, so the count is
        // taken over the same scope as the paged list.
        if ("created".equals(jmBaseConfig.getSaasMode())) {
            recycleVo.setCreateBy(username);
        } else if ("tenant".equals(jmBaseConfig.getSaasMode())) {
            int tenantId = DragCommonUtil.getInt(DragTokenUtil.getUserToken(req));
            recycleVo.setTenantId(tenantId);
        }
        recycleVo.setDelFlag(DragCommonConstants.ONE_VALUE);
        Map<String, Integer> list = categoryService.queryRecycleCount(recycleVo);
        result.setSuccess(true);
        result.setResult(list);
        return result;
    }

    /**
     * 添加
     */
    @PostMapping(value = "/add")
    public Result<JimuDragCategory> add(@RequestBody JimuDragCategory category, HttpServletRequest req) {
        Result<JimuDragCategory> result = new Result<>();
        // The body is saved as received, with no owner or tenant stamped here, and the same object
        // is returned as the result.
        categoryService.save(category);
        result.setSuccess(true);
        result.success("添加子节点成功！");
        result.setResult(category);
        return result;
    }

    /**
     * 编辑
     */
    @PostMapping(value = "/edit")
    public Result<JimuDragCategory> edit(@RequestBody JimuDragCategory category) {
        Result<JimuDragCategory> result = new Result<>();
        // The record is looked up first, so an unknown id produces a 500-style error instead of an
        // update; on that path the submitted body is still echoed back as the result.
        JimuDragCategory reportCategory = categoryService.getById(category.getId());
        if (reportCategory == null) {
            result.error500("未找到对应数据，更新失败");
        } else {
            category.setId(reportCategory.getId());
            // The update time is set on the server rather than taken from the client body.
            category.setUpdateTime(new Date());
            categoryService.updateById(category);
            result.success("修改成功!");
        }
        result.setResult(category);
        return result;
    }

    /**
     * 还原数据
     */
    @PostMapping(value = "/reductionById")
    public Result<JimuDragCategory> reductionById(@RequestParam(name = "id", required = true) String id) {
        Result<JimuDragCategory> result = new Result<>();
        // Restores a recycled category by setting the flag back to the value that list filters on;
        // the service returns the category it updated.
        JimuDragCategory jimuDragCategory = categoryService.updateDelFlag(DragCommonConstants.ZERO_VALUE_INT, id);
        result.setSuccess(true);
        result.setMessage("还原成功！");
        result.setResult(jimuDragCategory);
        return result;
    }

    /**
     * 通过id查询
     */
    @GetMapping(value = "/getById")
    public Result<JimuDragCategory> getById(@RequestParam("id") String id) {
        JimuDragCategory reportCategory = categoryService.getById(id);
        return Result.OK(reportCategory);
    }

    /**
     * Returns the per-id counts from the service as a map from names to integers.
     */
    @GetMapping(value = "/queryCountById")
    public Result<Map<String, Integer>> queryCountById(@RequestParam("id") String id) {
        Map<String, Integer> map = categoryService.queryCountById(id);
        return Result.OK(map);
    }

    /**
     * 删除
     */
    @DeleteMapping(value = "/deleteById")
    public Result<JimuDragCategory> deleteById(@RequestParam(name = "id") String id) {
        Result<JimuDragCategory> result = new Result<>();
        // Soft delete: the row is kept and only flagged, so it shows up in queryRecycleList and
        // can be restored through reductionById.
        JimuDragCategory jimuDragCategory = categoryService.updateDelFlag(DragCommonConstants.ONE_VALUE, id);
        result.setSuccess(true);
        result.setMessage("删除成功！");
        result.setResult(jimuDragCategory);
        return result;
    }

    /**
     * 彻底删除
     */
    @RequestMapping(value = "/physicalDelete", method = RequestMethod.DELETE)
    public Result<?> physicalDelete(@RequestParam(name = "id", required = true) String id) {
        // Permanent removal that bypasses the recycle bin; there is no existence check here, so
        // the success message is returned unless the service throws.
        categoryService.physicalDelete(id);
        return Result.OK("彻底删除成功");
    }

    /**
     * 清空回收站
     */
    @RequiresPermissions("onl:drag:clear:recovery")
    @RequestMapping(value = "/clearRecovery", method = RequestMethod.POST)
    public Result<?> clearRecovery(@RequestBody JimuDragCategory category,
                                   HttpServletRequest req) {
        // The owner and tenant filter mirrors list, including the "-1" tenant fallback. The delete
        // flag is forced to the recycled value, so the service receives only the recycle-bin
        // filter for the caller's scope.
        String username = onlDragTokenClient.getUsername(req);
        log.debug("进入设计器列表，Saas模式: " + jmBaseConfig.getSaasMode());
        if ("created".equals(jmBaseConfig.getSaasMode())) {
            category.setCreateBy(username);
        } else if ("tenant".equals(jmBaseConfig.getSaasMode())) {
            String tenantId = DragCommonUtil.getString(DragTokenUtil.getUserToken(req), "-1");
            category.setTenantId(tenantId);
        }
        category.setDelFlag(DragCommonConstants.ONE_VALUE);
        categoryService.clearRecovery(category);
        return Result.OK("清空回收站成功");
    }
}
