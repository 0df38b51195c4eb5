/*
 * MyBatis-Plus mapper giving generic CRUD SQL for SmartmallGoodsProduct rows.
 */
package org.jeecg.modules.mall.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.mall.entity.SmartmallGoodsProduct;

public interface SmartmallGoodsProductMapper extends BaseMapper<SmartmallGoodsProduct> {

}
