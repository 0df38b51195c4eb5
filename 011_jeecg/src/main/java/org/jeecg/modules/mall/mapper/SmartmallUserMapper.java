/*
 * MyBatis-Plus mapper giving generic CRUD SQL for SmartmallUser rows.
 */
package org.jeecg.modules.mall.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.mall.entity.SmartmallUser;

public interface SmartmallUserMapper extends BaseMapper<SmartmallUser> {

}
