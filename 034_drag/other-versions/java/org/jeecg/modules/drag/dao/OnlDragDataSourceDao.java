/*
 * Declares MiniDao data access for data source records in jimu_report_data_source, plus read-only
 * lookups against onl_cgform_head, onl_cgform_field and design_form_data. Spring registers it as a
 * repository, and MiniDao binds each @Param name to a :name placeholder or a ${} expression in the
 * statement. Methods with @Sql carry their statement inline, while the rest are addressed only by
 * the parameter names they declare. getAllTable runs the caller's string as the whole statement,
 * so callers supply complete SQL.
 */
package org.jeecg.modules.drag.dao;

import com.alibaba.fastjson.JSONArray;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.drag.entity.OnlDragDataSource;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.ResultType;
import org.jeecgframework.minidao.annotation.Sql;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.springframework.stereotype.Repository;

/**
 * @Description: 数据源连接
 */
@Repository
public interface OnlDragDataSourceDao {
  @ResultType(OnlDragDataSource.class)
  MiniDaoPage<OnlDragDataSource> getAll(@Param("onlDragDataSource") OnlDragDataSource onlDragDataSource, @Param("page") Integer page, @Param("rows") Integer rows);

  void insert(@Param("onlDragDataSource") OnlDragDataSource onlDragDataSource);

  /**
   * insert and update both take the entity under the name onlDragDataSource, so their statements
   * read its fields through that prefix.
   */
  void update(@Param("onlDragDataSource") OnlDragDataSource onlDragDataSource);

  /**
   * Deletes by primary key only, and an id with no matching row changes nothing.
   */
  @Sql("DELETE from jimu_report_data_source WHERE ID = :id")
  void deleteById(@Param("id") String id);

  /**
   * Returns a single mapped object, so it relies on ID matching at most one row.
   */
  @Sql("SELECT * FROM jimu_report_data_source WHERE ID = :id")
  OnlDragDataSource get(@Param("id") String id);

  /**
   * Same parameter name as the paged overload but without page and rows, so every match comes back
   * in one list.
   */
  List<OnlDragDataSource> getAll(@Param("onlDragDataSource") OnlDragDataSource onlDragDataSource);

  /**
   * 根据sql查询json数据
   * @param tableName
   * @param queryFields
   * @param timeCondition
   * @return
   */
  @ResultType(Map.class)
  List<Map<String,Object>> selectListBySql(@Param("tableName") String tableName, @Param("queryFields") Map<String,Object> queryFields, @Param("timeCondition") Map timeCondition);

  /**
   * 根据sql查询json数据
   * @param tableName
   * @param queryFields
   * @param timeCondition
   * @return
   */
  @ResultType(Map.class)
  List<Map<String,Object>> selectAssistListBySql(@Param("tableName") String tableName, @Param("queryFields") Map<String,Object> queryFields, @Param("timeCondition") Map timeCondition);

  /**
   * 查询表原始数据
   * @param tableName
   * @param whereFields
   * @return
   */
  @ResultType(Map.class)
  List<Map<String,Object>> selectRawTableList(@Param("tableName") String tableName, @Param("queryCondition") JSONArray whereFields);

  /**
   * 查询表
   * @param tableName
   * @param queryFields
   * @param timeCondition
   * @return
   */
  @ResultType(Map.class)
  List<Map<String, Object>> selectTableBySql(@Param("tableName") String tableName, @Param("queryFields") Map<String, Object> queryFields, @Param("timeCondition") Map timeCondition);

  /**
   * 查询数据源数量
   * @param dataSource
   * @return
   */
  Integer count(@Param("onlDragDataSource") OnlDragDataSource dataSource);

  /**
   * 查询表名或者表字段
   * @param sql
   * @return
   */
  @Sql("${sql}")
  @ResultType(Map.class)
  List<Map<String,Object>> getAllTable(@Param("sql") String sql);

  /**
   * Matches on report_id rather than ID and returns a single object, which assumes at most one
   * data source per report.
   */
  @Sql("SELECT * FROM jimu_report_data_source WHERE report_id = :reportId")
  OnlDragDataSource getByReportId(@Param("reportId") String reportId);

  /**
   * 查询在线表单表名
   */
  @ResultType(Map.class)
  @Sql("SELECT id,table_name FROM onl_cgform_head")
  List<Map<String, String>> getOnlineTable();

  /**
   * 根据在线表单表头id 获取列
   */
  @Sql("SELECT db_field_name FROM onl_cgform_field WHERE cgform_head_id = :headId")
  List<String> getOnlineTableByHeadId(@Param("headId") String headId);

  /**
   * 根据设计器表单编码查询原始数据
   * @param desformCode 设计器表单编码
   * @return 原始数据列表
   */
  @ResultType(Map.class)
  @Sql("SELECT id, create_time, update_time, desform_data_json FROM design_form_data WHERE desform_code = :desformCode AND (del_flag IS NULL OR del_flag = 0)")
  List<Map<String, Object>> selectDesignFormRawDataByCode(@Param("desformCode") String desformCode);
}
