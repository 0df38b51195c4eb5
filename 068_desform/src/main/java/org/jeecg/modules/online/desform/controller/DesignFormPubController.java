/*
 * Handles the public form-fill flow. GET endpoints render the add, edit and submission-success
 * pages, and POST and PUT endpoints store new or changed form data. The page handlers wrap the
 * path's desformId in an IdOrCodeParam and let the injected publish service write the page
 * straight to the servlet response, which is why they return void. The data endpoints hand only
 * the request body to the service and return its Result unchanged.
 */
package org.jeecg.modules.online.desform.controller;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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

/**
 * <p>
 * 表单设计器表单发布 前端控制器
 * <p>
 */
@RestController("designFormPubController")
@RequestMapping("/desform/pub")
public class DesignFormPubController {

    @Autowired
    private IDesignFormPubFormService pubFormService;

    /**
     * 显示表单填写页面（用于新增数据）
     *
     * @param desformId
     * @param reuseId 是否复用已有数据，若复用使用已有数据的ID
     * @param request
     * @param response
     */
    @GetMapping("/{desformId}")
    public void showAddView(@PathVariable(name = "desformId") String desformId,
                              @RequestParam(name = "reuseId", required = false) String reuseId,
                              HttpServletRequest request, HttpServletResponse response) throws Exception {
        // reuseId is optional and reaches getAddView as null when omitted. A fresh, empty
        // JSONObject goes in as the content argument, and this method does not read it afterwards.
        JSONObject content = new JSONObject();
        // 1.先识别是id还是标识
        IdOrCodeParam idOrCode = new IdOrCodeParam(desformId, null);
        // 2.返回表单填写页面
        pubFormService.getAddView(idOrCode, reuseId, content, request, response);
    }

    /**
     * 显示表单编辑页
     */
    @GetMapping("/{desformId}/{dataId}")
    public void showEditView(@PathVariable(name = "desformId") String desformId,
                               @PathVariable(name = "dataId") String dataId,
                               HttpServletRequest request, HttpServletResponse response)
        throws Exception{
        // This follows the same flow as the add page, with dataId from the path naming the record
        // to edit.
        JSONObject content = new JSONObject();
        // 1.先识别是id还是标识
        IdOrCodeParam idOrCode = new IdOrCodeParam(desformId, null);
        // 2.返回表单编辑页面
        pubFormService.getEditView(idOrCode, dataId, content, request, response);
    }

    /**
     * 新增表单数据
     *
     * @param desformId
     * @param designFormData
     * @return
     */
    @PostMapping("/{desformId}")
    public Result<?> addData(@PathVariable(name = "desformId") String desformId,
                             @RequestBody DesignFormData designFormData) {
        // Only the body is forwarded, so the form and record the data belongs to must be carried
        // inside DesignFormData itself.
        return pubFormService.doAdd(designFormData);
    }

    /**
     * 修改表单数据
     *
     * @param desformId
     * @param dataId
     * @param designFormData
     * @return
     */
    @PutMapping("/{desformId}/{dataId}")
    public Result<?> editData(@PathVariable(name = "desformId") String desformId,
                              @PathVariable(name = "dataId") String dataId,
                              @RequestBody DesignFormData designFormData) {
        // As with add, only the body reaches doEdit, and the service's Result, success or error,
        // is returned unchanged.
        return pubFormService.doEdit(designFormData);
    }

    /**
     * 表单提交成功页面（显示提交成功后配置的信息）
     *
     * @param desformId
     * @param dataId
     * @param request
     * @param response
     */
    @GetMapping("/success")
    public void showSuccessView(@RequestParam(name = "desformId") String desformId,
                                @RequestParam(name = "dataId") String dataId,
                                HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Unlike the other page routes, desformId and dataId arrive here as query parameters, and
        // Spring matches /success as a literal path ahead of the /{desformId} pattern.
        IdOrCodeParam idOrCode = new IdOrCodeParam(desformId, null);
        pubFormService.getSuccessView(idOrCode, dataId, request, response);
    }
}
