package org.jeecg.modules.bpm.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import javax.servlet.http.HttpServletRequest;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;
import org.flowable.engine.repository.ProcessDefinition;
import org.flowable.task.api.Task;
import org.flowable.task.service.impl.persistence.entity.TaskEntity;
import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.bpm.cmd.dto.TaskAddRequest;
import org.jeecg.modules.bpm.dto.ActHiActinstDTO;
import org.jeecg.modules.bpm.dto.AddSignTaskVo;
import org.jeecg.modules.bpm.dto.MultiInstanceRequestDto;
import org.jeecg.modules.bpm.dto.MyHisProcessDTO;
import org.jeecg.modules.bpm.dto.TaskDTO;
import org.jeecg.modules.bpm.dto.UserAgentDTO;

/**
 * Many methods take the HttpServletRequest, so they need a web request at hand and cannot be
 * driven from a context that has none.
 */
public interface ActivitiService {

    /**
     * 待办总数
     * @param userId
     * @return
     */
    Long countPriTodaoTask(String userId, String keyword,HttpServletRequest request);

    Long countGroupTodoTasks(List<String> groupIds,HttpServletRequest request);

    /**
     * 我的待办
     * @param userId
     * @return
     */
    List<TaskDTO> findPriTodoTasks(String userId, String keyword, HttpServletRequest request);


    /**
     * 初始化查询流程实例ID
     */
    String initQueryProcInstIds(HttpServletRequest request);

    /**
     * 当前用户的组任务
     * @param groupIds
     * @return
     */
    List<TaskDTO> findGroupTodoTasks(List<String> groupIds,HttpServletRequest request);

    /**
     * 历史任务
     * @return
     */
    Page<TaskDTO> findHistoryTasks(Page page,String keyword,HttpServletRequest request);

    /**
     * 我的已办
     * @param page
     * @return
     */
    Result<IPage<MyHisProcessDTO>> findMyHistoryProcess(Page<MyHisProcessDTO> page,String keyword,HttpServletRequest request);

    /**
     * 所有任务
     * @return
     */
    Page<TaskDTO> findAllHistoryTasks(Page page,HttpServletRequest request);

    /**
     * 抄送任务
     * @param page
     * @param userId
     * @return
     */
    Page<TaskDTO> findAllCcHistoryTasks(Page page, String userId, HttpServletRequest request,Boolean isTask);

    /**
     * 根据任务id获取任务
     * @param taskId
     * @return
     */
    Task getTask(String taskId);

    /**
     * 查询所有节点
     * @param processDefinitionId
     * @return
     */
    List<Map> getAllTaskNode(String processDefinitionId);
    /**
     * One key can have several deployed versions, which is why this returns a list rather than a
     * single definition.
     */
    List<ProcessDefinition> processDefinitionListByProcesskey(String processDefKey);

    /**
     * This is overloaded on String and Task. A literal null argument matches both, so such a call
     * does not compile without a cast.
     */
    List getOutTransitions(String task);
    /**
     * The raw List leaves the element type to the implementation, so callers must cast.
     */
    List getOutTransitions(Task task);

    /**
     * 查询历史任务节点
     * @param procInstId 流程实例id
     * @return
     */
    List<Map<String, Object>> getHistTaskNodeList(String procInstId);

    /**
     * 查询历史任务节点
     * @param procInstId 流程实例id
     * @param nodeName
     * @return
     */
    List<Map<String, Object>> getHistTaskNodeList(String procInstId,String nodeName);

    /**
     * 查询历史活动节点的开始和结束信息
     * @param procInstId 流程实例id
     * @return
     */
    List<ActHiActinstDTO> getActHiActinstStartAndEnd(String procInstId);


    /**
     * 根据ActHiActinst列表，获取期间的所有的子流程节点id列表
     * @param actList
     * @return
     */
    Set<String> getSubProcessNodeIds(List<ActHiActinstDTO> actList);
    
    
    /**
     * 获取流程的发起人用户id
     * @param procInstId
     * @return
     */
    String getProcessStartUserId(String procInstId);
    
