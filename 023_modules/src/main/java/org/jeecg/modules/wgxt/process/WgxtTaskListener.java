/*
 * Flowable TaskListener that reports task events to the remote service. It is created with a
 * no-argument constructor, not injected, so notify looks up the Feign client from the Spring
 * context on every event. notify collects the BPM status, the task's candidate users and groups,
 * the assignee and the event name, then makes one remote call. Tasks that have an owner and a
 * PENDING delegation state are only logged and not reported.
 */
package org.jeecg.modules.wgxt.process;

import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.flowable.identitylink.api.IdentityLink;
import org.flowable.identitylink.api.IdentityLinkInfo;
import org.flowable.task.api.DelegationState;
import org.flowable.task.service.delegate.DelegateTask;
import org.flowable.task.service.delegate.TaskListener;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.modules.extbpm.process.common.WorkFlowGlobals;
import org.jeecg.modules.wgxt.feignClient.WgxtFlowsService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 物管任务监听器
 */
public class WgxtTaskListener implements TaskListener {

    private static final Logger log = LoggerFactory.getLogger(WgxtTaskListener.class);

    /**
     * Same lookup order as the process listener: "id", then "online_form_id", and null when both
     * are blank.
     */
    private String getId(DelegateTask task) {

        String id;

        id = task.getVariable("id", String.class);
        if (StringUtils.isNotBlank(id)) {
            log.info("获取online表单ID:{}", id);
            return id;
        }

        id = task.getVariable("online_form_id", String.class);
        if (StringUtils.isNotBlank(id)) {
            log.info("从表单设计器获取online表单ID:{}", id);
            return id;
        }

        log.warn("获取ID失败。");

        return null;
    }

    @Override
    public void notify(DelegateTask task) {

        // Looked up from the context because this listener is not a Spring bean and has no
        // injected fields.
        WgxtFlowsService wgxtFlowsService = SpringContextUtils.getBean(WgxtFlowsService.class);

        String bpmStatus = task.getVariable(WorkFlowGlobals.BPM_STATUS, String.class);

        Set<IdentityLink> candidates = task.getCandidates();

        // Each identity link adds one entry, in set iteration order; an empty candidate set gives
        // an empty string, not null.
        String candidate = candidates.stream().map(IdentityLinkInfo::getUserId).collect(Collectors.joining(","));

        String candidateGroup = candidates.stream().map(IdentityLinkInfo::getGroupId).collect(Collectors.joining(","));

        log.info("物管任务监听:{}, processInstId:{}, name:{}, event:{}, taskId:{}, candidates:{}｜{}, assignee:{}",
                task, task.getProcessInstanceId(), task.getName(), task.getEventName(), task.getId(),
                candidate, candidateGroup, task.getAssignee());

        // 针对委托节点做特殊处理
        if (StringUtils.isNotBlank(task.getOwner()) && DelegationState.PENDING.equals(task.getDelegationState())) {
            // A delegated task awaiting resolution triggers no remote call, so the remote side
            // sees no event for this task in that state.
            log.info("物管任务监听:委托节点！");
        } else {
            // getId may return null, which is forwarded as the id parameter.
            wgxtFlowsService.taskLIstener(getId(task), task.getId(),
                    task.getName(), task.getEventName(),
                    task.getAssignee(), candidate, candidateGroup, bpmStatus);
        }
    }
}
