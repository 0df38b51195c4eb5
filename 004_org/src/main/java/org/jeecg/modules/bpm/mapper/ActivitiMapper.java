/*
 * Declares MyBatis-Plus queries over the Flowable engine tables (history variables, runtime and
 * historic tasks, historic process instances, activity instances, timer jobs) and the low_app
 * table. The to-do, done, copy-to and statistics views are built from these results. Methods
 * carrying @Select hold their SQL inline, and the others resolve by method name to mapped
 * statements with the same id. Paging methods take a MyBatis-Plus Page first, which the pagination
 * plugin reads to limit rows and count the total, so the remaining arguments act only as filters.
 */
package org.jeecg.modules.bpm.mapper;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.flowable.idm.api.User;
import org.jeecg.modules.bpm.dto.ActHiActinstDTO;
import org.jeecg.modules.bpm.dto.ActRuTaskDTO;
import org.jeecg.modules.bpm.dto.ActTaskCcDTO;
import org.jeecg.modules.bpm.dto.BizTitleSimpleDTO;
import org.jeecg.modules.bpm.dto.MyHisProcessDTO;
import org.jeecg.modules.bpm.dto.RunningTaskSimpleDTO;
import org.jeecg.modules.bpm.dto.StartTypeStatisticsDto;
import org.jeecg.modules.bpm.dto.TaskDTO;
import org.jeecg.modules.bpm.dto.UserAgentDTO;

public interface ActivitiMapper extends BaseMapper {
	
	/**根据指定参数名称获取历史参数信息
	 * @param name 
	 * @param proid  执行实例id
	 * @return
	 */
	@Select("select TEXT_ from act_hi_varinst where NAME_= #{name} and EXECUTION_ID_= #{proid}")
	String getHisVarinst(@Param("name") String name, @Param("proid") String proid);
	/**
	 * Batch form of getHisVarinst that reads one variable name across many ids in a single round
	 * trip. The list is reachable in the statement only under the name ids.
	 */
	List<BizTitleSimpleDTO> getBatchHisVarinst(@Param("name") String name, @Param("ids") List<String> ids);
	List<String> getHisVarinstProidsWithIn(@Param("text") String text, @Param("procInstIdList") List<String> procInstIdList);
	/**
	 * 根据流程实例id和节点key获取任务id
	 * @param proInsId
	 * @param taskDefKey
	 * @return
	 */
	@Select("select ID_ from act_ru_task where PROC_INST_ID_= #{proInsId} and TASK_DEF_KEY_= #{taskDefKey} order by CREATE_TIME_")
	List<String> getTaskIdByProins(@Param("proInsId") String proInsId, @Param("taskDefKey") String taskDefKey);
	
	List<TaskDTO> getHistoryTasks(Page page, @Param("userName") String userName, @Param("processDefinitionId") String processDefinitionId,@Param("processDefinitionName") String processDefinitionName, @Param("procInstIdList") List<String> procInstIdList, @Param("processKeyList") List<String> processKeyList);
	/**
	 * The Page passed in is filled by the plugin and returned as the IPage, carrying both the
	 * records and the total count.
	 */
	IPage<MyHisProcessDTO> getHistoryProcessesByUser(
			Page<MyHisProcessDTO> page,
			@Param("userName") String userName,
			@Param("bpmStatus") String bpmStatus,
			@Param("bizTitle") String bizTitle,
			@Param("processDefinitionId") String processDefinitionId,
			@Param("processDefinitionName") String processDefinitionName,
			@Param("startTimeBegin") Date startTimeBegin,
			@Param("startTimeEnd") Date startTimeEnd,
			@Param("procInstIdList") List<String> procInstIdList,
			@Param("processKeyList") List<String> processKeyList,
			@Param("appId") String appId,
			@Param("tenantId") String tenantId,
			@Param("processApplyUserId") String processApplyUserId,
			@Param("processApplyDepart") String processApplyDepart,
			@Param("orderColumn") String orderColumn,
			@Param("orderType") String orderType
	);

