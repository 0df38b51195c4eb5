package org.jeecg.modules.extbpm.process.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.extbpm.process.entity.ExtActProcessNodePermission;
import org.jeecg.modules.extbpm.process.mapper.ExtActProcessNodePermissionMapper;
import org.jeecg.modules.extbpm.process.service.IExtActProcessNodePermissionService;
import org.springframework.stereotype.Service;

/**
 * 流程节点权限
 */
@Service
public class ExtActProcessNodePermissionServiceImpl extends ServiceImpl<ExtActProcessNodePermissionMapper, ExtActProcessNodePermission>
        implements IExtActProcessNodePermissionService {
}
