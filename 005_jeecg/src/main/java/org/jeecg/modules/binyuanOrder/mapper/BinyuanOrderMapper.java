package org.jeecg.modules.binyuanOrder.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.binyuanOrder.entity.BinyuanOrder;

/**
 * @Description: 活动订单
 */
public interface BinyuanOrderMapper extends BaseMapper<BinyuanOrder> {

}
