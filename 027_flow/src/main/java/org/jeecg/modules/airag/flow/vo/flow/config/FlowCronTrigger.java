package org.jeecg.modules.airag.flow.vo.flow.config;

import java.util.Date;
import java.util.Map;

import lombok.Data;

/**
 * A flow's timed trigger: the flow runs with the given input at each time of the cron expression,
 * between beginTime and endTime where they are set, while it is enabled.
 */
@Data
public class FlowCronTrigger {

    private String flowId;

    /** A Spring cron expression (six fields, seconds first). */
    private String cronExp;

    private boolean enabled;

    private Date beginTime;

    private Date endTime;

    private Map<String, Object> inputParams;
}
