/*
 * Serves the REST endpoints under /wms/wmsTaskItem for WmsTaskItem records. Paged listing, lookup
 * by id, create, update, and single or comma-separated batch delete go straight to the injected
 * IWmsTaskItemService. Excel export and import are handed to the inherited JeecgController
 * methods. Retry, manual cancel and manual finish each build a TaskUpdateReq carrying the given id
 * and pass it to WmsApi instead of touching the table here. Handlers keep no state of their own
 * beyond the injected collaborators and wrap every outcome in Result.
 */
package org.jeecg.modules.wms.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.pad.api.WmsApi;
import org.jeecg.modules.pad.api.bean.req.TaskUpdateReq;
import org.jeecg.modules.wms.entity.WmsTaskItem;
import org.jeecg.modules.wms.service.IWmsTaskItemService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

/**
 * @Description: 任务子项
 */
@Api(tags = "任务子项")
@RestController
@RequestMapping("/wms/wmsTaskItem")
public class WmsTaskItemController extends JeecgController<WmsTaskItem, IWmsTaskItemService> {
    private static final Logger log = LoggerFactory.getLogger(WmsTaskItemController.class);
    @Autowired
    private IWmsTaskItemService wmsTaskItemService;
    /**
     * Used only by the three task-command endpoints at the end (retry, cancel, finish); the CRUD
     * endpoints never call it.
     */
    @Resource
    private WmsApi wmsApi;

    /**
     * 分页列表查询
     *
     * @param wmsTaskItem
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @ApiOperation(value = "任务子项-分页列表查询", notes = "任务子项-分页列表查询")
    @GetMapping(value = "/list")
    public Result<IPage<WmsTaskItem>> queryPageList(WmsTaskItem wmsTaskItem,
                                                    @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                    @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                                    HttpServletRequest req) {
        // Both the entity that Spring bound from the query parameters and the raw parameter map go
        // to QueryGenerator, which produces the conditions used for the page query below.
        QueryWrapper<WmsTaskItem> queryWrapper = QueryGenerator.initQueryWrapper(wmsTaskItem, req.getParameterMap());
        // MyBatis-Plus pages count from 1: the defaults pageNo=1 and pageSize=10 return the first
        // ten matching rows, and pageNo=3 with pageSize=20 returns rows 41 to 60.
        Page<WmsTaskItem> page = new Page<WmsTaskItem>(pageNo, pageSize);
        IPage<WmsTaskItem> pageList = wmsTaskItemService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

    /**
     * 添加
     *
     * @param wmsTaskItem
     * @return
     */
    @AutoLog(value = "任务子项-添加")
    @ApiOperation(value = "任务子项-添加", notes = "任务子项-添加")
    @RequiresPermissions("wms:wms_task_item:add")
    @PostMapping(value = "/add")
    public Result<String> add(@RequestBody WmsTaskItem wmsTaskItem) {
        // The boolean returned by save is ignored, so the success message is sent whenever no
        // exception escapes.
        wmsTaskItemService.save(wmsTaskItem);
        return Result.OK("添加成功！");
    }

    /**
     * 编辑
     *
     * @param wmsTaskItem
     * @return
     */
    @AutoLog(value = "任务子项-编辑")
    @ApiOperation(value = "任务子项-编辑", notes = "任务子项-编辑")
    @RequiresPermissions("wms:wms_task_item:edit")
    @RequestMapping(value = "/edit", method = {RequestMethod.PUT, RequestMethod.POST})
    public Result<String> edit(@RequestBody WmsTaskItem wmsTaskItem) {
        // The row to change is located through the id inside the request body, and the returned
        // boolean is not consulted before replying.
        wmsTaskItemService.updateById(wmsTaskItem);
        return Result.OK("编辑成功!");
    }

    /**
     * 通过id删除
     *
     * @param id
     * @return
     */
    @AutoLog(value = "任务子项-通过id删除")
    @ApiOperation(value = "任务子项-通过id删除", notes = "任务子项-通过id删除")
    @RequiresPermissions("wms:wms_task_item:delete")
    @DeleteMapping(value = "/delete")
    public Result<String> delete(@RequestParam(name = "id", required = true) String id) {
        // The reply is the same whether or not a row with this id existed, because removeById's
        // result is discarded.
        wmsTaskItemService.removeById(id);
        return Result.OK("删除成功!");
    }

