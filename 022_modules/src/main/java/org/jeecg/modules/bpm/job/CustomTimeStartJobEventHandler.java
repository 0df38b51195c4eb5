/*
 * Wraps Flowable's timer-start job. Before the standard start runs, it looks up the process design
 * by definition key, skips designs whose open status is 0, and sets the design's creator as the
 * authenticated user. It restores the previous user afterwards, even when the start fails.
 */
package org.jeecg.modules.bpm.job;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import lombok.extern.slf4j.Slf4j;

import org.flowable.common.engine.impl.identity.Authentication;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.engine.impl.jobexecutor.TimerStartEventJobHandler;
import org.flowable.engine.impl.util.ProcessDefinitionUtil;
import org.flowable.engine.repository.ProcessDefinition;
import org.flowable.job.service.impl.persistence.entity.JobEntity;
import org.flowable.variable.api.delegate.VariableScope;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.modules.extbpm.process.entity.ExtActProcess;
import org.jeecg.modules.extbpm.process.mapper.ExtActProcessMapper;

/**
 * 定时启动流程的Job：流程由定时器发起时，以流程设计的创建人作为发起人，关闭的流程设计不再发起
 */
@Slf4j
public class CustomTimeStartJobEventHandler extends TimerStartEventJobHandler {

    @Override
    public void execute(JobEntity job, String configuration, VariableScope variableScope, CommandContext commandContext) {
        ProcessDefinition definition = ProcessDefinitionUtil.getProcessDefinition(job.getProcessDefinitionId());
        // A design is only looked up when the definition resolves. "limit 1" keeps selectOne from
        // failing when several designs share the key.
        ExtActProcess process = definition == null ? null : SpringContextUtils.getBean(ExtActProcessMapper.class)
                .selectOne(new LambdaQueryWrapper<ExtActProcess>().eq(ExtActProcess::getProcessKey, definition.getKey()).last("limit 1"));
        // The equals call runs on the constant 0, so a null open status counts as open and the
        // process still starts. The value 0 is what ActProcessService.closeProcess writes.
        if (process != null && Integer.valueOf(0).equals(process.getOpenStatus())) {
            log.info("流程[{}]已关闭，定时发起跳过", definition.getKey());
            return;
        }
        // Flowable keeps the authenticated user per thread, so the previous value is saved here so
        // it can be put back.
        String previous = Authentication.getAuthenticatedUserId();
        try {
            if (process != null) {
                // With no matching design, the start runs as whatever user was already set on the
                // thread.
                Authentication.setAuthenticatedUserId(process.getCreateBy());
            }
            super.execute(job, configuration, variableScope, commandContext);
        } finally {
            // Restoring in finally stops the creator's identity from carrying over to later work
            // on the same job thread.
            Authentication.setAuthenticatedUserId(previous);
        }
    }
}
