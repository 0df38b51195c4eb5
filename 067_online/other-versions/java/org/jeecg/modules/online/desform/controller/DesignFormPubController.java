/*
 * Serves the public-link pages of a design form under /desform/pub: it renders the add, edit and
 * success pages and takes the add and edit submissions. Each handler passes the call on to the
 * injected pub-form service. The page handlers wrap the form identifier in an IdOrCodeParam and
 * let the service fill the ModelAndView that Spring supplies. The submit handlers hand the JSON
 * body to the service and return its Result.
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
 * 外链表单渲染
 */
@RestController("designFormPubController")
@RequestMapping("/desform/pub")
public class DesignFormPubController {

    /**
     * This service builds every page and runs every submission for this controller; the controller
     * holds no state of its own.
     */
    @Autowired
    private IDesignFormPubFormService pubFormService;

    /**
     * 新增页面
     */
    @GetMapping("/{desformId}")
    public ModelAndView externalAddDesformData(@PathVariable("desformId") String desformId, @RequestParam(name="reuseId", required = false) String reuseId,
                                               ModelAndView modelAndView, HttpServletRequest request) {
        // The form identifier goes into the first slot of IdOrCodeParam and the second slot is
        // left null. reuseId is optional and is null when the query string lacks it.
        IdOrCodeParam idOrCode = new IdOrCodeParam(desformId, null);
        return pubFormService.getAddView(idOrCode, reuseId, modelAndView, request);
    }

    /**
     * 修改页面
     */
    @GetMapping("/{desformId}/{dataId}")
    public ModelAndView externalEditDesformData(@PathVariable("desformId") String desformId, @PathVariable("dataId") String dataId,
                                                ModelAndView modelAndView, HttpServletRequest request) {
        IdOrCodeParam idOrCode = new IdOrCodeParam(desformId, null);
        // dataId picks the stored record whose edit page the service renders.
        return pubFormService.getEditView(idOrCode, dataId, modelAndView, request);
    }

    /**
     * 外链新增提交
     */
    @PostMapping("/{desformId}")
    public Result<?> extAdd(@PathVariable("desformId") String desformId, @RequestBody DesignFormData designFormData) {
        // The service's Result is returned unchanged, so its success or error state reaches the
        // caller as is.
        return pubFormService.doAdd(designFormData);
    }

    /**
     * 外链修改提交
     */
    @PutMapping("/{desformId}/{dataId}")
    public Result<?> extEdit(@PathVariable("desformId") String desformId, @PathVariable("dataId") String dataId, @RequestBody DesignFormData designFormData) {
        // This works like the add submission but is mapped to PUT on the record's path.
        return pubFormService.doEdit(designFormData);
    }
    
    /**
     * 外链提交成功页面
     */
    @GetMapping("/success")
    public ModelAndView doSuccess(@RequestParam("desformId") String desformId, @RequestParam("dataId") String dataId, ModelAndView mv) {
        // Here desformId and dataId are required query parameters, not path parts, so Spring
        // rejects the request before this line if either is missing.
        IdOrCodeParam idOrCode = new IdOrCodeParam(desformId, null);
        return pubFormService.getSuccessView(idOrCode, dataId, mv);
    }

}
