/*
 * MyBatis-Plus mapper for XhOutOrderDeliveryItem rows that adds a delete and a select keyed on a
 * parent id.
 */
package org.jeecg.modules.wms.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.wms.entity.XhOutOrderDeliveryItem;

public interface XhOutOrderDeliveryItemMapper extends BaseMapper<XhOutOrderDeliveryItem> {

	public boolean deleteByMainId(@Param("mainId") String mainId);

    public List<XhOutOrderDeliveryItem> selectByMainId(@Param("mainId") String mainId);
}
