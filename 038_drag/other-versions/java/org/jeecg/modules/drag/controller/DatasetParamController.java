/*
 * Serves create, read, update, delete and paged-list endpoints under /drag/onlDragDatasetParam for
 * dataset parameter records. Each handler passes its input straight to IOnlDragDatasetParamService
 * and wraps the outcome in Result. Add, edit and the deletes reply with fixed success text once
 * the service call returns, without reading the call's return value.
 */
package org.jeecg.modules.drag.controller;

import com.baomidou.mybatisplus.core.metadata.IPage;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.modules.drag.config.token.DragTokenClient;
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
 * @Description: 数据集参数表
 */
@Api(tags = "数据集参数表")
@RestController("onlDragDatasetParamController")
@RequestMapping("/drag/onlDragDatasetParam")
public class DatasetParamController {

    private static final Logger log = LoggerFactory.getLogger(DatasetParamController.class);

    /**
     * This service performs every read and write that the handlers below expose.
     */
    @Autowired
    private IOnlDragDatasetParamService onlDragDatasetParamService;


    @Autowired
    private DragTokenClient onlDragTokenClient;

    /**
     * 分页列表查询
     *
     * @param onlDragDatasetParam
     * @param pageNo
     * @param pageSize
     * @return
     */
    @AutoLog(value = "数据集参数表-分页列表查询")
    @ApiOperation(value = "数据集参数表-分页列表查询", notes = "数据集参数表-分页列表查询")
    @GetMapping(value = "/list")
    public Result<?> list(OnlDragDatasetParam onlDragDatasetParam,
                          @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                          @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                          HttpServletRequest req) {

        // The bound entity acts as the query filter, and pageNo and pageSize default to 1 and 10
        // when absent.
        IPage<OnlDragDatasetParam> pageList = onlDragDatasetParamService.pageList(onlDragDatasetParam, pageNo, pageSize);
        return Result.OK(pageList);
    }

    /**
     * 添加
     *
     * @param onlDragDatasetParam
     * @return
     */
    @AutoLog(value = "数据集参数表-添加")
    @ApiOperation(value = "数据集参数表-添加", notes = "数据集参数表-添加")
    @PostMapping(value = "/add")
    public Result<?> add(@RequestBody OnlDragDatasetParam onlDragDatasetParam) {
        // The record is stored as received; any id or defaults depend on the service.
        onlDragDatasetParamService.save(onlDragDatasetParam);
        return Result.OK("添加成功！");
    }

    /**
     * 编辑
     *
     * @param onlDragDatasetParam
     * @return
     */
    @AutoLog(value = "数据集参数表-编辑")
    @ApiOperation(value = "数据集参数表-编辑", notes = "数据集参数表-编辑")
    @RequestMapping(value = "/edit", method = {RequestMethod.PUT, RequestMethod.POST})
    public Result<?> edit(@RequestBody OnlDragDatasetParam onlDragDatasetParam) {
        // The row to update is chosen by the id carried in the request body.
        onlDragDatasetParamService.updateById(onlDragDatasetParam);
        return Result.OK("编辑成功!");
    }

    /**
     * 通过id删除
     *
     * @param id
     * @return
     */
    @AutoLog(value = "数据集参数表-通过id删除")
    @ApiOperation(value = "数据集参数表-通过id删除", notes = "数据集参数表-通过id删除")
    @DeleteMapping(value = "/delete")
    public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
        // The success message is returned whether or not a row matched the id.
        onlDragDatasetParamService.removeById(id);
        return Result.OK("删除成功!");
    }

    /**
     * 批量删除
     *
     * @param ids
     * @return
     */
    @AutoLog(value = "数据集参数表-批量删除")
    @ApiOperation(value = "数据集参数表-批量删除", notes = "数据集参数表-批量删除")
    @DeleteMapping(value = "/deleteBatch")
    public Result<?> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
        // Ids are split on commas without trimming. For example, "1,2,3" removes three ids, while
        // "1, 2" passes " 2" with a leading space.
        this.onlDragDatasetParamService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除成功！");
    }

    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @AutoLog(value = "数据集参数表-通过id查询")
    @ApiOperation(value = "数据集参数表-通过id查询", notes = "数据集参数表-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<?> queryById(@RequestParam(name = "id", required = true) String id) {
        // The record is returned in Result.OK as the service gives it, with no separate not-found
        // branch.
        OnlDragDatasetParam onlDragDatasetParam = onlDragDatasetParamService.getById(id);
        return Result.OK(onlDragDatasetParam);
    }

}
