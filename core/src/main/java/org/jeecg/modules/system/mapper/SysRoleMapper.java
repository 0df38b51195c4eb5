/*
 * MyBatis-Plus mapper that gives the stock CRUD queries for SysRole rows.
 */
package org.jeecg.modules.system.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import org.jeecg.modules.system.entity.SysRole;

public interface SysRoleMapper extends BaseMapper<SysRole> {
}
