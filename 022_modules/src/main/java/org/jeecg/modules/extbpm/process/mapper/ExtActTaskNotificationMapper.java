/*
 * Base MyBatis-Plus CRUD for task reminder rows, with no queries of its own.
 */
package org.jeecg.modules.extbpm.process.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.extbpm.process.entity.ExtActTaskNotification;

public interface ExtActTaskNotificationMapper extends BaseMapper<ExtActTaskNotification> {
}
