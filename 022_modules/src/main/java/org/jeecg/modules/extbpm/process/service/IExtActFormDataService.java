/*
 * Interface for the service over ExtActFlowData rows. Going by its signatures, it writes a status
 * value into a record's status column, and locates the record by relation code, form type or
 * designer form code. It also returns a designer form as a DesignFormVo and a designer record's
 * data as a map.
 */
package org.jeecg.modules.extbpm.process.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.Map;

import org.jeecg.modules.extbpm.process.entity.ExtActFlowData;
import org.jeecg.modules.extbpm.process.pojo.DesignFormVo;

/**
 * 流程表单数据：业务数据的流程状态
 */
public interface IExtActFormDataService extends IService<ExtActFlowData> {

    boolean updateBpmStatusByRelationCode(String relationCode, String tableName, String dataId, String bpmStatusField, String status);

    boolean updateBpmStatusByFormType(String formType, String tableName, String dataId, String bpmStatusField, String status);

    boolean updateBpmStatusByDesFormCode(String desFormCode, String tableName, String desformDataId, String bpmStatusField, String status);

    void updateDesformAndOnlineDataStatus(String desFormCode, String bpmDesDataId, String bpmStatusField, String status);

    DesignFormVo getDesignForm(String desformCode, String appId, Integer tenantId);

    Map<String, Object> getJsonDataById(String desFormCode, String id);
}
