/*
 * Service contract for ExtActProcessForm records that adds lookups by process id or online code to
 * the inherited MyBatis-Plus CRUD methods.
 */
package org.jeecg.modules.extbpm.process.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.extbpm.process.entity.ExtActProcessForm;

/**
 * @Description: 业务流程表单关联服务类
 */
public interface IExtActProcessFormService extends IService<ExtActProcessForm> {

    /**
     * Returns a list, so one process id can yield several form type values.
     */
    List<String> queryFormTypeByProcessid(String processId);

    List<Map<String, String>> queryFieldByOnlineCode(String onlineCode);

    String queryFormTableNameByProcessId(String processId);

    /**
     * 通过流程Key查询表单Code
     * @param processId 流程key
     * @return
     */
    String queryOnlineFormTableNameByProcessId(String processId);
}
