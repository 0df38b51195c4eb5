/*
 * REST endpoints under /act/designer/miniDesFlow/api that start or sync workflow processes by
 * passing each request's parameters unchanged to the injected ProcessHandlerClient. Each start
 * endpoint returns the client's Result as its response, so this class adds no logic or state of
 * its own.
 */
package org.jeecg.modules.extbpm.process.adapter.api;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.desform.vo.DesignFormDataVo;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.extbpm.process.adapter.mq.client.ProcessHandlerClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController("signalProcessController")
@RequestMapping("/act/designer/miniDesFlow/api")
public class SignalProcessController {

    /**
     * The single shared client that every endpoint below delegates to; all process handling
     * happens behind it.
     */
    @Autowired
    ProcessHandlerClient processHandlerClient;
    /**
     * Returns void, so the caller gets an empty response body whatever the client does; processKey
     * is required.
     */
    @PostMapping("/batchSyncDateFieldTriggerJob")
    public void batchSyncDateFieldTriggerJob(@RequestParam("processKey") String processKey){
        processHandlerClient.batchSyncDateFieldTriggerProcessJob(processKey);
    }



    /**
     * 信号启动流程
     * @param action 操作行为
     * @param dataId 表单数据id
     * @param data 表单数据
     * @param formKey 表单 key
     * @param applyUserId 流程发起人
     */
    @PostMapping("/signalStartProcess")
    public Result signalStartProcess(@RequestParam("action") String action,
                              @RequestParam(value = "dataId",required = false) String dataId,
                              @RequestParam(value = "data",required = false) DesignFormDataVo data,
                              @RequestParam("formKey") String formKey,
                              @RequestParam("applyUserId") String applyUserId) {
        // dataId and data are optional and reach the client as null when absent; a request missing
        // action, formKey or applyUserId is rejected by Spring before this call.
        return processHandlerClient.signalStartProcess(action,dataId,data,formKey,applyUserId);
    }

    @PostMapping("/buttonStartProcess")
    public Result buttonStartProcess(@RequestParam("processId") String processId,
                                     @RequestParam(value = "dataId",required = false) String dataId,
                                     @RequestParam(value = "formKey",required = false) String formKey,
                                     @RequestParam(value = "inputParams",required = false) String inputParams,
                                     @RequestParam("applyUserId") String applyUserId){
        // Only processId and applyUserId are required, so dataId, formKey and inputParams may each
        // arrive as null.
        return processHandlerClient.buttonStartProcess(processId,dataId,formKey,inputParams,applyUserId);

    }


    @PostMapping("/userStartProcess")
    public Result userStartProcess(@RequestParam("eventType")  Integer eventType,
                                   @RequestParam("loginUser")    LoginUser loginUser,
                                   @RequestParam("applyUserId")  String applyUserId,
                                   @RequestParam("tenantId")   String tenantId) {
        // All four parameters are required, including loginUser, which Spring must convert from a
        // request parameter into a LoginUser.
        return processHandlerClient.userStartProcess(eventType,loginUser,applyUserId,tenantId);

    }
}
