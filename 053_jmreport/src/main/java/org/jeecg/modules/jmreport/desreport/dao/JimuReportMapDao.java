/*
 * Stores map records and finds them by a filtered, paged list or by name, through MiniDao @Sql
 * statements.
 */
package org.jeecg.modules.jmreport.desreport.dao;

import org.jeecg.modules.jmreport.desreport.entity.JmReportMap;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.ResultType;
import org.jeecgframework.minidao.annotation.Sql;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.springframework.stereotype.Repository;

/**
 * The maps of the report designer (jimu_report_map).
 */
@Repository
public interface JimuReportMapDao {

	/**
	 * Every column, create_time, update_time and del_flag included, comes from the bean, so the
	 * caller must fill them.
	 */
	@Sql("INSERT INTO jimu_report_map (id, label, name, data, create_by, create_time, update_by, update_time, del_flag)"
			+ " VALUES (:map.id, :map.label, :map.name, :map.data, :map.createBy, :map.createTime, :map.updateBy, :map.updateTime, :map.delFlag)")
	void insert(@Param("map") JmReportMap map);

	/**
	 * create_by, create_time and del_flag are left as they are; a null label, name or data clears
	 * its column.
	 */
	@Sql("UPDATE jimu_report_map SET label = :map.label, name = :map.name, data = :map.data, update_by = :map.updateBy,"
			+ " update_time = :map.updateTime WHERE id = :map.id")
	void update(@Param("map") JmReportMap map);

	/** One page of the maps, filtered by the set fields of the example (label and name as parts). */
	@ResultType(JmReportMap.class)
	@Sql("SELECT * FROM jimu_report_map WHERE 1 = 1"
			+ "<#if map.delFlag?has_content> AND del_flag = :map.delFlag</#if>"
			+ "<#if map.label?has_content> AND label LIKE CONCAT('%', :map.label, '%')</#if>"
			+ "<#if map.name?has_content> AND name LIKE CONCAT('%', :map.name, '%')</#if>"
			+ " ORDER BY create_time DESC")
	MiniDaoPage<JmReportMap> getAll(@Param("map") JmReportMap map, @Param("page") int page, @Param("rows") int rows);

	/**
	 * Removes the row outright, whatever its del_flag.
	 */
	@Sql("DELETE FROM jimu_report_map WHERE id = :id")
	void deleteById(@Param("id") String id);

	/**
	 * When several rows share the name and flag, LIMIT 1 returns one of them, with no ORDER BY to
	 * decide which.
	 */
	@Sql("SELECT * FROM jimu_report_map WHERE name = :name AND del_flag = :delFlag LIMIT 1")
	JmReportMap queryMapByCode(@Param("name") String name, @Param("delFlag") String delFlag);
}
