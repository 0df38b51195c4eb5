/*
 * Mapper for tab_xkzd_flw rows. It adds one statement that overwrites a row's current task
 * columns, which the task listener uses to track the open approval step.
 */
package org.jeecg.modules.xkzd.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Update;
import org.jeecg.modules.xkzd.entity.TabXkzdFlw;

public interface TabXkzdFlwMapper extends BaseMapper<TabXkzdFlw> {

    /**
     * All four columns are written every time, so passing nulls clears them. An id with no row
     * updates nothing.
     */
    @Update("update tab_xkzd_flw set cur_task_id = #{curTaskId}, cur_task_name = #{curTaskName}, cur_task_state = #{curTaskState}, cur_task_assignee = #{curTaskAssignee} where id = #{id}")
    void updateCurTask(@Param("id")String id,
                       @Param("curTaskId") String curTaskId,
                       @Param("curTaskName")  String curTaskName,
                       @Param("curTaskState") String curTaskState,
                       @Param("curTaskAssignee") String curTaskAssignee);
}
