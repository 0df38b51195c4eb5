/*
 * Data access for onl_drag_page_comp rows, which link components to pages through page_id. It can
 * look rows up by one page, by several pages or by a list of ids, and can delete all rows of
 * several pages at once.
 */
package org.jeecg.modules.drag.dao;

import java.util.List;

import org.jeecg.modules.drag.entity.OnlDragPageComp;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.ResultType;
import org.jeecgframework.minidao.annotation.Sql;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.springframework.stereotype.Repository;

@Repository
public interface OnlDragPageCompDao {

    @Sql(value = "SELECT * FROM onl_drag_page_comp WHERE ID = :id")
    public OnlDragPageComp get(@Param("id") String string);

    public int update(@Param("onlDragPageComp") OnlDragPageComp t);

    public void insert(@Param("onlDragPageComp") OnlDragPageComp t);

    @ResultType(OnlDragPageComp.class)
    public MiniDaoPage<OnlDragPageComp> getAll(@Param("onlDragPageComp") OnlDragPageComp onlDragPageComp, @Param("page") int page, @Param("rows") int rows);

    @Sql("DELETE from onl_drag_page_comp WHERE ID = :id")
    public void deleteById(@Param("id") String id);

    /**
     * Every component row of one page, with no ordering clause.
     */
    @Sql(value = "SELECT * FROM onl_drag_page_comp WHERE page_id = :pageId")
    List<OnlDragPageComp> queryByPageId(@Param("pageId") String pageId);
    /**
     * ${} splices the ids into the IN list as text produced by DaoFormat.getInStrs.
     */
    @Sql(value = "SELECT * FROM onl_drag_page_comp WHERE id IN ( ${DaoFormat.getInStrs(ids)} )")
    List<OnlDragPageComp> queryByIds(@Param("ids") String[] ids);

    /**
     * Returns the components of all listed pages together in one list; callers that need them per
     * page must group by page_id.
     */
    @Sql(value = "SELECT * FROM onl_drag_page_comp WHERE page_id IN ( ${DaoFormat.getInStrs(pageIds)} )")
    List<OnlDragPageComp> queryByPageIds(@Param("pageIds") List<String> pageIds);

    /**
     * Deletes every component row belonging to any listed page, using the same textual IN
     * expansion.
     */
    @Sql("DELETE FROM onl_drag_page_comp WHERE page_id IN ( ${DaoFormat.getInStrs(pageIds)} )")
    void deleteByPageIds(@Param("pageIds") List<String> pageIds);
}
