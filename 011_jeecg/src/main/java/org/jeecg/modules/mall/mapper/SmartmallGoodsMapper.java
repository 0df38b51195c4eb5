/*
 * MyBatis-Plus mapper giving generic CRUD SQL for SmartmallGoods rows.
 */
package org.jeecg.modules.mall.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.mall.entity.SmartmallGoods;

public interface SmartmallGoodsMapper extends BaseMapper<SmartmallGoods> {

}
