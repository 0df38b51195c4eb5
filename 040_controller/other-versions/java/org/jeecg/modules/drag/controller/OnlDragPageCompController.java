/*
 * Exposes REST endpoints under /drag/page/comp that add, edit, delete, fetch, copy and create
 * default page components. Each handler passes the work to the shared IOnlDragPageCompService.
 * Edit and both deletes first load the component by id. For edit, a missing id produces an error
 * result. For the two deletes, a missing id is a silent no-op that still reports success.
 */
package org.jeecg.modules.drag.controller;

import jakarta.servlet.http.HttpServletRequest;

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
 * @description: 大屏页面组件Controller
 */
@RestController("onlDragPageCompController")
@RequestMapping("/drag/page/comp")
@RequiredArgsConstructor
@Slf4j
public class OnlDragPageCompController {

    /**
     * Lombok's RequiredArgsConstructor injects this field because it is final, and every handler
     * in the controller uses this one service.
     */
    private final IOnlDragPageCompService pageCompService;

    /**
     * 添加组件
     *
     * @param onlDragPageComp
     * @return
     */
    @PostMapping(value = "/add")
    public Result<OnlDragPageComp> addComp(@RequestBody OnlDragPageComp onlDragPageComp) {
        Result<OnlDragPageComp> result = new Result<>();
        try {
            // Any exception from the service falls into the catch below and becomes a generic 500
            // message. The request body is put into the result only when the add completes.
            pageCompService.addOnlPageComp(onlDragPageComp);
            result.setResult(onlDragPageComp);
            result.success("添加成功！");
        } catch (Exception e) {
            result.error500("操作失败");
        }
        return result;
    }

    /**
     * 编辑组件
     *
     * @param onlDragPageComp
     * @return
     */
    @PostMapping(value = "/edit")
    public Result<OnlDragComp> editComp(@RequestBody OnlDragPageComp onlDragPageComp) {
        Result<OnlDragComp> result = new Result<>();
        // The loaded entity only proves the id exists. updateById writes the request body as sent.
        // No result object is set, so the caller gets just the message.
        OnlDragPageComp onlDragCompEntity = pageCompService.getById(onlDragPageComp.getId());
        if (onlDragCompEntity == null) {
            result.error500("未找到对应实体");
        } else {
            pageCompService.updateById(onlDragPageComp);
            result.success("修改成功!");
        }
        return result;
    }


    @RequestMapping(value = "/delete", method = RequestMethod.DELETE)
    public Result<?> deleteComp(@RequestParam(name = "id", required = true) String id) {
        // This handler deletes through deleteOnlPageComp with the loaded entity, while
        // deleteCompById below deletes by id alone. Both reply OK even when nothing matched the
        // id.
        OnlDragPageComp comp = pageCompService.getById(id);
        if (comp != null) {
            pageCompService.deleteOnlPageComp(comp);
        }
        return Result.OK("删除组件成功");
    }


    @RequestMapping(value = "/deleteById", method = RequestMethod.DELETE)
    public Result<?> deleteCompById(@RequestParam(name = "id", required = true) String id) {
        OnlDragPageComp comp = pageCompService.getById(id);
        if (comp != null) {
            pageCompService.deleteById(id);
        }
        return Result.OK("删除图表成功");
    }


    @GetMapping(value = "/queryById")
    public Result<?> queryCompById(@RequestParam(name = "id", required = true) String id) {
        return Result.OK(pageCompService.getById(id));
    }


    @GetMapping(value = "/copyById")
    public Result<?> copyCompById(@RequestParam(name = "id", required = true) String id) {
        // The id goes straight to copyById with no existence check here, and whatever it returns
        // is wrapped as OK.
        return Result.OK(pageCompService.copyById(id));
    }


    @GetMapping(value = "/createDefChart")
    public Result<?> createDefChart(@RequestParam(name = "name", required = true) String name, @RequestParam(name = "code", required = true) String code, HttpServletRequest request) {
        // Both name and code are required parameters. The servlet request is accepted but never
        // read in this handler.
        return Result.OK(pageCompService.createDefChart(name, code));
    }

}
