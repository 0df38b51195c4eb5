/*
 * Service over process business data rows and their cleanup.
 */
package org.jeecg.modules.extbpm.process.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.extbpm.process.entity.ExtActFlowData;

public interface IExtActFlowDataService extends IService<ExtActFlowData> {

    /**
     * Removes the business form data tied to one process instance.
     */
    void deleteBpmFormDataByProcessInstId(String processInstanceId);

    void deleteDesFormAndOnlineData(String desFormCode, String bpmDesDataId);
}
