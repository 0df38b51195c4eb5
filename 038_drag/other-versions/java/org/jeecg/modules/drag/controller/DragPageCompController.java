/*
 * Handles create, update, lookup, copy and delete of dashboard components over HTTP, each endpoint
 * delegating to IOnlDragPageCompService, which is injected through the constructor. add and edit
 * wrap their outcome in a Result with a Chinese status message. Both delete endpoints look the
 * record up first and report success whether or not it was found.
 */
package org.jeecg.modules.drag.controller;

import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;
import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.drag.entity.OnlDragComp;
import org.jeecg.modules.drag.entity.OnlDragPageComp;
import org.jeecg.modules.drag.service.IOnlDragPageCompService;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: 组件配置表
 */
@Slf4j
@RestController("onlDragPageCompController")
@RequestMapping("/drag/page/comp")
public class DragPageCompController {

    /**
     * Final and assigned only by the constructor, so the controller cannot be built without the
     * service.
     */
    private final IOnlDragPageCompService pageCompService;

    /**
     * 添加
     *
     * @param onlDragPageComp
     * @return
     */
    @PostMapping(value = "/add")
    public Result<OnlDragPageComp> add(@RequestBody OnlDragPageComp onlDragPageComp) {
        Result<OnlDragPageComp> result = new Result<>();
        // Any exception from the service is caught and turned into a 500-style result with a
        // generic message; the cause is neither logged nor returned.
        try {
            pageCompService.addOnlPageComp(onlDragPageComp);
            // The response echoes the submitted entity object itself rather than a reloaded copy.
            result.setResult(onlDragPageComp);
            result.success("添加成功！");
        } catch (Exception e) {
            result.error500("操作失败");
        }
        return result;
    }

    /**
     * 编辑
     *
     * @param onlDragPageComp
     * @return
     */
    @PostMapping(value = "/edit")
    public Result<OnlDragComp> edit(@RequestBody OnlDragPageComp onlDragPageComp) {
        Result<OnlDragComp> result = new Result<>();
        // The incoming id is loaded only to check existence; the update below writes the request
        // body, not this loaded copy.
        OnlDragPageComp onlDragPageCompEntity = pageCompService.getById(onlDragPageComp.getId());
        if (onlDragPageCompEntity == null) {
            result.error500("未找到对应实体");
        } else {
            // On success the Result payload stays empty and only the message is set.
            pageCompService.updateById(onlDragPageComp);
            //TODO 返回false说明什么？
            result.success("修改成功!");
        }
        return result;
    }

    /**
     * 删除
     *
     * @param id
     * @return
     */
    @RequestMapping(value = "/delete", method = {RequestMethod.DELETE})
    public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
        OnlDragPageComp comp = pageCompService.getById(id);
        // An unknown id is ignored, and the call still reports success.
        if (comp != null) {
            // Passes the loaded entity rather than the id, unlike deleteById below.
            pageCompService.deleteOnlPageComp(comp);
        }
        return Result.OK("删除组件成功");
    }

    /**
     * 查询 填充组件设计页面
     *
     * @param id
     * @return
     */
    @GetMapping(value = "/queryById")
    public Result<?> queryById(@RequestParam(name = "id", required = true) String id) {
        return Result.OK(pageCompService.getById(id));
    }

    @GetMapping(value = "/copyById")
    public Result<?> copyById(@RequestParam(name = "id", required = true) String id) {
        // Whatever the service returns for the copy is placed in the response unchanged.
        return Result.OK(pageCompService.copyById(id));
    }

    @DeleteMapping(value = "/deleteById")
    public Result<?> deleteById(@RequestParam(name = "id", required = true) String id) {
        // A missing id skips the delete call but still returns the same success message.
        OnlDragPageComp one = pageCompService.getById(id);
        if (one != null) {
            pageCompService.deleteById(id);
        }
        return Result.OK("删除图表成功");
    }

    @GetMapping(value = "/createDefChart")
    public Result<?> createDefChart(@RequestParam(name = "name", required = true) String name,@RequestParam(name = "code", required = true) String code,HttpServletRequest request) {
        // Both name and code are required request parameters and are passed straight to the
        // service.
        return Result.OK(pageCompService.createDefChart(name,code));
    }


    public DragPageCompController(IOnlDragPageCompService pageCompService) {
        this.pageCompService = pageCompService;
    }
}
