/*
 * Spring Cloud OpenFeign client for the service registered as "wgxt-server", reporting workflow
 * events to it. Each method POSTs its arguments as request parameters, not as a body. When a call
 * fails, the fallback factory rethrows the error.
 */
package org.jeecg.modules.wgxt.feignClient;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

@FeignClient(value = "wgxt-server", fallbackFactory = WgxtFlowsFeignClientFallback.class)
public interface WgxtFlowsService {

    /**
     * Sends the business id together with the Flowable process instance id when a process starts.
     */
    @PostMapping(value = "/v1/wgxt/flow/start")
    void start(@RequestParam(name = "id") String id, @RequestParam(name = "processId") String processId);

    @PostMapping(value = "/v1/wgxt/flow/end")
    void end(@RequestParam(name = "id") String id, @RequestParam(name = "bpmStatus") String bpmStatus);

    /**
     * The method name is used as spelled. candidate and candidateGroup are comma-joined strings
     * built by the caller.
     */
    @PostMapping(value = "/v1/wgxt/flow/taskListener")
    void taskLIstener(@RequestParam(name = "id") String id,
                      @RequestParam(name = "taskId") String taskId,
                      @RequestParam(name = "taskName") String taskName,
                      @RequestParam(name = "eventName") String eventName,
                      @RequestParam(name = "assignee") String assignee,
                      @RequestParam(name = "candidate") String candidate,
                      @RequestParam(name = "candidateGroup") String candidateGroup,
                      @RequestParam(name = "bpmStatus") String bpmStatus);

}
