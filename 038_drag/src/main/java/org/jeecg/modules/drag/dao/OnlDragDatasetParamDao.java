/*
 * Data access for onl_drag_dataset_param rows, each linked to a dataset head by head_id. Besides
 * get, update, insert and delete by id, it can load or delete all params of one head.
 */
package org.jeecg.modules.drag.dao;

import java.util.List;

import org.jeecg.modules.drag.entity.OnlDragDatasetParam;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.ResultType;
import org.jeecgframework.minidao.annotation.Sql;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.springframework.stereotype.Repository;

/**
 * @Description: 数据源设计参数表
 */
@Repository
public interface OnlDragDatasetParamDao {

    @Sql(value = "SELECT * FROM onl_drag_dataset_param WHERE ID = :id")
    public OnlDragDatasetParam get(@Param("id") String string);

    public int update(@Param("onlDragDatasetParam") OnlDragDatasetParam t);

    public void insert(@Param("onlDragDatasetParam") OnlDragDatasetParam t);

    @ResultType(OnlDragDatasetParam.class)
    public MiniDaoPage<OnlDragDatasetParam> getAll(@Param("onlDragDatasetParam") OnlDragDatasetParam onlDragDatasetParam, @Param("page") int page, @Param("rows") int rows);

    @Sql("DELETE from onl_drag_dataset_param WHERE ID = :id")
    public void deleteById(@Param("id") String id);

    /**
     * Removes every param of the given head in one statement; params of other heads are not
     * touched.
     */
    @Sql("DELETE from onl_drag_dataset_param WHERE head_id = :headId")
    void deleteByMainId(@Param("headId") String headId);

    /**
     * The statement has no ORDER BY, so row order is whatever the database returns.
     */
    @Sql(value = "SELECT * from onl_drag_dataset_param WHERE head_id = :headId")
    List<OnlDragDatasetParam> selectByMainId(@Param("headId") String headId);
}
