/*
 * Exposes thin HTTP endpoints that forward each call directly to ISignalProcessStartApi:
 * date-field and timer trigger jobs, process starts by signal, button or user event, and app-level
 * copy, backup, cover and delete of processes. It has no state or logic of its own apart from
 * defaulting isCrossTenant to false, and it shares its base path with the designer controller.
 */
package org.jeecg.modules.extbpm.process.adapter.controller;

import java.util.Map;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.desform.vo.DesignFormDataVo;
import org.jeecg.common.lowapp.model.LowAppCopyMenu;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.miniflow.ISignalProcessStartApi;
import org.springframework.context.annotation.Lazy;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController("signalProcessController")
@RequestMapping("/act/designer/miniDesFlow/api")
public class SignalProcessController {

    @Autowired
    @Lazy
    ISignalProcessStartApi processHandlerClient;

    @PostMapping("/batchSyncDateFieldTriggerJob")
    public void batchSyncDateFieldTriggerJob(@RequestParam("processKey") String processKey){
        // Takes only a process key; any job scheduling happens inside the API, and nothing is
        // returned.
        processHandlerClient.batchSyncDateFieldTriggerProcessJob(processKey);
    }

    @PostMapping("/setTimeTriggerProcessJobStartTime")
    public void setTimeTriggerProcessJobStartTime(@RequestParam("processKey") String processKey){
        processHandlerClient.setTimeTriggerProcessJobStartTime(processKey);
    }

    @PostMapping("/signalStartProcess")
    public Result signalStartProcess(@RequestParam("action") String action,
                             @RequestParam(value = "dataId", required = false) String dataId,
                             @RequestParam(value = "data", required = false) DesignFormDataVo data,
                             @RequestParam("formKey") String formKey,
                             @RequestParam("applyUserId") String applyUserId) {
        // dataId and data are both optional; which one is used is left to the API.
        return processHandlerClient.signalStartProcess(action,dataId,data,formKey,applyUserId);
    }

    @PostMapping("/buttonStartProcess")
    public Result buttonStartProcess(@RequestParam("processId") String processId,
                                     @RequestParam(value = "dataId", required = false) String dataId,
                                     @RequestParam(value = "formKey", required = false) String formKey,
                                     @RequestParam(value = "inputParams", required = false) String inputParams,
                                     @RequestParam("applyUserId") String applyUserId) {
        // inputParams is passed on as a raw string, unparsed.
        return processHandlerClient.buttonStartProcess(processId,dataId,formKey, inputParams,applyUserId);
    }

    @PostMapping("/userStartProcess")
    public Result userStartProcess(@RequestParam("eventType") Integer eventType,
                                @RequestBody LoginUser user,
                                @RequestParam("applyUserId") String applyUserId,
                                @RequestParam("tenantId") String tenantId) {
        return processHandlerClient.userStartProcess(eventType,user,applyUserId,tenantId);
    }

    @PostMapping("/copyAppProcess")
    public Map<String,String> copyAppProcess(@RequestBody LowAppCopyMenu lowAppCopyMenu,
                      @RequestParam("isCrossTenant") Boolean isCrossTenant) {
        // A null flag is passed on as false, so the API always receives a primitive value.
        return processHandlerClient.copyAppProcess(lowAppCopyMenu,isCrossTenant == null ?false:isCrossTenant);
    }

    @PutMapping("/backupAppProcess")
    void backupAppProcess(@RequestParam("appId") String appId, @RequestParam("backupKey") String backupKey){
        processHandlerClient.backupAppProcess(appId,backupKey);
    }

    @PutMapping("/coverAppProcess")
    void coverAppProcess(@RequestParam("appId") String appId, @RequestParam("backupKey") String backupKey){
        processHandlerClient.coverAppProcess(appId,backupKey);
    }

    @DeleteMapping("/deleteAppProcess")
    void deleteAppProcess(@RequestParam("appId") String appId){
        processHandlerClient.deleteAppProcess(appId);
    }

}
