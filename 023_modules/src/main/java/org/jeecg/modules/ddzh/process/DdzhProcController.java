/*
 * Exposes two REST endpoints under /sys/ddzh/proc that pass work to DdglDdlcService and wrap the
 * outcome in a Result. Each catches any exception from the service and returns a 500-style error
 * with a fixed message in place of the cause.
 */
package org.jeecg.modules.ddzh.process;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.bpm.vo.AgxtProcUpdateVo;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.ddzh.service.DdglDdlcService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 实战平台流程相关接口
 */
@Api(tags = "实战平台系统流程")
@RestController
@RequestMapping(value = "/sys/ddzh/proc")
public class DdzhProcController {
    @Autowired
    private DdglDdlcService ddglDdlcService;

    @ApiOperation(value = "修改状态 发送通知")
    @PostMapping(value = "/updateStatus")
    public Result<String> updateStatus(@RequestBody AgxtProcUpdateVo agxtProcUpdateVo) {
        Result<String> result = new Result<>();
        // The current Shiro subject's principal is passed to the service as the acting user; the
        // cast assumes it is a LoginUser.
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        try {
            ddglDdlcService.updateStatus(sysUser, agxtProcUpdateVo);
            result.setSuccess(true);
            result.setResult("");
        }catch (Exception e) {
            result.error500("实战平台已审批流程错误");
        }
        return result;
    }

    @ApiOperation(value = "删除审批流程")
    @GetMapping("/deleteProc")
    public Result<String> deleteProc(String procId) {
        Result<String> result = new Result<>();
        try {
            ddglDdlcService.deleteProc(procId);
            result.setSuccess(true);
            result.setResult("");
        }catch (Exception e) {
            result.error500("流程删除失败");
        }
        return result;
    }


}
