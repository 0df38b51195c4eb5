/*
 * Mapper for dictionary items with one inline SQL query besides the inherited BaseMapper CRUD.
 */
package org.jeecg.modules.jmreport.desreport.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportDictItem;

/**
 * selectItemsByMainId returns the items whose DICT_ID equals the argument, sorted by sort_order
 * and then by item_value to order ties.
 */
@Mapper
public interface JimuReportDictItemMapper extends BaseMapper<JimuReportDictItem> {


	/**
	 * 通过dictId获取其下级字典
	 * @param mainId
	 * @return
	 */
	 @Select(value="SELECT * FROM sys_dict_item WHERE DICT_ID = #{mainId} order by sort_order asc, item_value asc")
	 List<JimuReportDictItem> selectItemsByMainId(String mainId);
	
}
