/*
 * Create, read, update and delete endpoints for dataset parameters under
 * /drag/onlDragDatasetParam, each handing the request straight to IOnlDragDatasetParamService and
 * wrapping the outcome in a Result with a fixed message. No user, tenant or SQL checks are applied
 * here.
 */
package org.jeecg.modules.drag.controller;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.drag.config.common.Result;
import org.jeecg.modules.drag.entity.OnlDragDatasetParam;
import org.jeecg.modules.drag.service.IOnlDragDatasetParamService;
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

/**
 * 数据集参数
 *
 */

@RestController("onlDragDatasetParamController")
@RequestMapping("/drag/onlDragDatasetParam")
public class DatasetParamController {

    private static final Logger log = LoggerFactory.getLogger(DatasetParamController.class);
    /**
     * All handlers depend on this one service; no other state is kept.
     */
    @Autowired
    private IOnlDragDatasetParamService onlDragDatasetParamService;

    /**
     * 分页列表查询
     *
     * @param onlDragDatasetParam
     * @param pageNo
     * @param pageSize
     * @return
     */
    @GetMapping("/list")
    public Result<?> listDatasetParams(OnlDragDatasetParam onlDragDatasetParam,
                                       @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                       @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                       HttpServletRequest req) {
        // With no paging parameters the first page of ten rows is requested; the bound fields of
        // the parameter act as the filter.
        return Result.OK(onlDragDatasetParamService.pageList(onlDragDatasetParam, pageNo, pageSize));
    }

    /**
     * 添加
     *
     * @param onlDragDatasetParam
     * @return
     */
    @PostMapping("/add")
    public Result<?> addDatasetParam(@RequestBody OnlDragDatasetParam onlDragDatasetParam) {
        // The body is stored as sent, with no tenant or creator filled in.
        onlDragDatasetParamService.save(onlDragDatasetParam);
        return Result.OK("添加成功！");
    }

    /**
     * 编辑
     *
     * @param onlDragDatasetParam
     * @return
     */
    @RequestMapping(value = "/edit", method = {RequestMethod.PUT, RequestMethod.POST})
    public Result<?> editDatasetParam(@RequestBody OnlDragDatasetParam onlDragDatasetParam) {
        // Updates the stored row matching the id in the body.
        onlDragDatasetParamService.updateById(onlDragDatasetParam);
        return Result.OK("编辑成功!");
    }

    /**
     * 通过id删除
     *
     * @param id
     * @return
     */
    @DeleteMapping("/delete")
    public Result<?> deleteDatasetParam(@RequestParam(name = "id", required = true) String id) {
        onlDragDatasetParamService.removeById(id);
        return Result.OK("删除成功!");
    }

    /**
     * 批量删除
     *
     * @param ids
     * @return
     */
    @DeleteMapping("/deleteBatch")
    public Result<?> deleteDatasetParams(@RequestParam(name = "ids", required = true) String ids) {
        // The ids are split on commas with no trimming, so "a,b" removes rows a and b in one call.
        this.onlDragDatasetParamService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除成功！");
    }

    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @GetMapping("/queryById")
    public Result<?> queryDatasetParamById(@RequestParam(name = "id", required = true) String id) {
        // Returns only this parameter row, wrapped in Result.OK.
        OnlDragDatasetParam onlDragDatasetParam = onlDragDatasetParamService.getById(id);
        return Result.OK(onlDragDatasetParam);
    }

}
