/*
 * Exposes one GET endpoint that passes a file id and three optional context identifiers to
 * IDesformWordTempApi. It returns that API's DesignFormWordTempDataVo directly instead of wrapping
 * it in Result.
 */
package org.jeecg.modules.online.desform.controller;

import org.jeecg.common.desform.api.IDesformWordTempApi;
import org.jeecg.common.desform.vo.DesignFormWordTempDataVo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 在线表单Word模版 api控制器
 */

@RestController("designFormWordTemplateApiController")
@RequestMapping("/desform/api")
public class DesignFormWordTemplateController {
    @Autowired
    private IDesformWordTempApi desformWordTempApi;

    @GetMapping(value = "/getTempFileByFileId")
    public DesignFormWordTempDataVo getTempFileByFileId(
            @RequestParam(name = "fileId")String fileId,
            @RequestParam(name = "desformCode",required = false)String desformCode,
            @RequestParam(name = "desformDataId",required = false)String desformDataId,
            @RequestParam(name = "procInstId",required = false)String procInstId) {
        // desformCode, desformDataId and procInstId are null when left out of the request, and all
        // four values are passed on in the same order they were declared.
        return desformWordTempApi.getTempFileByFileId(fileId, desformCode, desformDataId, procInstId);
    }
}
