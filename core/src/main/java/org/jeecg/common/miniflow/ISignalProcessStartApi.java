package org.jeecg.common.miniflow;

import java.util.Map;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.desform.vo.DesignFormDataVo;
import org.jeecg.common.lowapp.model.LowAppCopyMenu;
import org.jeecg.common.system.vo.LoginUser;

/**
 * What the process module offers the low-code apps for an app's processes: copy, backup,
 * restore and delete.
 */
public interface ISignalProcessStartApi {

    /** Copies the processes of menu.appId into menu.newAppId; the old-to-new process ids. */
    Map<String, String> copyAppProcess(LowAppCopyMenu menu, Boolean isCrossTenant);

    void backupAppProcess(String appId, String suffix);

    void coverAppProcess(String backupId, String suffix);

    void deleteAppProcess(String appId);
    /** Schedules the start jobs of a date-field triggered process. */
    void batchSyncDateFieldTriggerProcessJob(String processKey);
    /** Sets the start time of a timer triggered process's job. */
    void setTimeTriggerProcessJobStartTime(String processKey);

    /** Starts the processes a form record's action (add, update, delete) triggers. */
    Result signalStartProcess(String action, String dataId, DesignFormDataVo oldFormData, String formKey, String applyUserId);

    /** Starts the process of a button for a record, with the button's input parameters (JSON). */
    Result buttonStartProcess(String processId, String dataId, String formKey, String inputParams, String applyUserId);

    /** Starts the processes a user event (login, ...) triggers. */
    Result userStartProcess(Integer eventType, LoginUser loginUser, String applyUserId, String tenantId);
}
