/*
 * Service for ExtActProcessMonitorUser records that adds one query to the inherited MyBatis-Plus
 * CRUD methods, returning ProcessKeyUserDTO rows filtered by tenant id and process key.
 */
package org.jeecg.modules.extbpm.process.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.extbpm.process.entity.ExtActProcessMonitorUser;
import org.jeecg.modules.extbpm.process.pojo.ProcessKeyUserDTO;

/**
 * @Description: 流程关注人信息 服务类
 */
public interface IExtActProcessMonitorUserService extends IService<ExtActProcessMonitorUser> {
    List<ProcessKeyUserDTO> selectProcessKeyAndUserId(String tenantId, String processKey);
}