	List<TaskDTO> getAllHistoryTasks(Page page, @Param("processDefinitionId") String processDefinitionId,@Param("processDefinitionName") String processDefinitionName);
	List<TaskDTO> getAllCcHistoryTasks(Page page, @Param("ccUserName") String ccUserName, @Param("processDefinitionId") String processDefinitionId, @Param("processDefinitionName") String processDefinitionName, @Param("executionIdList") List<String> executionIdList, @Param("processInstanceIds") List<String> processInstanceIds, @Param("processKeyList") List<String> processKeyList, @Param("readFlag") String readFlag, @Param("processApplyUserId") String processApplyUserId, @Param("fromUserName") String fromUserName);
	List<TaskDTO> getTaskAgentCcHistoryList(Page page, @Param("ccUserName") String ccUserName, @Param("processDefinitionId") String processDefinitionId, @Param("processDefinitionName") String processDefinitionName, @Param("executionIdList") List<String> executionIdList, @Param("processInstanceIds") List<String> processInstanceIds, @Param("processKeyList") List<String> processKeyList, @Param("readFlag") String readFlag, @Param("processApplyUserId") String processApplyUserId, @Param("fromUserName") String fromUserName);
	/**
	 * 查询历史任务节点
	 * @param proceInsId 流程实例id
	 * @return
	 */
	@Select("select TASK_DEF_KEY_,NAME_,MIN(START_TIME_) AS START_TIME_ from act_hi_taskinst where PROC_INST_ID_= #{proceInsId} AND END_TIME_ is not null AND PARENT_TASK_ID_ IS NULL GROUP BY TASK_DEF_KEY_,NAME_ ORDER BY START_TIME_ ASC")
	List<Map<String, Object>> getHistTaskNodeList(@Param("proceInsId") String proceInsId);

	/**
	 * 查询历史活动节点的开始和结束信息
	 * @param proceInsId 流程实例id
	 * @return
	 */
	List<ActHiActinstDTO> getActHiActinstStartAndEnd(@Param("proceInsId") String proceInsId);
	
	
	/**
	 * ID_ is the primary key of act_hi_procinst, so at most one row comes back. With no match,
	 * MyBatis returns null.
	 */
	@Select("select START_USER_ID_  from act_hi_procinst where ID_ = #{proceInsId}")
	String getProcessStartUserId(@Param("proceInsId") String proceInsId);

	/**
	 * The argument is bound as given, with no wildcards added, so the caller supplies them. For
	 * example, "%abc%" matches any id containing abc, while "abc" alone behaves like an equality
	 * test.
	 */
	@Select("select PROC_INST_ID_ from act_hi_procinst where ID_ like #{processInstanceId}")
	List<String> getProcInstIdsLike(@Param("processInstanceId") String processInstanceId);
	/**
	 * Rows come back newest-finished first, so element 0 holds the assignee of the last completed
	 * task. Where still-open tasks with a null END_TIME_ land depends on the database's null
	 * ordering.
	 */
	@Select("select ASSIGNEE_ from act_hi_taskinst where PROC_INST_ID_ = #{proceInsId} order by END_TIME_ DESC")
	List<Map<String, Object>> getProcessEndUserId(@Param("proceInsId") String proceInsId);
	List<UserAgentDTO> getUserAgent(@Param("currDate") Date currDate);
	List<ActTaskCcDTO> getUserCcHistoryTask(@Param("ccUserName") String userName);

	/**
	 * 获取超时的任务
	 * @return List<ActRuTaskDTO>
	 */
	List<ActRuTaskDTO> getTimeoutTask();

	/**
	 * The wrapper is bound as ew, the name MyBatis-Plus uses for its ${ew...} condition segments.
	 * This lets the statement apply the where clause the caller built.
	 */
	List<User> selectUserList(@Param("ew") Wrapper queryWrapper);

	void deleteHisActinstsByIds(List<String> taskInstIds);

	void deleteRunActinstsByIds(List<String> taskInstIds);

	List<StartTypeStatisticsDto> countStartTypeNum(String processDefinitionKey);

	/**
	 * 删除流程的定时器
	 */
	boolean deleteAllTimerJobByProcessKey(@Param("processKey") String processKey);

	/**
	 * 通过低代码应用ID获取低代码应用名称
	 */
	@Select("select app_name from low_app where id = #{id}")
	String getLowAppName(@Param("id") String id);

	/**
	 * 批量查询流程实例对应的当前任务信息
	 * @param procInstIds 流程实例ID列表
	 * @return 任务信息列表
	 */
	List<RunningTaskSimpleDTO> getRunningTasksByProcInstIds(@Param("procInstIds") List<String> procInstIds);

	/**
	 * 获取个人待办任务
	 * @param page
	 * @param userName
	 * @param procDefId
	 * @param procDefName
	 * @param applyUser
	 * @param bpmBizTitle
	 * @param appId
	 * @param tenantId
	 * @param bpmStatus
	 * @param startTimeBegin
	 * @param startTimeEnd
	 * @param processApplyDepart
	 * @return
	 */
	IPage<TaskDTO> getPriTodoTasks(Page<TaskDTO> page, @Param("userName") String userName,
								   @Param("procDefId") String procDefId,
								   @Param("procDefName") String procDefName,
								   @Param("applyUser") String applyUser,
								   @Param("bpmBizTitle") String bpmBizTitle,
								   @Param("appId") String appId,
								   @Param("tenantId") String tenantId,
								   @Param("bpmStatus") String bpmStatus,
								   @Param("startTimeBegin") Date startTimeBegin,
								   @Param("startTimeEnd") Date startTimeEnd,
								   @Param("processApplyDepart") String processApplyDepart);
}
