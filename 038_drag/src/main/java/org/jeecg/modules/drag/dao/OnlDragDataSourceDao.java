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
 * @Description: jimu_report_data_source
 */
@Repository
public interface OnlDragDataSourceDao{

    @ResultType(OnlDragDataSource.class)
    public MiniDaoPage<OnlDragDataSource> getAll(@Param("onlDragDataSource") OnlDragDataSource onlDragDataSource, @Param("page") Integer page, @Param("rows") Integer rows);

    void insert(@Param("onlDragDataSource") OnlDragDataSource t);

    void update(@Param("onlDragDataSource") OnlDragDataSource t);

    @Sql("DELETE from jimu_report_data_source WHERE ID = :id")
    void deleteById(@Param("id") String id);

    @Sql(value = "SELECT * FROM jimu_report_data_source WHERE ID = :id")
    public OnlDragDataSource get(@Param("id") String id);

    List<OnlDragDataSource> getAll(@Param("onlDragDataSource") OnlDragDataSource onlDragDataSource);

    @ResultType(Map.class)
    List<Map<String, Object>> selectListBySql(@Param("tableName") String tableName, @Param("queryFields") Map<String, Object> queryFields, @Param("timeCondition") Map timeCondition);

    @ResultType(Map.class)
    List<Map<String, Object>> selectRawTableList(@Param("tableName") String tableName, @Param("queryCondition") JSONArray queryCondition);
    @ResultType(Map.class)
    List<Map<String, Object>> selectTableBySql(@Param("tableName") String tableName, @Param("queryFields") Map<String, Object> queryFields, @Param("timeCondition") Map timeCondition);

    Integer count(@Param("onlDragDataSource") OnlDragDataSource t);

    @ResultType(Map.class)
    @Sql(value = "${sql}")
    List<Map<String, Object>> getAllTable(@Param("sql") String sql);
}
