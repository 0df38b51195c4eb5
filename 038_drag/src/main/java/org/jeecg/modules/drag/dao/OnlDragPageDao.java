/*
 * Data access for onl_drag_page rows. It covers CRUD by id, a paged list, counts overall and by
 * style, and visit count updates. It also looks up page ids by type or by filter, and can delete
 * pages in bulk by id.
 */
package org.jeecg.modules.drag.dao;

import java.util.List;

import com.baomidou.mybatisplus.annotation.InterceptorIgnore;

import org.jeecg.modules.drag.entity.OnlDragPage;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.ResultType;
import org.jeecgframework.minidao.annotation.Sql;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.springframework.stereotype.Repository;

@Repository
public interface OnlDragPageDao {

    @Sql(value = "SELECT * FROM onl_drag_page WHERE ID = :id")
    public OnlDragPage get(@Param("id") String string);

    public int update(@Param("onlDragPage") OnlDragPage t);

    public void insert(@Param("onlDragPage") OnlDragPage t);

    @ResultType(OnlDragPage.class)
    public MiniDaoPage<OnlDragPage> getAll(@Param("onlDragPage") OnlDragPage onlDragPage, @Param("page") int page, @Param("rows") int rows);

    @Sql("DELETE from onl_drag_page WHERE ID = :id")
    public void deleteById(@Param("id") String id);

    /**
     * Runs the same SELECT as get, but carries the MyBatis-Plus InterceptorIgnore annotation with
     * tenantLine set to "true".
     */
    @InterceptorIgnore(tenantLine = "true")
    @Sql(value = "SELECT * FROM onl_drag_page WHERE ID = :id")
    public OnlDragPage getById(@Param("id") String string);

    Integer count();

    /** The number of pages of a style (default: dashboards, bigScreen: big screens) out of the recycle bin. */
    @Sql("SELECT COUNT(1) FROM onl_drag_page WHERE style = :style AND (del_flag IS NULL OR del_flag = 0)")
    Integer countByStyle(@Param("style") String style);

    /**
     * Writes only VISITS_NUM; both the new value and the id come from the passed page. The SQL
     * stores the count as given and does not increment it.
     */
    @Sql(value = "UPDATE onl_drag_page SET VISITS_NUM = :onlDragPage.visitsNum WHERE ID = :onlDragPage.id")
    void updateVisitsNum(@Param("onlDragPage") OnlDragPage onlDragPage);

    /** The ids of the pages filed under a category (the page's type holds the category id). */
    @Sql("SELECT id FROM onl_drag_page WHERE type = :type")
    List<String> queryIdByType(@Param("type") String type);

    List<String> queryIdList(@Param("onlDragPage") OnlDragPage onlDragPage);

    /**
     * Deletes the listed page rows only; their component rows in onl_drag_page_comp are not
     * touched by this statement.
     */
    @Sql("DELETE FROM onl_drag_page WHERE id IN ( ${DaoFormat.getInStrs(ids)} )")
    void deleteByIds(@Param("ids") List<String> ids);
}
