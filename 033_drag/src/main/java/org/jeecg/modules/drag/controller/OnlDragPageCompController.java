/*
 * REST endpoints under /drag/page/comp manage page-component records: add, edit, delete, fetch,
 * copy, and build a default chart by name and code. Each handler passes its work to the injected
 * IOnlDragPageCompService and wraps the outcome in a Result. Add and edit report failure through
 * error500 on the Result rather than propagating. Both delete handlers load the record first and
 * report success whether or not it existed.
 */
package org.jeecg.modules.drag.controller;

import javax.servlet.http.HttpServletRequest;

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
 * drag 页面组件
 *
 **/
@Slf4j
@RestController("onlDragPageCompController")
@RequestMapping("/drag/page/comp")
@RequiredArgsConstructor
public class OnlDragPageCompController {

    private final IOnlDragPageCompService service;

    /**
     * 添加
     * @param onlDragPageComp
     * @return
     */
    @PostMapping(value = "/add")
    public Result<OnlDragPageComp> add (@RequestBody OnlDragPageComp onlDragPageComp){
        Result<OnlDragPageComp>  result = new Result<OnlDragPageComp>();
        try {
            // The incoming body object is handed to the service and then returned as the result,
            // so any field the service sets on it during the add is echoed back to the caller.
            service.addOnlPageComp(onlDragPageComp);
            result.setResult(onlDragPageComp);
            result.success("添加成功！");
        }catch (Exception e){
            // Any exception from the add ends here, and the caller sees only the generic failure
            // message.
            result.error500("操作失败");
        }
        return result;
    }
    /**
     * 编辑
     * @param onlDragPageComp
     * @return
     */
    @PostMapping(value = "/edit")
    public Result<OnlDragComp> edit(@RequestBody OnlDragPageComp onlDragPageComp) {
        Result<OnlDragComp> result = new Result<OnlDragComp>();
        // Existence check by id: an unknown id yields an error result, and updateById is never
        // reached.
        OnlDragPageComp onlPageComp = service.getById(onlDragPageComp.getId());
        if (onlPageComp == null) {
            result.error500("未找到对应实体");
        } else {
            service.updateById(onlDragPageComp);
            // Only a message is set here; the Result carries no body for the edited component.
            result.success("修改成功!");
        }
        return result;
    }

    /**
     * 删除组件
     * @param id
     * @return
     */
    @RequestMapping(value = "/delete", method = RequestMethod.DELETE)
    public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
        OnlDragPageComp onlDragPageComp = service.getById(id);
        if (onlDragPageComp != null) {
            // This path passes the loaded entity, not the id, to deleteOnlPageComp, unlike
            // deleteById below.
            service.deleteOnlPageComp(onlDragPageComp);
        }
        // Reached in both branches, so a missing id still reports a successful delete.
        return Result.OK("删除组件成功");
    }
    /**
     * 通过id删除
     *
     * @param id
     * @return
     */
    @RequestMapping(value = "/deleteById", method = RequestMethod.DELETE)
    public Result<?> deleteById(@RequestParam(name = "id", required = true) String id) {
        OnlDragPageComp onlDragChart = service.getById(id);
        if (onlDragChart != null) {
            // Removes by id directly; the preceding lookup only decides whether the call is made.
            service.deleteById(id);
        }
        return Result.OK("删除图表成功");
    }


    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @GetMapping(value = "/queryById")
    public Result<?> queryById(@RequestParam(name = "id", required = true) String id) {
        return Result.OK(service.getById(id));
    }

    @GetMapping(value = "/copyById")
    public Result<?> copyById(@RequestParam(name = "id", required = true) String id) {
        // Whatever copyById returns is wrapped unchanged in an OK result.
        return Result.OK(service.copyById(id));
    }

    @GetMapping(value = "/createDefChart")
    public Result<?> createDefChart(@RequestParam(name = "name", required = true) String name
            , @RequestParam(name = "code", required = true) String code
            , HttpServletRequest req) {
        return Result.OK(service.createDefChart(name, code));
    }
}
