package org.jeecg.modules.extbpm.process.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.extbpm.process.entity.ExtActProcessNodeDeployment;
import org.jeecg.modules.extbpm.process.mapper.ExtActProcessNodeDeploymentMapper;
import org.jeecg.modules.extbpm.process.service.IExtActProcessNodeDeploymentService;
import org.springframework.stereotype.Service;

/**
 * 流程节点部署
 */
@Service("extActProcessNodeDeploymentService")
public class ExtActProcessNodeDeploymentServiceImpl extends ServiceImpl<ExtActProcessNodeDeploymentMapper, ExtActProcessNodeDeployment> implements IExtActProcessNodeDeploymentService {
}
