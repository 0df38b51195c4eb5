package org.jeecg.modules.extbpm.process.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.Map;

import org.jeecg.modules.extbpm.process.entity.ExtActProcessNode;

/**
 * 流程节点
 */
public interface IExtActProcessNodeService extends IService<ExtActProcessNode> {

    ExtActProcessNode queryByNodeCodeAndProcessKey(String processKey, String nodeCode);

    /** The running variables of a process instance by name. */
    Map<String, Object> queryRunVariables(String processId);
}
