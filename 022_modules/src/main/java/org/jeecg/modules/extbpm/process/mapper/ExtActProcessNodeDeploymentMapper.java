package org.jeecg.modules.extbpm.process.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.extbpm.process.entity.ExtActProcessNodeDeployment;

/**
 * 流程节点部署
 */
public interface ExtActProcessNodeDeploymentMapper extends BaseMapper<ExtActProcessNodeDeployment> {
}
