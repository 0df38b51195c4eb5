/*
 * MyBatis-Plus mapper with inherited generic CRUD for WmsStockLocSku rows only.
 */
package org.jeecg.modules.wms.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.wms.entity.WmsStockLocSku;

public interface WmsStockLocSkuMapper extends BaseMapper<WmsStockLocSku> {

}
