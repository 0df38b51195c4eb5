/*
 * Adds extra assignees to a running multi-instance execution as a Flowable command. It loads the
 * execution by id and raises its nrOfInstances variable by the number of new assignees. It then
 * appends them to the assignee collection stored under the given variable key. The stored value
 * keeps its shape: a comma-separated string stays a string and a list stays a list.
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
import org.flowable.engine.impl.persistence.entity.ExecutionEntity;
import org.flowable.engine.impl.persistence.entity.ExecutionEntityManager;
import org.flowable.engine.impl.util.CommandContextUtil;

public class AddAssigneesCmd implements Command<Void> {

    /**
     * Name of the execution variable that holds the current assignees, either as a comma-separated
     * String or as a List of ids.
     */
    private String assigneeListKey;
    private String executionId;
    private List<String> assignees;

    public AddAssigneesCmd(String executionId, String assigneeListKey, List<String> assignees) {
        this.executionId = executionId;
        this.assigneeListKey = assigneeListKey;
        this.assignees = assignees;
    }

    public Void addAssignees(CommandContext commandContext) {
        ExecutionEntityManager executionEntityManager = CommandContextUtil.getExecutionEntityManager(commandContext);
        boolean isStringVals = false;

        ExecutionEntity executionEntity = executionEntityManager.findById(executionId);
        Integer nrOfInstances = executionEntity.getVariable("nrOfInstances", Integer.class);
        // The counter is raised before the list is touched; for example 3 instances plus 2 new
        // assignees stores 5.
        executionEntity.setVariable("nrOfInstances",nrOfInstances + assignees.size());
        List<String> userIds = null;
        Object userIdsStr = executionEntity.getVariable(this.assigneeListKey);
        // A String value is split on commas, so "a,b" becomes [a, b]; Arrays.asList returns a
        // fixed-size view, so it is copied into a new ArrayList before anything is appended.
        if (userIdsStr instanceof String) {
            isStringVals = true;
            userIds = Arrays.asList(((String)userIdsStr).split(","));
        } else {
            userIds = executionEntity.getVariable(this.assigneeListKey, List.class);
            isStringVals = false;
        }

        List<String> assigneeList = new ArrayList<>();
        if(ObjectUtil.isNotEmpty(userIds)){
            assigneeList.addAll(userIds);
        }

        // Duplicates are not filtered, so an id already in the list is added a second time.
        if((ObjectUtil.isNotEmpty(assignees))){
            assigneeList.addAll(assignees);
        }
        Map<String,Object> variables = new HashMap<>(5);
        // Joining with commas restores the string form: [a, b] plus [c] is stored as "a,b,c".
        if(isStringVals){
            variables.put(this.assigneeListKey, String.join(",",assigneeList));
        }else{
            variables.put(this.assigneeListKey, assigneeList);
        }
        executionEntity.setVariables(variables);
        return null;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        return addAssignees(commandContext);
    }

}
