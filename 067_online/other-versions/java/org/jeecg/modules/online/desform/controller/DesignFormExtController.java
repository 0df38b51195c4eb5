/*
 * Serves an external entry to designed forms under /desform/ext. GET routes return add, edit and
 * success views, while POST and PUT routes save submitted data. Each view route wraps the form
 * code in an IdOrCodeParam with a null id, so the form is identified by code alone. It then hands
 * that parameter, together with the ModelAndView, to IDesignFormPubFormService. The save routes
 * pass the request body to the service's doAdd and doEdit and return their Result unchanged.
 */
package org.jeecg.modules.online.desform.controller;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.service.IDesignFormPubFormService;
import org.jeecg.modules.online.desform.vo.query.IdOrCodeParam;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

/**
 * @Description: 外置表单数据入口
 */
@RestController("designFormExtController")
@RequestMapping("/desform/ext")
public class DesignFormExtController {

    @Autowired
    private IDesignFormPubFormService pubFormService;

    /**
     * 外置表单新增
     */
    @GetMapping(value = "/{desformCode}")
    public ModelAndView externalAddDesformData(@PathVariable("desformCode") String desformCode,
                                               @RequestParam(name = "reuseId", required = false) String reuseId,
                                               ModelAndView modelAndView, HttpServletRequest request) {
        // reuseId is optional and is forwarded as null when the request leaves it out.
        IdOrCodeParam idOrCode = new IdOrCodeParam(null, desformCode);
        return pubFormService.getAddView(idOrCode, reuseId, modelAndView, request);
    }

    /**
     * 外置表单编辑
     */
    @GetMapping(value = "/{desformCode}/{dataId}")
    public ModelAndView externalEditDesformData(@PathVariable("desformCode") String desformCode,
                                                @PathVariable("dataId") String dataId, ModelAndView modelAndView,
                                                HttpServletRequest request) {
        IdOrCodeParam idOrCode = new IdOrCodeParam(null, desformCode);
        // Besides the form code, the dataId path segment is passed on to build the edit view.
        return pubFormService.getEditView(idOrCode, dataId, modelAndView, request);
    }
    @PostMapping(value = "/{desformCode}")
    public Result<?> extAdd(@PathVariable(value = "desformCode") String desformCode, @RequestBody DesignFormData designFormData) {
        return pubFormService.doAdd(designFormData);
    }

    /**
     * 编辑
     *
     */
    @PutMapping(value = "/{desformCode}/{dataId}")
    public Result<?> extEdit(@PathVariable(value = "desformCode") String desformCode,
                             @PathVariable(value = "dataId") String dataId,
                             @RequestBody DesignFormData designFormData) {
        return pubFormService.doEdit(designFormData);
    }

    /**
     * 处理成功
     */
    @GetMapping(value = "/success")
    public ModelAndView doSuccess(@RequestParam(value = "desformCode") String desformCode,
                                  @RequestParam(value = "dataId") String dataId, ModelAndView mv) {
        IdOrCodeParam idOrCode = new IdOrCodeParam(null, desformCode);
        // Unlike the path-based routes, desformCode and dataId arrive here as query parameters,
        // and both are required.
        return pubFormService.getSuccessView(idOrCode, dataId, mv);
    }
}
