/*
 * MyBatis-Plus mapper for XhOutOrderRequirementItem rows that adds a delete and a select keyed on
 * a parent id.
 */
package org.jeecg.modules.wms.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.wms.entity.XhOutOrderRequirementItem;

public interface XhOutOrderRequirementItemMapper extends BaseMapper<XhOutOrderRequirementItem> {

	/**
	 * Both methods bind their argument to the statement under the name mainId.
	 */
	public boolean deleteByMainId(@Param("mainId") String mainId);

    public List<XhOutOrderRequirementItem> selectByMainId(@Param("mainId") String mainId);
}
