/*
 * Exposes an internal GET endpoint that returns Word template file data for a file id, and the
 * controller is registered only when the class org.jeecg.config.JeecgCloudBaseConfig is on the
 * classpath.
 */
package org.jeecg.modules.online.desform.web;

import org.jeecg.common.desform.api.IDesformWordTempApi;
import org.jeecg.common.desform.vo.DesignFormWordTempDataVo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController("designFormWordTemplateApiController")
@ConditionalOnClass(name="org.jeecg.config.JeecgCloudBaseConfig")
@RequestMapping("/desform/inner/api")
public class DesignFormWordTemplateApiController {
    @Autowired
    private IDesformWordTempApi desformWordTempApi;

    /**
     * 根据fileId获取对应的文件信息
     */
    @GetMapping("/getTempFileByFileId")
    public DesignFormWordTempDataVo getTempFileByFileId(@RequestParam(name = "fileId") String fileId, @RequestParam(name = "desformCode",required = false)String desformCode
                    ,@RequestParam(name = "desformDataId",required = false)String desformDataId,@RequestParam(name = "procInstId",required = false)String procInstId){
        // Passes all four parameters straight through, and desformCode, desformDataId and
        // procInstId arrive as null when the request omits them.
        return this.desformWordTempApi.getTempFileByFileId(fileId,desformCode,desformDataId,procInstId);
    }
}
