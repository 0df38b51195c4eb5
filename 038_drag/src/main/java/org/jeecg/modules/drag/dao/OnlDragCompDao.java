/*
 * Data access for onl_drag_comp component rows through MiniDao. Methods with @Sql run their inline
 * statement with :name placeholders bound from the @Param values. Components form a tree through
 * parent_id, which hasChild, getChildList and getTreeList work with.
 */
package org.jeecg.modules.drag.dao;

import java.util.List;

import org.jeecg.modules.drag.entity.OnlDragComp;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.ResultType;
import org.jeecgframework.minidao.annotation.Sql;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.springframework.stereotype.Repository;

@Repository
public interface OnlDragCompDao {

    @ResultType(OnlDragComp.class)
    public MiniDaoPage<OnlDragComp> getPageList(@Param("onlDragComp") OnlDragComp onlDragComp, @Param("page") int page, @Param("rows") int rows);

    @Sql(value = "SELECT * FROM onl_drag_comp WHERE ID = :id")
    public OnlDragComp get(@Param("id") String string);

    public int update(@Param("onlDragComp") OnlDragComp t);

    public void insert(@Param("onlDragComp") OnlDragComp t);

    @ResultType(OnlDragComp.class)
    public List<OnlDragComp> getAll(@Param("onlDragComp") OnlDragComp t);

    @Sql("DELETE from onl_drag_comp WHERE ID = :id")
    public int deleteById(@Param("id") String id);

    List<OnlDragComp> getTreeList(@Param("comp_type_list") String [] comp_type_list, @Param("status") String status);

    /**
     * Counts only direct children; zero means the component has none.
     */
    @Sql(value = "SELECT count(*) FROM onl_drag_comp WHERE parent_id = :id")
    int hasChild(@Param("id") String id);

    int count(@Param("onlDragComp") OnlDragComp onlDragComp, @Param("isUpdate") Boolean isUpdate, @Param("checkName") Boolean checkName, @Param("checkType") Boolean checkType);

    /**
     * Direct children only, ordered by order_num ascending.
     */
    @Sql(value = "SELECT * FROM onl_drag_comp WHERE parent_id = :parentId ORDER BY order_num ASC")
    List<OnlDragComp> getChildList(@Param("parentId") String id);

    /**
     * ${} splices the text from DaoFormat.getInStrs into the IN list, so the ids are not bound as
     * one parameter.
     */
    @Sql(value = "SELECT * FROM onl_drag_comp WHERE id IN ( ${DaoFormat.getInStrs(ids)} )")
    List<OnlDragComp> getByIds(@Param("ids") String[] ids);

    /**
     * The name is used as given, so the caller must add any % wildcards; without them LIKE matches
     * the whole name exactly.
     */
    @Sql(value = "SELECT * FROM onl_drag_comp WHERE comp_name LIKE :name")
    List<OnlDragComp> getByKeyWord(@Param("name") String name);
}
