/*
 * Gives item rows the inherited MyBatis-Plus single-table CRUD operations, with no custom
 * statements.
 */
package org.jeecg.modules.documents.shippingDetails.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.documents.shippingDetails.entity.SyShippingDetailsItem;

public interface SyShippingDetailsItemMapper extends BaseMapper<SyShippingDetailsItem> {


}
