/*
 * Reads and writes dictionary items in jimu_dict_item, each tied to its parent dictionary by
 * dict_id. Items are listed per parent in display order, searched by dictionary code with an
 * optional keyword and a list of values, whole or one page at a time, and deleted either by their
 * own id or in bulk by parent id, matching the hard deletes of jimu_dict rows in
 * JimuReportDictDao.
 */
package org.jeecg.modules.jmreport.desreport.dao;

import java.util.List;

import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportDictItem;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.ResultType;
import org.jeecgframework.minidao.annotation.Sql;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.springframework.stereotype.Repository;

/**
 * 
 * @Description: 字典数据
 *
 */
@Repository
public interface JimuReportDictItemDao {
	@Sql("SELECT * FROM jimu_dict_item WHERE ID = :id")
	public JimuReportDictItem get(@Param("id") String id);
	
	public int update(@Param("dictItem") JimuReportDictItem dictItem);
	public void insert(@Param("dictItem") JimuReportDictItem dictItem);

	@ResultType(JimuReportDictItem.class)
	public MiniDaoPage<JimuReportDictItem> getAll(@Param("dictItem") JimuReportDictItem dictItem, @Param("page") int page, @Param("rows") int rows);

	/**
	 * Returns the number of deleted rows, which is 0 when no item has this id.
	 */
	@Sql("DELETE from jimu_dict_item WHERE ID = :id")
	public Integer delete(@Param("id") String id);
	/**
	 * Orders by sort_order and breaks ties with item_value, so two items with sort_order 1 and
	 * values "2" and "1" come back as "1", "2".
	 */
	@Sql("SELECT * FROM jimu_dict_item WHERE DICT_ID = :mainId order by sort_order asc, item_value asc")
	public List<JimuReportDictItem> selectItemsByMainId(@Param("mainId") String mainId);
	@Sql("delete FROM jimu_dict_item WHERE ID IN(:asList)")
	public void removeByIds(@Param("asList") List<String> asList);

	public int count(@Param("dictItem") JimuReportDictItem dictItem);

	/**
	 * Removes every item of one parent dictionary; use it together with JimuReportDictDao.delete.
	 */
	@Sql("delete from jimu_dict_item where dict_id = :dictId")
	public void deleteByDictId(@Param("dictId") String id);

	/**
	 * Bulk form for several parents, used together with JimuReportDictDao.deleteBatchById.
	 */
	@Sql("delete from jimu_dict_item where dict_id in(:dictIds)")
	public void deleteBatchByDictId(@Param("dictIds") List<String> asList);

	/**
	 * Returns the whole filtered list, while the overload below takes page and rows and wraps the
	 * results in a MiniDaoPage.
	 */
	@ResultType(JmDictModel.class)
	public List<JmDictModel> getDictListByCode(@Param("dictCode") String dictCode, @Param("searchText") String keyword
			, @Param("searchValueList")  List<String> selectedValueList, @Param("createBy") String createBy, @Param("tenantId") String tenantId);

	@ResultType(JmDictModel.class)
	public MiniDaoPage<List<JmDictModel>> getDictListByCode(@Param("dictCode") String dictCode, @Param("searchText") String keyword
			, @Param("searchValueList")   List<String> searchValueList, @Param("page") int page, @Param("rows") int rows, @Param("createBy") String createBy, @Param("tenantId") String tenantId);
}
