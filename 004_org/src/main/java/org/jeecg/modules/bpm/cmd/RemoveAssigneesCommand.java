package org.jeecg.modules.bpm.cmd;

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
import org.jeecg.modules.bpm.cmd.assertion.Assertions;
import org.jeecg.modules.bpm.util.ExecutionUtils;

/**
 * 减签
 */
public class RemoveAssigneesCommand implements Command<Void> {

  private String currentUserId; //当前会签人

  private String executionId; //目标任务的executionId

  private String assigneeListKey; //任务的的assigneeList变量key

  private List<String> assignees; //要减签的人

  public RemoveAssigneesCommand(String currentUserId, String executionId,
                                String assigneeListKey, List<String> assignees) {
    this.currentUserId = currentUserId;
    this.executionId = executionId;
    this.assigneeListKey = assigneeListKey;
    this.assignees = assignees;
  }

  public Void removeAssignees(CommandContext commandContext) {
    boolean isStringVals = false;
    ExecutionEntityManager executionEntityManager = CommandContextUtil.getExecutionEntityManager();
    ExecutionEntity entity = executionEntityManager.findById(this.executionId);

    // 获取泳道上级主执行流
    DelegateExecution rootExecution = ExecutionUtils.getRootExecution(entity);

    // 获取待办人列表
    List<String> userIds = null;
    Object userIdsStr = rootExecution.getVariableLocal(this.assigneeListKey);
    if (userIdsStr instanceof String) {
      isStringVals = true;
      userIds = Arrays.asList(((String) userIdsStr).split(","));
    } else {
      isStringVals = false;
      userIds = (List)rootExecution.getVariableLocal(this.assigneeListKey, List.class);
    }
    Assertions.assertNotEmpty("减签失败，未获取到当前会签人员集合，请检查会签配置", userIds);

    //遍历集合过滤，移除要删除的人
    final List<String> userIdList = new ArrayList<>();
    userIds.forEach((e) -> {
      String userId = assignees.stream().filter((id) -> id.equals(e)).findFirst().orElse(null);
      if (null == userId) {
        userIdList.add(e);
      }
    });

    //重新设置会签的下标loopCounter
    int loopCounterIndex = -1;
    for (int i = 0; i < userIdList.size(); i++) {
      String userId = userIdList.get(i);
      if (currentUserId.equals(userId)) {
        loopCounterIndex = i;
      }
    }

    //在rootExecution上面设置减签相关参数
    Map<String, Object> rootVariables = new HashMap<>(3);
    rootVariables.put("nrOfInstances", userIdList.size());
    if (isStringVals) {
      rootVariables.put(this.assigneeListKey, String.join(",", userIdList));
    } else {
      rootVariables.put(this.assigneeListKey, userIdList);
    }
    rootExecution.setVariablesLocal(rootVariables);

    //根据executionId设置loopCounter
    entity.setVariable("loopCounter", loopCounterIndex);
    return null;
  }

  @Override
  public Void execute(CommandContext commandContext) {
    return removeAssignees(commandContext);
  }
}
