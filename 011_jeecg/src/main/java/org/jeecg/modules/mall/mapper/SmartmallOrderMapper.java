/*
 * MyBatis-Plus mapper giving generic CRUD SQL for SmartmallOrder rows.
 */
package org.jeecg.modules.mall.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.mall.entity.SmartmallOrder;

public interface SmartmallOrderMapper extends BaseMapper<SmartmallOrder> {

}
