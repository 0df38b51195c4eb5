package org.jeecg.modules.documents.orderData.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.documents.orderData.entity.SyOrderData;

/**
 * <p>
 * 订单主表 Mapper 接口
 * </p>
 */
public interface SyOrderDataMapper extends BaseMapper<SyOrderData> {

}
