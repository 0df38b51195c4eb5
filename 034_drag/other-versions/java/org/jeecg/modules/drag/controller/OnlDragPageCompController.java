/*
 * Exposes REST endpoints under /drag/page/comp for components placed on a drag page, delegating to
 * a service held in a final field that Lombok's generated constructor fills. add and edit build
 * their Result by hand: add turns any exception into a failure message, and edit refuses ids that
 * are not stored. Both delete endpoints load the row first and call the service only when it
 * exists, yet always answer with success. copyById and createDefChart return whatever the service
 * produces.
 */
package org.jeecg.modules.drag.controller;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.drag.config.common.Result;
import org.jeecg.modules.drag.entity.OnlDragComp;
import org.jeecg.modules.drag.entity.OnlDragPageComp;
import org.jeecg.modules.drag.service.IOnlDragPageCompService;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: 拖拽页面图表组件接口控制器
 */
@Slf4j
@RestController(value = "onlDragPageCompController")
@RequestMapping("/drag/page/comp")
@RequiredArgsConstructor
public class OnlDragPageCompController {

    /**
     * This is set once through the constructor and shared by every request this controller
     * handles.
     */
    private final IOnlDragPageCompService onlDragPageCompService;

    /**
     * 添加
     */
    @PostMapping(value = "/add")
    public Result<OnlDragPageComp> add(@RequestBody OnlDragPageComp onlDragPageComp) {
        // Any exception from addOnlPageComp is caught, so the client gets "操作失败" instead of an
        // error propagated from the service.
        Result<OnlDragPageComp> result = new Result<>();
        try {
            onlDragPageCompService.addOnlPageComp(onlDragPageComp);
            // The reply carries the same object that was passed to the service, so changes the
            // service made to it are visible to the client.
            result.setResult(onlDragPageComp);
            result.success("添加成功！");
        } catch (Exception e) {
            result.error500("操作失败");
        }
        return result;
    }

    /**
     * 编辑
     */
    @PostMapping(value = "/edit")
    public Result<OnlDragComp> edit(@RequestBody OnlDragPageComp onlDragPageComp) {
        Result<OnlDragComp> result = new Result<>();
        // edit first checks that a stored row has this id. When none is found it returns an error
        // and skips the update.
        OnlDragPageComp onlDragPageCompEntity = onlDragPageCompService.getById(onlDragPageComp.getId());
        if (onlDragPageCompEntity == null) {
            result.error500("未找到对应实体");
        } else {
            onlDragPageCompService.updateById(onlDragPageComp);
            result.success("修改成功!");
        }
        return result;
    }

    /**
     * 通过id删除组件
     */
    @RequestMapping(value = "/delete", method = RequestMethod.DELETE)
    public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
        // This delete passes the loaded entity to deleteOnlPageComp, whereas deleteById below
        // passes only the id. An unknown id makes either endpoint a no-op that still reports
        // success.
        OnlDragPageComp dragPageComp = onlDragPageCompService.getById(id);
        if (dragPageComp != null) {
            onlDragPageCompService.deleteOnlPageComp(dragPageComp);
        }
        return Result.OK("删除组件成功");
    }

    /**
     * 通过id删除图表
     */
    @RequestMapping(value = "/deleteById", method = RequestMethod.DELETE)
    public Result<?> deleteById(@RequestParam(name = "id", required = true) String id) {
        // The lookup only gates the call, because the service receives the raw id rather than the
        // loaded entity.
        OnlDragPageComp dragPageComp = onlDragPageCompService.getById(id);
        if (dragPageComp != null) {
            onlDragPageCompService.deleteById(id);
        }
        return Result.OK("删除图表成功");
    }

    /**
     * 根据ID查询
     */
    @GetMapping(value = "/queryById")
    public Result<?> queryById(@RequestParam(name = "id", required = true) String id) {
        // A missing row produces an OK reply with a null result.
        OnlDragPageComp onlDragPageComp = onlDragPageCompService.getById(id);
        return Result.OK(onlDragPageComp);
    }

    /**
     * 根据ID复制
     */
    @GetMapping(value = "/copyById")
    public Result<?> copyById(@RequestParam(name = "id", required = true) String id) {
        // The reply holds the object that the service returns from the copy, not the source row.
        OnlDragPageComp onlDragPageComp = onlDragPageCompService.copyById(id);
        return Result.OK(onlDragPageComp);
    }

    /**
     * 创建默认图表
     */
    @GetMapping(value = "/createDefChart")
    public Result<?> createDefChart(@RequestParam(name = "name", required = true) String name,
                                    @RequestParam(name = "code", required = true) String code,
                                    HttpServletRequest request) {
        // The reply is the list of ids that the service returns for the given name and code. The
        // servlet request is not read.
        List<String> ids = onlDragPageCompService.createDefChart(name, code);
        return Result.OK(ids);
    }
}
