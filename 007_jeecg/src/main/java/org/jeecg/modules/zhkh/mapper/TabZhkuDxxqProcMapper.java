/*
 * Database access for tab_zhkh_dxxq records used by the process listeners. It provides generic
 * MyBatis-Plus CRUD, a direct update of the four cur_task_* columns, and a lookup of a
 * configuration type.
 */
package org.jeecg.modules.zhkh.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.jeecg.modules.zhkh.entity.TabZhkhDxxq;

/**
 * BaseMapper supplies the selectById and updateById calls that the listeners use; the two
 * annotated methods below run hand-written SQL.
 */
public interface TabZhkuDxxqProcMapper extends BaseMapper<TabZhkhDxxq>{
	/**
	 * 更新流程任务信息
	 * @param id 业务ID
	 * @param curTaskId 任务ID
	 * @param curTaskName 任务名称
	 * @param curTaskState 任务状态
	 * @param curTaskAssignee 任务审批人
	 */
	@Update("update tab_zhkh_dxxq set cur_task_id = #{curTaskId}, cur_task_name = #{curTaskName}, "
			+ "cur_task_state = #{curTaskState}, cur_task_assignee = #{curTaskAssignee} where id = #{id}")
	void updateCurTask(@Param("id")String id, @Param("curTaskId")String curTaskId, @Param("curTaskName")String curTaskName, 
			@Param("curTaskState")String curTaskState, @Param("curTaskAssignee")String curTaskAssignee);

	/**
	 * Reads the xqlx column of the tab_zhkh_xqpz row whose id is the given value;
	 * ZhkhDxxqProcListener.isRoutine treats "1" as routine.
	 */
	@Select("select xqlx from tab_zhkh_xqpz where id = #{pzId}")
	String configurationType(String xqpzid);
}
