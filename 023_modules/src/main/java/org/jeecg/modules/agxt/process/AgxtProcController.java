/*
 * REST endpoints under /sys/agxt/proc that delegate to AgxtProcService. The POST updateStatus
 * passes the Shiro principal and the request body to the service. The GET deleteProc passes a
 * process id taken from the query string. Each endpoint turns any exception from the service into
 * a 500 Result with a fixed message and does not log the exception.
 */
package org.jeecg.modules.agxt.process;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.bpm.vo.AgxtProcUpdateVo;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.agxt.service.AgxtProcService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
* @description: 案管系统流程
*/
@Api(tags = "案管系统流程")
@RestController
@RequestMapping("/sys/agxt/proc")
public class AgxtProcController {

	@Autowired
	private AgxtProcService agxtProcService;

	@ApiOperation(value = "修改状态 发送通知")
	@PostMapping(value = "/updateStatus")
	public Result<String> updateStatus(@RequestBody AgxtProcUpdateVo agxtProcUpdateVo) {
		Result<String> result = new Result<String>();

		// 获取当前登录用户
		LoginUser loginUser = (LoginUser)SecurityUtils.getSubject().getPrincipal();

		// The principal is cast before the try block, so only failures inside the service call
		// become the error result. A null principal is passed on unchanged.
		try {

			agxtProcService.updateStatus(loginUser, agxtProcUpdateVo);

			result.setSuccess(true);
			result.setResult("");
		} catch(Exception e) {
			// error500 replaces the success state. The caught exception is dropped, so its cause
			// does not reach the response.
			result.error500("存卷登记-修改选择已审批流程的案卷错误");
		}

		return result;
	}

	@ApiOperation(value = "删除审批流程")
	@GetMapping("/deleteProc")
	public Result<String> deleteProc(String procId) {
		Result<String> result = new Result<String>();
		try {
			// procId is bound from the request parameter of the same name and is null when that
			// parameter is absent.
			agxtProcService.deleteProc(procId);
			result.setSuccess(true);
			result.setResult("");
		} catch (Exception e) {
			result.error500("流程删除失败");
		}
		return result;
	}



}
