package org.jeecg.modules.documents.orderData.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.documents.orderData.entity.SyOrderDataItem;

/**
 * <p>
 * 订单详情 Mapper 接口
 * </p>
 */
public interface SyOrderDataItemMapper extends BaseMapper<SyOrderDataItem> {

}
