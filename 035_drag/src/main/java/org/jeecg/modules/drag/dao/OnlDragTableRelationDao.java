/*
 * Maps the onl_drag_table_relation table through MiniDao. Single-row lookup and deletion by ID use
 * the inline SQL shown, while update, insert, paged and unpaged listing, and count are declared
 * here without an @Sql statement.
 */
package org.jeecg.modules.drag.dao;

import org.jeecg.modules.drag.entity.OnlDragTableRelation;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.ResultType;
import org.jeecgframework.minidao.annotation.Sql;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.springframework.stereotype.Repository;

@Repository
public interface OnlDragTableRelationDao {

    /**
     * get and getById run the same query, so either one returns the same row.
     */
    @Sql("SELECT * FROM onl_drag_table_relation WHERE ID = :id")
    public OnlDragTableRelation get(@Param("id") String id);

    public int update(@Param("onlDragTableRelation") OnlDragTableRelation onlDragTableRelation);

    public void insert(@Param("onlDragTableRelation") OnlDragTableRelation onlDragTableRelation);

    @ResultType(OnlDragTableRelation.class)
    public MiniDaoPage<OnlDragTableRelation> getAll(@Param("onlDragTableRelation") OnlDragTableRelation onlDragTableRelation, @Param("page") int current, @Param("rows") int size);

    @ResultType(OnlDragTableRelation.class)
    public MiniDaoPage<OnlDragTableRelation> getAll(@Param("onlDragTableRelation") OnlDragTableRelation onlDragTableRelation);

    @Sql("DELETE from onl_drag_table_relation WHERE ID = :id")
    public void deleteById( @Param("id")String id);

    @Sql("SELECT * FROM onl_drag_table_relation WHERE ID = :id")
    public OnlDragTableRelation getById(@Param("id") String id);

    public Integer count();
}
