/*
 * MyBatis-Plus mapper with inherited generic CRUD for XhTaskPushError rows only.
 */
package org.jeecg.modules.wms.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.wms.entity.XhTaskPushError;

public interface XhTaskPushErrorMapper extends BaseMapper<XhTaskPushError> {

}
