/*
 * MyBatis-Plus mapper for XhOutOrderItem rows that adds a delete and a select keyed on a parent
 * id.
 */
package org.jeecg.modules.wms.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.wms.entity.XhOutOrderItem;

public interface XhOutOrderItemMapper extends BaseMapper<XhOutOrderItem> {

	/**
	 * The argument is bound to the statement under the name mainId.
	 */
	public boolean deleteByMainId(@Param("mainId") String mainId);

    public List<XhOutOrderItem> selectByMainId(@Param("mainId") String mainId);
}
