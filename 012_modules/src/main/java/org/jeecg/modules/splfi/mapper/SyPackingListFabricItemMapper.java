package org.jeecg.modules.splfi.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.splfi.entity.SyPackingListFabricItem;

/**
 * @Description: 包装
 */
public interface SyPackingListFabricItemMapper extends BaseMapper<SyPackingListFabricItem> {

	/**
	 * 通过主表id删除子表数据
	 *
	 * @param mainId 主表id
	 * @return boolean
	 */
	public boolean deleteByMainId(String mainId);

    /**
   	 * 通过主表id查询子表数据
   	 *
   	 * @param mainId 主表id
   	 * @return List<SyPackingListFabricItem>
   	 */
	List<SyPackingListFabricItem> selectByMainId(String mainId);

	/**
	 * Used when loading one header by id for display.
	 */
	List<SyPackingListFabricItem> selectByMainId2(String mainId);

	/**
	 * Takes one header id as a plain string; the service calls it once per id, in the same order
	 * as the ids.
	 */
	List<SyPackingListFabricItem> getSyShippingDetailsData(String ids);

	/**
	 * The arrays are bound under the names "ids" and "groupIds" so the mapping can iterate over them.
	 */
	List<SyPackingListFabricItem> getSyShippingDetailsDatas(@Param("ids") String[] ids, @Param("groupIds") String[] groupIds);
}
