/*
 * Service over designed-form process data: lists forms bound to processes, and saves a record and
 * then starts its process.
 */
package org.jeecg.modules.extbpm.process.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.extbpm.process.entity.ExtActDesignFlowData;
import org.jeecg.modules.extbpm.process.pojo.DesFormFlowDTO;

public interface IExtActDesignFlowDataService extends IService<ExtActDesignFlowData> {

    List<DesFormFlowDTO> getDesFormFlows();

    /**
     * Same list as getDesFormFlows, filtered by process type.
     */
    List<DesFormFlowDTO> getDesFormFlowsByProcType(String procType);

    /** 保存表单设计器的流程数据并发起流程，返回流程数据ID */
    String saveAndStartDesFormMutilProcess(ExtActDesignFlowData extActDesignFlowData, HttpServletRequest request);
}