    /**
     * 批量删除
     *
     * @param ids
     * @return
     */
    @AutoLog(value = "任务子项-批量删除")
    @ApiOperation(value = "任务子项-批量删除", notes = "任务子项-批量删除")
    @RequiresPermissions("wms:wms_task_item:deleteBatch")
    @DeleteMapping(value = "/deleteBatch")
    public Result<String> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
        // The ids are split on commas, so "a1,b2" removes a1 and b2. Java's split drops trailing
        // empty strings, so "a1,b2," still gives two ids, while "a1,,b2" passes an empty id in the
        // middle.
        wmsTaskItemService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除成功!");
    }

    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @ApiOperation(value = "任务子项-通过id查询", notes = "任务子项-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<WmsTaskItem> queryById(@RequestParam(name = "id", required = true) String id) {
        WmsTaskItem wmsTaskItem = wmsTaskItemService.getById(id);
        // A missing row comes back as an error Result with a message, not as OK with a null
        // payload.
        if (wmsTaskItem == null) {
            return Result.error("未找到对应数据");
        }
        return Result.OK(wmsTaskItem);
    }

    /**
     * 导出excel
     *
     * @param request
     * @param wmsTaskItem
     */
    @RequiresPermissions("wms:wms_task_item:exportXls")
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, WmsTaskItem wmsTaskItem) {
        // Export runs entirely in the inherited base method, which gets the request, the bound
        // entity, the entity class and a fixed label string.
        return super.exportXls(request, wmsTaskItem, WmsTaskItem.class, "任务子项");
    }

    /**
     * 通过excel导入数据
     *
     * @param request
     * @param response
     * @return
     */
    @RequiresPermissions("wms:wms_task_item:importExcel")
    @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
    public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
        // Import is delegated wholesale to the inherited method with the request, the response and
        // WmsTaskItem.class.
        return super.importExcel(request, response, WmsTaskItem.class);
    }

    /**
     * 通过id重新下发任务
     *
     * @param id
     * @return
     */
    @AutoLog(value = "任务子项-通过id重新下发任务")
    @ApiOperation(value = "任务子项-通过id重新下发任务", notes = "任务子项-通过id重新下发任务")
    @RequiresPermissions("wms:wms_task_item:delete")
    @DeleteMapping(value = "/taskRetry")
    public Result<String> taskRetry(@RequestParam(name = "id", required = true) String id) {
        // Only the task id is set, with no status. The fixed success text is returned once
        // retryTaskToWcs comes back without throwing.
        TaskUpdateReq req = new TaskUpdateReq();
        req.setTaskId(id);
        wmsApi.retryTaskToWcs(req);
        return Result.OK("下发成功!");
    }

    /**
     * 通过id手工取消
     *
     * @param id
     * @return
     */
    @AutoLog(value = "任务子项-通过id手工取消")
    @ApiOperation(value = "任务子项-通过id手工取消", notes = "任务子项-通过id手工取消")
    @RequiresPermissions("wms:wms_task_item:delete")
    @DeleteMapping(value = "/manualCancel")
    public Result<String> manualCancel(@RequestParam(name = "id", required = true) String id) {
        // Cancel and finish build the same request type and differ only in the status string
        // placed on it before updateTaskStatus; the id is forwarded unchanged as taskId.
        TaskUpdateReq req = new TaskUpdateReq();
        req.setTaskId(id);
        req.setTaskStatus("CANCEL");
        wmsApi.updateTaskStatus(req);
        return Result.OK("下发成功!");
    }

    /**
     * 通过id手工完成
     *
     * @param id
     * @return
     */
    @AutoLog(value = "任务子项-通过id手工完成")
    @ApiOperation(value = "任务子项-通过id手工完成", notes = "任务子项-通过id手工完成")
    @RequiresPermissions("wms:wms_task_item:delete")
    @DeleteMapping(value = "/manualFinish")
    public Result<String> manualFinish(@RequestParam(name = "id", required = true) String id) {
        TaskUpdateReq req = new TaskUpdateReq();
        req.setTaskId(id);
        // "FINISH" here versus "CANCEL" in manualCancel is the only difference between the two
        // handlers, and both reply with the same message.
        req.setTaskStatus("FINISH");
        wmsApi.updateTaskStatus(req);
        return Result.OK("下发成功!");
    }

}
