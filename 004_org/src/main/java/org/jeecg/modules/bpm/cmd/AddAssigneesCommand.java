/*
 * Adds users to a running multi-instance task from inside a Flowable command. execute hands off to
 * addAssignees, which loads the execution by id and climbs to its multi-instance root with
 * ExecutionUtils.getRootExecution. On that root it raises nrOfInstances and appends the users to
 * the assignee variable. The variable keeps its stored form, either a comma-joined String or a
 * List, and every read and write uses local variables of the root.
 */
package org.jeecg.modules.bpm.cmd;

import cn.hutool.core.util.ObjectUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.impl.persistence.entity.ExecutionEntity;
import org.flowable.engine.impl.persistence.entity.ExecutionEntityManager;
import org.flowable.engine.impl.util.CommandContextUtil;
import org.jeecg.modules.bpm.util.ExecutionUtils;

/**
 * 加签
 */
public class AddAssigneesCommand implements Command<Void> {

  private String assigneeListKey; //任务的的assigneeList变量key

  private String executionId; //当前任务的executionId

  private List<String> assignees; //要加签的人

  public AddAssigneesCommand(String executionId, String assigneeListKey, List<String> assignees) {
    this.executionId = executionId;
    this.assigneeListKey = assigneeListKey;
    this.assignees = assignees;
  }

  public Void addAssignees(CommandContext commandContext) {
    ExecutionEntityManager executionEntityManager =
      CommandContextUtil.getExecutionEntityManager(commandContext);
    boolean isStringVals = false;

    // 获取当前执行流
    ExecutionEntity executionEntity = executionEntityManager.findById(this.executionId);
    // 获取泳道上级主执行流
    DelegateExecution rootExecution = ExecutionUtils.getRootExecution(executionEntity);
    // 修改会签数量
    Integer nrOfInstances = rootExecution.getVariableLocal("nrOfInstances", Integer.class);
    // A missing nrOfInstances counts as 0, so 2 existing plus 3 added stores 5. assignees must be
    // non-null here because size() is called before the emptiness check below.
    rootExecution.setVariableLocal("nrOfInstances", (nrOfInstances == null ? 0 : nrOfInstances) + assignees.size());

    // 获取待办人列表
    List<String> userIds = null;
    Object userIdsStr = rootExecution.getVariableLocal(this.assigneeListKey);
    if (userIdsStr instanceof String) {
      isStringVals = true;
      // Arrays.asList returns a fixed-size list, so the values are copied into assigneeList before
      // anything is appended. For example, "a,b" becomes [a, b].
      userIds = Arrays.asList(((String) userIdsStr).split(","));
    } else {
      // Any value that is not a String takes this branch, including a missing variable, and the
      // merged result is then written back as a List.
      userIds = (List)rootExecution.getVariableLocal(this.assigneeListKey, List.class);
      isStringVals = false;
    }

    // 将加签的人添加到待办人列表中
    List<String> assigneeList = new ArrayList<>();
    if (ObjectUtil.isNotEmpty(userIds)) {
      // No duplicate check is made, so a user who is already listed appears twice.
      assigneeList.addAll(userIds);
    }
    if (ObjectUtil.isNotEmpty(assignees)) {
      assigneeList.addAll(assignees);
    }

    // 设置任务人列表变量
    Map<String, Object> variables = new HashMap<>(5);
    if (isStringVals) {
      // For example, "a,b" plus [c] is stored as "a,b,c".
      variables.put(this.assigneeListKey, String.join(",", assigneeList));
    } else {
      variables.put(this.assigneeListKey, assigneeList);
    }
    rootExecution.setVariablesLocal(variables);
    return null;
  }

  @Override
  public Void execute(CommandContext commandContext) {
    return addAssignees(commandContext);
  }

}
