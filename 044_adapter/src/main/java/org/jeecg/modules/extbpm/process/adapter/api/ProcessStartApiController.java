/*
 * Exposes internal HTTP endpoints for process triggers and app copy, backup, restore and delete,
 * and passes each request unchanged to an injected process-start client. Each handler's result is
 * the client's own result, or nothing for the void handlers. The controller is registered only
 * when the named cloud configuration class is on the classpath. The injected client is the only
 * state. No handler depends on another, so the calls need no fixed order.
 */
package org.jeecg.modules.extbpm.process.adapter.api;

import java.util.Map;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.desform.vo.DesignFormDataVo;
import org.jeecg.common.lowapp.model.LowAppCopyMenu;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.miniflow.ISignalProcessStartApi;
import org.springframework.context.annotation.Lazy;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 流程内部接口，转发给流程处理客户端
 */
@RestController("signalProcessStartApiController")
@ConditionalOnClass(name = "org.jeecg.config.JeecgCloudBaseConfig")
@RequestMapping("/act/designer/miniDesFlow/inner/api")
public class ProcessStartApiController {

    @Autowired
    @Lazy
    ISignalProcessStartApi processHandlerClient;

    /**
     * 批量同步按表单日期字段触发的定时作业
     *
     * @param processKey 流程定义key
     */
    @PostMapping("/batchSyncDateFieldTriggerJob")
    public void batchSyncDateFieldTriggerJob(@RequestParam("processKey") String processKey) {
        // The processKey is forwarded as given, and with a void return the HTTP response carries
        // no body.
        this.processHandlerClient.batchSyncDateFieldTriggerProcessJob(processKey);
    }

    /**
     * 设置定时作业触发时间
     *
     * @param processKey 流程key
     */
    @PostMapping("/setTimeTriggerProcessJobStartTime")
    public void setTimeTriggerProcessJobStartTime(@RequestParam("processKey") String processKey) {
        // Like the sync endpoint, this one sends only the processKey and returns nothing to the
        // caller.
        this.processHandlerClient.setTimeTriggerProcessJobStartTime(processKey);
    }

    /**
     * 通过信号触发启动流程
     *
     * @param action     消息类型
     * @param dataId     表单的dataId
     * @param data       表单数据
     * @param formKey    表单key
     * @param applyUserId 申请人
     * @return 结果
     */
    @PostMapping("/signalStartProcess")
    public Result signalStartProcess(@RequestParam("action") String action,
                                     @RequestParam(value = "dataId", required = false) String dataId,
                                     @RequestParam(value = "data", required = false) DesignFormDataVo data,
                                     @RequestParam("formKey") String formKey,
                                     @RequestParam("applyUserId") String applyUserId) {
        // The optional dataId and data parameters are null when the request leaves them out, and
        // they are forwarded as null, so the client must handle that case.
        return this.processHandlerClient.signalStartProcess(action, dataId, data, formKey, applyUserId);
    }

    /**
     * 用户触发
     *
     * @param eventType 消息类型
     * @param loginUser 用户实体类
     * @param applyUserId 申请人账号
     * @param tenantId  租户id
     * @return 结果
     */
    @PostMapping("/userStartProcess")
    public Result userStartProcess(@RequestParam("eventType") Integer eventType, @RequestBody LoginUser loginUser,
                                    @RequestParam("applyUserId") String applyUserId, @RequestParam("tenantId") String tenantId) {
        // Only loginUser comes from the JSON body; eventType, applyUserId and tenantId are read
        // from request parameters.
        return this.processHandlerClient.userStartProcess(eventType, loginUser, applyUserId, tenantId);
    }

    /**
     * 应用复制-流程
     * @param lowAppCopyMenu 应用复制菜单信息
     * @param isCrossTenant  是否是跨租户操作，为空时按否处理
     * @return 复制结果
     */
    @PostMapping("/copyAppProcess")
    public Map<String, String> copyAppProcess(@RequestBody LowAppCopyMenu lowAppCopyMenu, @RequestParam("isCrossTenant") Boolean isCrossTenant) {
        // The ternary turns a null Boolean into false before forwarding, so null gives false, TRUE
        // gives true and FALSE gives false.
        return this.processHandlerClient.copyAppProcess(lowAppCopyMenu, null == isCrossTenant ? false : isCrossTenant);
    }

    /**
     * 应用备份-流程
     * @param appId     应用id
     * @param backupKey 备份key
     */
    @PutMapping("/backupAppProcess")
    void backupAppProcess(@RequestParam("appId") String appId, @RequestParam("backupKey") String backupKey) {
        // The appId and backupKey pair identifies the backup that the cover endpoint later
        // restores from.
        this.processHandlerClient.backupAppProcess(appId, backupKey);
    }

    /**
     * 应用覆盖-流程
     * @param appId     应用id
     * @param backupKey 备份key
     */
    @PutMapping("/coverAppProcess")
    void coverAppProcess(@RequestParam("appId") String appId, @RequestParam("backupKey") String backupKey) {
        // The backupKey given here should match one earlier passed to the backup endpoint for the
        // same appId.
        this.processHandlerClient.coverAppProcess(appId, backupKey);
    }

    /**
     * 应用删除-流程
     * @param appId appId
     */
    @DeleteMapping("/deleteAppProcess")
    void deleteAppProcess(@RequestParam("appId") String appId) {
        // Only the appId is forwarded, and the caller gets no result back.
        this.processHandlerClient.deleteAppProcess(appId);
    }

}
