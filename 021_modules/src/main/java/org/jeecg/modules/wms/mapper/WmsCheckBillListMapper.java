/*
 * MyBatis-Plus mapper providing generic CRUD for WmsCheckBillList rows, with no added methods.
 */
package org.jeecg.modules.wms.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.wms.entity.WmsCheckBillList;

public interface WmsCheckBillListMapper extends BaseMapper<WmsCheckBillList> {

}
