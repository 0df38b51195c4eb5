package org.jeecg.modules.extbpm.process.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.extbpm.process.entity.ExtActProcessNodeDeployment;

/**
 * 流程节点部署
 */
public interface IExtActProcessNodeDeploymentService extends IService<ExtActProcessNodeDeployment> {
}
