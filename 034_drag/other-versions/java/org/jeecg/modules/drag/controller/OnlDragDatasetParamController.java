/*
 * Exposes REST endpoints under /drag/onlDragDatasetParam that list, add, edit, delete and fetch
 * dataset parameter records. Each handler passes the request data straight to the injected service
 * in a single call and wraps the outcome in Result.OK. The success message is fixed text and does
 * not depend on any value the service returns.
 */
package org.jeecg.modules.drag.controller;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.drag.config.common.Result;
import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.drag.entity.OnlDragDatasetParam;
import org.jeecg.modules.drag.service.IOnlDragDatasetParamService;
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
 * @Description: 拖拽数据集参数接口控制器
 */
@Slf4j
@RestController(value = "onlDragDatasetParamController")
@RequestMapping("/drag/onlDragDatasetParam")
public class OnlDragDatasetParamController {

    /**
     * Field injection supplies the service that does all persistence and paging for this
     * controller.
     */
    @Autowired
    private IOnlDragDatasetParamService onlDragDatasetParamService;

    /**
     * 分页列表
     */
    @GetMapping(value = "/list")
    public Result<?> list(OnlDragDatasetParam onlDragDatasetParam,
                          @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                          @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                          HttpServletRequest req) {
        // The bound entity's fields act as the filter given to pageList, and pageNo and pageSize
        // fall back to 1 and 10 when the client omits them. The servlet request is not consulted.
        DragPage pageList = onlDragDatasetParamService.pageList(onlDragDatasetParam, pageNo, pageSize);
        return Result.OK(pageList);
    }

    /**
     * 添加
     */
    @PostMapping(value = "/add")
    public Result<?> add(@RequestBody OnlDragDatasetParam onlDragDatasetParam) {
        // The whole JSON body becomes the new record, and the reply is a fixed message rather than
        // the saved row.
        onlDragDatasetParamService.save(onlDragDatasetParam);
        return Result.OK("添加成功！");
    }

    /**
     * 编辑
     */
    @RequestMapping(value = "/edit", method = {RequestMethod.PUT, RequestMethod.POST})
    public Result<?> edit(@RequestBody OnlDragDatasetParam onlDragDatasetParam) {
        // The record to change is chosen by the id inside the body. The endpoint accepts both PUT
        // and POST.
        onlDragDatasetParamService.updateById(onlDragDatasetParam);
        return Result.OK("编辑成功!");
    }

    /**
     * 通过id删除
     */
    @DeleteMapping(value = "/delete")
    public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
        // The same fixed message comes back whether or not any row had this id.
        onlDragDatasetParamService.removeById(id);
        return Result.OK("删除成功!");
    }

    /**
     * 批量删除
     */
    @DeleteMapping(value = "/deleteBatch")
    public Result<?> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
        // The ids string is split on commas, so "a,b,c" yields three ids. For "a,,b" an empty
        // string is passed as the middle id, while trailing commas are dropped by split.
        this.onlDragDatasetParamService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除成功！");
    }

    /**
     * 通过id查询
     */
    @GetMapping(value = "/queryById")
    public Result<?> queryById(@RequestParam(name = "id", required = true) String id) {
        // If the service yields null for an unknown id, the reply is still OK with a null result.
        OnlDragDatasetParam onlDragDatasetParam = onlDragDatasetParamService.getById(id);
        return Result.OK(onlDragDatasetParam);
    }
}
