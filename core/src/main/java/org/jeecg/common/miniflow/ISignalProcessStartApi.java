package org.jeecg.common.miniflow;

import java.util.Map;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.desform.vo.DesignFormDataVo;
import org.jeecg.common.lowapp.model.LowAppCopyMenu;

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

    /** starts the processes a form's data event (add, update, delete, ...) triggers */
    Result signalStartProcess(String action, String dataId, DesignFormDataVo oldFormData, String formKey, String applyUserId);
}