    /**
     * 获取流程的结束用户id
     * @param procInstId
     * @return
     */
    List<Map<String, Object>> getProcessEndUserId(String procInstId);

    /**
     * 根据流程实例id和taskDefKey获取目标节点，跳转到该节点
     * @param procInstId
     * @param targetNodeId
     * @param variables
     * @param comment
     * @throws Exception
     */
    void goProcessTaskNode(String procInstId,String targetNodeId, Map<String, Object> variables,String comment) throws Exception;
    /**
     * 根据流程实例id和节点key获取任务id
     * @param procInstId
     * @param nodeId
     * @return
     */
    String getTaskIdByProins(String procInstId, String nodeId);

    /**根据指定参数名称获取历史参数信息
     * @param varname 
     * @param procInstId  执行实例id
     * @return
     */
    String getHisVarinst(String varname, String procInstId);
    
    /**
     * The mapper query of the same name compares with LIKE and adds no wildcards itself.
     */
    List<String> getProcInstIdsLike(String id);

    /**
     * 批量获取业务标题
     * @param procInstIds
     * @return
     */
    public Map<String, String> getBatchBizTitles(List<String> procInstIds);
    
    Map<String, String> batchGetHisVarinst(String varname, List<String> procInstIdList);

    /**
     * The reference date is a parameter, so callers decide which moment the lookup is made for.
     */
    List<UserAgentDTO> getUserAgent(Date currDate);

    /**
     * 更新流程状态
     * @param procInstId
     * @param bpmStatus
     */
    public void updateBpmStatus(String procInstId,String bpmStatus);

    /**
     * 挂起
     * @param processInstanceId
     */
    void suspend(String processInstanceId);
    /**
     * 重新激活
     * @param processInstanceId
     */
    void restart(String processInstanceId);

    /**
     * 加签
     * @param multiInstanceRequestDto
     * @return
     */
    Result addMultiInstanceExecution(MultiInstanceRequestDto multiInstanceRequestDto);

    /**
     * 删除加签
     * @param multiInstanceRequestDto
     * @return
     */
    Result deleteMultiInstanceExecution(MultiInstanceRequestDto multiInstanceRequestDto);

    /**
     * 增加被加签人的查询
     * @param procInstId
     * @return
     */
    Result listCountersignUserByProcInst(String procInstId);
    /**
     * This takes the definition id as well as the task key, because one key can appear in several
     * definitions and versions with different settings.
     */
    boolean isMultiInstanceNode(String procDefId, String taskDefKey);
    /**
     * 后台管理员删除加签
     *
     * @param multiInstanceRequestDto
     * @return
     */
    Result adminDeleteCountersign(MultiInstanceRequestDto multiInstanceRequestDto);
    /**
     * 分页获取加签人员选择列表
     */
    Result selectMultiUserList(MultiInstanceRequestDto multiInstanceRequestDto);


    /**
     * 添加用户任务
     * @param taskAddRequest
     * @return
     */
    Result addUserTask(TaskAddRequest taskAddRequest);

    /**
     *  前加签
     */
    Result<String> beforeAddSignTask(AddSignTaskVo vo);

    /**
     * 后加签
     */
    Result<String> afterAddSignTask(AddSignTaskVo vo);

    /**
     * Here the direction is an argument, whereas the before and after variants above fix it. It is
     * a boxed Boolean, so null can reach the implementation.
     */
    Result<String> addSignTask(AddSignTaskVo vo,Boolean isBefore);

    /**
     * 创建子任务
     * @param parentTask
     * @param assignee
     * @return
     */
    TaskEntity createSubTask(TaskEntity parentTask, String assignee);


    /**
     * 删除流程的定时器
     */
    boolean deleteAllTimerJobByProcessKey(@Param("processKey") String processKey);

    /**
     * 我的待办（基础版）
     * @param page
     * @param userId
     * @param request
     * @return
     */
    IPage<TaskDTO> doFindBaseTodoTasksPage(Page<TaskDTO> page, String userId, HttpServletRequest request);

    /**
     * 撤回流程
     * @param processInstanceId
     * @param comment
     * @return
     * @throws Exception
     */
    Result<String> recallProcess(String processInstanceId, String comment) throws Exception;
}
