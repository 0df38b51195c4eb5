/*
 * Serves the external-link endpoints under /desform/ext for designed forms: rendering add, edit
 * and success pages, and accepting add and edit submissions. Each page endpoint wraps the path's
 * form code in an IdOrCodeParam with a null id and hands off to IDesignFormPubFormService. That
 * service builds the ModelAndView or Result. The submit endpoints pass only the request body on.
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
 * @Description: 为外链提供接口
 *
 */
@RestController("designFormExtController")
@RequestMapping("/desform/ext")
public class DesignFormExtController {

    @Autowired
    private IDesignFormPubFormService pubFormService;

    /**
     * 新增-渲染表单
     *
     * @return
     */
    @GetMapping("/{desformCode}")
    public ModelAndView addView(@PathVariable("desformCode") String desformCode,
                                @RequestParam(name = "reuseId", required = false) String reuseId,
                                ModelAndView modelAndView,
                                HttpServletRequest request) {
        // The id slot is null, so the form is identified by its code alone; reuseId is handed
        // through unchanged.
        IdOrCodeParam param = new IdOrCodeParam(null, desformCode);
        return pubFormService.getAddView(param, reuseId, modelAndView, request);
    }

    /**
     * 编辑-渲染表单
     *
     * @return
     */
    @GetMapping("/{desformCode}/{dataId}")
    public ModelAndView editView(@PathVariable("desformCode") String desformCode,
                                 @PathVariable("dataId") String dataId,
                                 ModelAndView modelAndView,
                                 HttpServletRequest request) {
        // The form is located by code, and dataId selects which saved record the edit page loads.
        IdOrCodeParam param = new IdOrCodeParam(null, desformCode);
        return pubFormService.getEditView(param, dataId, modelAndView, request);
    }

    /**
     * 执行新增操作
     *
     * @param data 表单数据
     * @return
     */
    @PostMapping("/{desformCode}")
    public Result<?> addData(@PathVariable("desformCode") String desformCode,
                             @RequestBody DesignFormData data) {
        // The desformCode path variable is not passed on; doAdd receives only the request body.
        return pubFormService.doAdd(data);
    }

    /**
     * 执行更新操作
     *
     * @param data 表单数据
     * @return
     */
    @PutMapping("/{desformCode}/{dataId}")
    public Result<?> editData(@PathVariable("desformCode") String desformCode,
                              @PathVariable("dataId") String dataId,
                              @RequestBody DesignFormData data) {
        // Neither desformCode nor dataId from the path reaches doEdit, so the record to update is
        // taken from the body.
        return pubFormService.doEdit(data);
    }

    /**
     * 提交成功页面
     *
     * @return
     */
    @GetMapping("/success")
    public ModelAndView successView(@RequestParam("desformCode") String desformCode,
                                    @RequestParam("dataId") String dataId,
                                    ModelAndView modelAndView) {
        // Uses the same code-only lookup as the page endpoints, with dataId naming the record that
        // was just submitted.
        IdOrCodeParam param = new IdOrCodeParam(null, desformCode);
        return pubFormService.getSuccessView(param, dataId, modelAndView);
    }

}
