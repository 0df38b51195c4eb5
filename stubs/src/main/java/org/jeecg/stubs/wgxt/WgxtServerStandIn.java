package org.jeecg.stubs.wgxt;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.wgxt.feignClient.WgxtFlowsService;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the goods management server (wgxt-server), another program that 023's wgxt process
 * listeners tell of a flow's start, end and task events through the Feign client WgxtFlowsService.
 * That server is not part of this code base and no Feign client is enabled for it: this bean takes
 * the calls and logs them.
 */
@Slf4j
@Component("wgxtFlowsService")
public class WgxtServerStandIn implements WgxtFlowsService {

    @Override
    public void start(String id, String processId) {
        log.info("wgxt-server stand-in: flow start id={} processId={}", id, processId);
    }

    @Override
    public void end(String id, String bpmStatus) {
        log.info("wgxt-server stand-in: flow end id={} bpmStatus={}", id, bpmStatus);
    }

    @Override
    public void taskLIstener(String id, String taskId, String taskName, String eventName, String assignee,
                             String candidate, String candidateGroup, String bpmStatus) {
        log.info("wgxt-server stand-in: task {} {} ({}) of {}: assignee={} candidates={} groups={} bpmStatus={}",
                eventName, taskId, taskName, id, assignee, candidate, candidateGroup, bpmStatus);
    }
}
