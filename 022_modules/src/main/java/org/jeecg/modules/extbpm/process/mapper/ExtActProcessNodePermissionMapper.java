package org.jeecg.modules.extbpm.process.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.extbpm.process.entity.ExtActProcessNodePermission;

/**
 * 流程节点权限
 */
public interface ExtActProcessNodePermissionMapper extends BaseMapper<ExtActProcessNodePermission> {
}
