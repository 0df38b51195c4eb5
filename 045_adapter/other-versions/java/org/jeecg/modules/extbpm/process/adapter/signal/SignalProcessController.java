/*
 * Starts a process by signal over REST. The endpoint takes the action, data id, form table name
 * and a user name, and delegates to ProcessSignalStarter, whose Result is returned unchanged. When
 * the current Shiro principal is a LoginUser, its username replaces the applyUserId that came with
 * the request.
 */
package org.jeecg.modules.extbpm.process.adapter.signal;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.extbpm.process.adapter.sender.ProcessSignalStarter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 信号流程接口控制器
 */
@RestController("signalProcessController")
@RequestMapping("/act/designer/miniDesFlow/api")
public class SignalProcessController {

	@Autowired
	ProcessSignalStarter processHandlerClient;

	/**
	 * 信号流程启动
	 * @param signalName        信号名称
	 * @param dataId            表单数据id
	 * @param tableName         表单表名
	 * @param loginUserName     当前登录人用户名
	 * @return
	 */
	@PostMapping("/signalStartProcess")
	public Result startProcessBySignal(@RequestParam("action") String signalName, @RequestParam("dataId") String dataId,
									   @RequestParam("formKey") String tableName, @RequestParam("applyUserId") String loginUserName){
		// The request's applyUserId is used only when there is no LoginUser principal, e.g. when
		// getPrincipal returns null.
		Object principal = SecurityUtils.getSubject().getPrincipal();
		if (principal instanceof LoginUser) {
			loginUserName = ((LoginUser) principal).getUsername();
		}
		return processHandlerClient.signalStartProcess(signalName, dataId,tableName,loginUserName);
	}

}
