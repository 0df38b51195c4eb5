/*
 * MyBatis-Plus mapper with inherited generic CRUD for WmsGoodsLog rows only.
 */
package org.jeecg.modules.wms.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.wms.entity.WmsGoodsLog;

public interface WmsGoodsLogMapper extends BaseMapper<WmsGoodsLog> {

}
