/*
 * Data access for onl_drag_dataset_item rows, each linked to a dataset head by head_id. Besides
 * get, update, insert and delete by id, it can load or delete all items of one head.
 */
package org.jeecg.modules.drag.dao;

import java.util.List;

import org.jeecg.modules.drag.entity.OnlDragDatasetItem;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.ResultType;
import org.jeecgframework.minidao.annotation.Sql;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.springframework.stereotype.Repository;

/**
 * @Description: 数据源设计实体表
 */
@Repository
public interface OnlDragDatasetItemDao {

    @Sql(value = "SELECT * FROM onl_drag_dataset_item WHERE ID = :id")
    public OnlDragDatasetItem get(@Param("id") String string);

    public int update(@Param("onlDragDatasetItem") OnlDragDatasetItem t);

    public void insert(@Param("onlDragDatasetItem") OnlDragDatasetItem t);

    @ResultType(OnlDragDatasetItem.class)
    public MiniDaoPage<OnlDragDatasetItem> getAll(@Param("onlDragDatasetItem") OnlDragDatasetItem onlDragDatasetItem, @Param("page") int page, @Param("rows") int rows);

    @Sql("DELETE from onl_drag_dataset_item WHERE ID = :id")
    public void deleteById(@Param("id") String id);

    /**
     * Removes every item of the given head in one statement; items of other heads are not touched.
     */
    @Sql("DELETE from onl_drag_dataset_item WHERE head_id = :headId")
    void deleteByMainId(@Param("headId") String headId);

    /**
     * The statement has no ORDER BY, so row order is whatever the database returns.
     */
    @Sql(value = "SELECT *  from onl_drag_dataset_item WHERE head_id = :headId")
    List<OnlDragDatasetItem> selectByMainId(@Param("headId") String headId);
}
