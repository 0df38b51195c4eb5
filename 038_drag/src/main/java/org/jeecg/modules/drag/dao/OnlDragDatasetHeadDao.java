/*
 * Data access for onl_drag_dataset_head, the main dataset design table. Heads form a hierarchy
 * through parent_id: queryToplist returns the roots and countParent counts the direct children of
 * one head. The item and param tables refer to a head through head_id.
 */
package org.jeecg.modules.drag.dao;

import java.util.List;

import org.jeecg.modules.drag.entity.OnlDragDatasetHead;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.ResultType;
import org.jeecgframework.minidao.annotation.Sql;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.springframework.stereotype.Repository;

/**
 * @Description: 数据源设计主表
 */
@Repository
public interface OnlDragDatasetHeadDao {

    @Sql(value = "SELECT * FROM onl_drag_dataset_head WHERE ID = :id")
    public OnlDragDatasetHead get(@Param("id") String string);

    public int update(@Param("onlDragDatasetHead") OnlDragDatasetHead t);

    public int insert(@Param("onlDragDatasetHead") OnlDragDatasetHead t);

    @ResultType(OnlDragDatasetHead.class)
    public MiniDaoPage<OnlDragDatasetHead> getAll(@Param("onlDragDatasetHead") OnlDragDatasetHead onlDragDatasetHead, @Param("page") int page, @Param("rows") int rows);

    @Sql("DELETE from onl_drag_dataset_head WHERE ID = :id")
    public int deleteById(@Param("id") String id);

    int count(@Param("onlDragDatasetHead") OnlDragDatasetHead onlDragDatasetHead, @Param("isGroup") Boolean isGroup, @Param("isUpdate") Boolean isUpdate);

    /**
     * Counts direct children only; zero means the head has no children.
     */
    @Sql(value = "select count(*)  from onl_drag_dataset_head WHERE parent_id = :parentId")
    int countParent(@Param("parentId") String parenId);

    List<OnlDragDatasetHead> getAll(@Param("onlDragDatasetHead") OnlDragDatasetHead onlDragDatasetHead);
    /**
     * The id list is expanded into the IN clause as text by DaoFormat.getInStrs.
     */
    @Sql(value = "SELECT * FROM onl_drag_dataset_head WHERE id IN ( ${DaoFormat.getInStrs(ids)} )")
    List<OnlDragDatasetHead> getByIds(@Param("ids") List<String> ids);

    /**
     * A head with parent_id NULL or an empty string counts as top level; both mean it has no
     * parent.
     */
    @Sql(value = "select * from onl_drag_dataset_head WHERE parent_id IS NULL OR parent_id = ''")
    List<OnlDragDatasetHead> queryToplist();
}
