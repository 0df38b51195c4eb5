package org.jeecg.modules.drag.dao;

import java.util.List;

import org.jeecg.modules.drag.entity.OnlDragShare;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.Sql;
import org.springframework.stereotype.Repository;

/**
 * @Description: 无码仪表盘分享
 */
@Repository
public interface OnlDragShareDao {
  /**
   * 根据dragId查询
   * @param id
   * @return
   */
  @Sql("SELECT * FROM onl_drag_share WHERE drag_id = :id")
  OnlDragShare getByDragId(@Param("id") String id);

  /**
   * 新增
   * @param onlDragShare
   */
  void insert(@Param("onlDragShare") OnlDragShare onlDragShare);

  /**
   * 根据id删除
   * @param id
   */
  @Sql("DELETE from onl_drag_share WHERE ID = :id")
  void deleteById(@Param("id") String id);

  /**
   * 根据dragIds集合删除
   * @param dragIds
   */

  @Sql("DELETE FROM onl_drag_share WHERE drag_id IN ( ${DaoFormat.getInStrs(dragIds)} )")
  void deleteByDragIds(@Param("dragIds")List<String> dragIds);

  /**
   * 根据drag修改
   * @param onlDragShare
   */
  void updateByDragId(@Param("onlDragShare")OnlDragShare onlDragShare);
}
