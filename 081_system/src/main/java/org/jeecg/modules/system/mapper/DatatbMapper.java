/*
 * MyBatis-Plus mapper of the datatb sync-run rows, inherited CRUD only.
 */
package org.jeecg.modules.system.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.system.entity.Datatb;

public interface DatatbMapper extends BaseMapper<Datatb> {
}
