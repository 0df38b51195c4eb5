/*
 * Maps packing-list item rows. BaseMapper supplies the standard CRUD. The added statements delete
 * or read items by main list id, read item data by id and group, read size rows by begin and end,
 * by value and by group, and read line data for pushing.
 */
package org.jeecg.modules.spapl.mapper;

import com.baomidou.mybatisplus.annotation.InterceptorIgnore;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.spapl.entity.SizeTable;
import org.jeecg.modules.spapl.entity.SyPreAssembledPackingListItem;
import org.jeecg.modules.spapl.vo.PackingLineVo;

/**
 * @Description: sy_preassembled_packing_list_item
 */
public interface SyPreAssembledPackingListItemMapper extends BaseMapper<SyPreAssembledPackingListItem> {

	/**
	 * 删除数据
	 * 根据主表ID删除子表数据
	 *
	 * @param mainId 主键ID
	 * @return boolean
	 */
	public boolean deleteByMainId(String mainId);

	/**
	 * 查询明细表数据
	 *
	 * @param mainId 主键ID
	 * @return List<SyPreAssembledPackingListItem>
	 */
	public List<SyPreAssembledPackingListItem> selectByMainId(String mainId);

	/**
	 * 查询装箱单明细信息
	 *
	 * @param id 主键ID
	 * @return List<SyPreAssembledPackingListItem>
	 */
	List<SyPreAssembledPackingListItem> selectAll(String id);

	List<SyPreAssembledPackingListItem> selectSyShippingDetailsItemData(@Param("id") String id,@Param("groupId")String groupId);

	/**
	 * Both bounds are bound by name, so the SQL refers to them as begin and end rather than by
	 * position.
	 */
	List<SizeTable> selectSize(@Param("begin") String begin, @Param("end") String end);

	List<SizeTable> querySizes(@Param("value") String value);

	/**
	 * The same sizes, of one group only.
	 */
	List<SizeTable> querySizes(@Param("value") String value, @Param("groupId") String groupId);

	/**
	 * A single unannotated parameter; with only one argument MyBatis lets the SQL refer to it by
	 * any name.
	 */
	List<SizeTable> querySizes2(String int1);

	List<SizeTable> querySize(@Param("value") String value,@Param("groupId") String groupId);

	List<SizeTable> querySize2(@Param("groupId") String groupId, @Param("value2") String value2);

	/**
	 * The tenant line interceptor is switched off for this statement, so no tenant condition is
	 * added to its SQL.
	 */
	@InterceptorIgnore(tenantLine = "true")
	List<PackingLineVo> pushData(String id);
}
