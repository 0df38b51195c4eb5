package org.jeecg.modules.drag.dao;

import java.util.List;

import org.jeecg.modules.drag.entity.OnlDragPageComp;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.ResultType;
import org.jeecgframework.minidao.annotation.Sql;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.springframework.stereotype.Repository;

/**
 * @Description: 仪表盘页面组件
 */
@Repository
public interface OnlDragPageCompDao {
  /**
   * 根据id查询
   * @param id
   * @return
   */
  @Sql("SELECT * FROM onl_drag_page_comp WHERE ID = :id")
  OnlDragPageComp get(@Param("id") String id);

  /**
   * 修改
   * @param onlDragPageComp
   */
  int update(@Param("onlDragPageComp") OnlDragPageComp onlDragPageComp);

  /**
   * 新增
   * @param onlDragPageComp
   */
  void insert(@Param("onlDragPageComp") OnlDragPageComp onlDragPageComp);

  /**
   * 查询
   * @param onlDragPageComp
   * @param page
   * @param rows
   * @return
   */
  @ResultType(OnlDragPageComp.class)
  MiniDaoPage<OnlDragPageComp> getAll(@Param("onlDragPageComp") OnlDragPageComp onlDragPageComp, @Param("page") int page, @Param("rows") int rows);

  /**
   * 根据id删除
   * @param id
   */
  @Sql("DELETE from onl_drag_page_comp WHERE ID = :id")
  void deleteById(@Param("id") String id);

  /**
   * 根据页面id查询组件集合
   * @param idPageId
   */
  @Sql("SELECT * FROM onl_drag_page_comp WHERE page_id = :pageId")
  List<OnlDragPageComp> queryByPageId(@Param("pageId") String idPageId);

  /**
   * 根据页面ids查询组件集合
   * @param pageIds
   * @return
   */
  @Sql("SELECT * FROM onl_drag_page_comp WHERE page_id IN ( ${DaoFormat.getInStrs(pageIds)} )")
  List<OnlDragPageComp> queryByPageIds(@Param("pageIds") List<String> pageIds);

  /**
   * 根据id集合查询组件
   * @param ids
   * @return
   */
  @Sql("SELECT * FROM onl_drag_page_comp WHERE id IN ( ${DaoFormat.getInStrs(ids)} )")
  List<OnlDragPageComp> queryByIds(@Param("ids") String[] ids);

  /**
   * 根据页面id集合删除
   * @param pageIds
   */
  @Sql("DELETE FROM onl_drag_page_comp WHERE page_id IN ( ${DaoFormat.getInStrs(pageIds)} )")
  void deleteByPageIds(@Param("pageIds") List<String> pageIds);

}
