/*
 * MyBatis-Plus mapper for tab_zfjd_zgdb_proc that adds annotated SQL to the BaseMapper CRUD. It
 * provides yearly counts, write-once feedback timestamps and a snapshot of the current task.
 */
package org.jeecg.modules.zfjd.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Date;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.jeecg.modules.zfjd.entity.TabZfjdZgdbProc;

/**
 * @Description: 整改督办流程
 */
public interface TabZfjdZgdbProcMapper extends BaseMapper<TabZfjdZgdbProc> {

  /**
   * Counts rows whose tzsj falls in the given calendar year; for example, year 2023 matches any
   * tzsj inside that year.
   */
  @Select("select count(*) from tab_zfjd_zgdb_proc where year(tzsj) = #{year}")
  int selectZgtzsCount(@Param("year") int year);

  @Select("select count(*) from tab_zfjd_zgdb_proc where year(dbsj) = #{year}")
  int selectDbdCount(@Param("year") int year);

  /**
   * The "hcfksj is null" guard makes this a first-write-only update. A second call with a later
   * date changes no row, so fksj also keeps its first value.
   */
  @Update("update tab_zfjd_zgdb_proc set hcfksj = #{date}, fksj = #{date} where id = #{id} and hcfksj is null")
  void setHcfksj(String id, Date date);

  @Update("update tab_zfjd_zgdb_proc set zgfksj = #{date}, fksj = #{date} where id = #{id} and zgfksj is null")
  void setZgfksj(String id, Date date);

  /**
   * Nulls only fksj; hcfksj and zgfksj keep their values, so the set-once methods still will not
   * write again.
   */
  @Update("update tab_zfjd_zgdb_proc set fksj = null where id = #{id}")
  void clearFksj(@Param("id") String id);

  /**
   * Overwrites all four cur_task columns unconditionally, including with nulls.
   */
  @Update("update tab_zfjd_zgdb_proc set cur_task_id = #{curTaskId}, cur_task_name = #{curTaskName}, cur_task_state = #{curTaskState}, cur_task_assignee = #{curTaskAssignee} where id = #{id}")
  void updateCurTask(@Param("id") String id, @Param("curTaskId") String curTaskId, @Param("curTaskName") String curTaskName,
                     @Param("curTaskState") String curTaskState, @Param("curTaskAssignee") String curTaskAssignee);

}
