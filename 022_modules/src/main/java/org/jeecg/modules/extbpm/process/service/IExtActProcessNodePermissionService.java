package org.jeecg.modules.extbpm.process.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.extbpm.process.entity.ExtActProcessNodePermission;

/**
 * 流程节点权限
 */
public interface IExtActProcessNodePermissionService extends IService<ExtActProcessNodePermission> {
}
