/*
 * Removes the given users from a multi-instance assignee variable on one execution and resets the
 * instance count and loop counter to match the shortened list. The constructor stores the
 * execution id, the variable key, the users to drop and the current user, and execute passes
 * straight to removeAssignees. That method reads the variable, filters out the removed users,
 * finds the current user's new position, and writes all three variables back in one setVariables
 * call. The variable may hold a comma-separated string or a List, and it is written back in the
 * same form it was read.
 */
package org.jeecg.modules.bpm.cmd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.engine.impl.persistence.entity.ExecutionEntity;
import org.flowable.engine.impl.persistence.entity.ExecutionEntityManager;
import org.flowable.engine.impl.util.CommandContextUtil;

/**
 * 从多实例办理人列表中移除指定人员，并重新设置实例数和循环计数
 */
public class RemoveAssigneesCommand implements Command<Void> {

    private String currentUserId;
    private String executionId;
    private String assigneeListKey;
    /**
     * Users to remove. Each list entry is compared to them with equals, so every copy of a listed
     * user is dropped.
     */
    private List<String> assignees;

    public RemoveAssigneesCommand(String currentUserId, String executionId, String assigneeListKey, List<String> assignees) {
        this.currentUserId = currentUserId;
        this.executionId = executionId;
        this.assigneeListKey = assigneeListKey;
        this.assignees = assignees;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        return removeAssignees(commandContext);
    }

    public Void removeAssignees(CommandContext commandContext) {
        boolean isStringVals = false;
        ExecutionEntityManager executionEntityManager = CommandContextUtil.getExecutionEntityManager();
        ExecutionEntity entity = (ExecutionEntity) executionEntityManager.findById(executionId);

        Integer nrOfInstances = (Integer) entity.getVariable("nrOfInstances", Integer.class);
        entity.setVariable("nrOfInstances", nrOfInstances + assignees.size());

        List userIds = null;
        Object userIdsStr = entity.getVariable(this.assigneeListKey);
        // The stored form is remembered in isStringVals so the result can be written back the same
        // way: joined with commas, or as a List.
        if (userIdsStr instanceof String) {
            isStringVals = true;
            // Arrays.asList gives a fixed-size view. It is only read here, because the kept
            // entries are copied into a new list.
            userIds = Arrays.asList(((String)userIdsStr).split(","));
        } else {
            isStringVals = false;
            userIds = (List) entity.getVariable(this.assigneeListKey, List.class);
        }
        // Keeps the original order of the users that remain. For example, "a,b,c" with assignees
        // [b] becomes [a, c].
        List userIdList = new ArrayList();
        userIds.forEach((userId) -> {
            String match = (String) assignees.stream().filter((assignee) -> {
                return assignee.equals(userId);
            }).findFirst().orElse((String) null);
            if (match == null) {
                userIdList.add(userId);
            }

        });
        int loopCounterIndex = -1;

        // The loop does not stop at the first match, so the last index holding currentUserId wins.
        // If the user is not in the list, the index stays -1. For [a, c] with current user c the
        // index is 1.
        for(int i = 0; i < userIdList.size(); ++i) {
            String userId = (String)userIdList.get(i);
            if (this.currentUserId.equals(userId)) {
                loopCounterIndex = i;
            }
        }
        Map variables = new HashMap(5);
        // The instance count is set to the number of users left, so it matches the list written on
        // the next lines.
        variables.put("nrOfInstances", userIdList.size());
        if (isStringVals) {
            variables.put(this.assigneeListKey, String.join(",", userIdList));
        } else {
            variables.put(this.assigneeListKey, userIdList);
        }
        variables.put("loopCounter", loopCounterIndex);
        entity.setVariables(variables);
        return null;
    }

}
