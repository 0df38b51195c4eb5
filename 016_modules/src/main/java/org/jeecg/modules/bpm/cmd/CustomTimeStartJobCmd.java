/*
 * Turns a process key, a form record and a due date into one timer job of the engine, and starts
 * that process when the job fires. The constructor packs every argument but the date into a JSON
 * object, and execute writes that JSON into the job as its handler configuration. When the job is
 * due, the engine passes the stored JSON back to Handler.execute. Handler starts the process as
 * the stored user and, for a cron, runs a new command in the same context to schedule the next
 * run. Each firing of a cron job schedules at most one follow-up, so the chain lasts until the
 * expression has no future time.
 */
package org.jeecg.modules.bpm.cmd;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.flowable.engine.impl.util.CommandContextUtil;
import org.flowable.engine.repository.ProcessDefinition;
import org.flowable.job.api.Job;
import org.flowable.job.service.JobHandler;
import org.flowable.job.service.TimerJobService;
import org.flowable.job.service.impl.persistence.entity.JobEntity;
import org.flowable.job.service.impl.persistence.entity.TimerJobEntity;
import org.flowable.spring.SpringProcessEngineConfiguration;
import org.flowable.spring.boot.EngineConfigurationConfigurer;
import org.flowable.variable.api.delegate.VariableScope;
import org.springframework.scheduling.support.CronExpression;
import org.springframework.stereotype.Component;

/**
 * Schedules a timer job of the engine that starts the latest process of a key for a form's record at a date
 * (a simple flow started by a date field); with a cron expression the job schedules its next run when it fires.
 * The job's configuration (HANDLER_CFG_) is JSON with PROCESS_KEY, FORM_TABLE_CODE, BPM_DATA_ID, USER_ID, CRON
 * and TIME_TRIGGER_FIELD; its handler is {@link Handler}, registered with the engine.
 */
public class CustomTimeStartJobCmd implements Command<Void> {

    /**
     * The engine routes a due job to the handler whose getType equals the job's handler type, so
     * both sides must use this one constant.
     */
    public static final String TYPE = "custom-time-start";

    /**
     * Handler reads these same key names back, so a key renamed here must be renamed there too.
     */
    private final JSONObject config = new JSONObject();
    /**
     * The first firing time. In a cron chain, Handler passes the next cron time here.
     */
    private final Date duedate;

    public CustomTimeStartJobCmd(String processKey, String formTableCode, String dataId, Date duedate, String userId,
                                 String cronExpression, String triggerField) {
        this.duedate = duedate;
        config.put("PROCESS_KEY", processKey);
        config.put("FORM_TABLE_CODE", formTableCode);
        config.put("BPM_DATA_ID", dataId);
        config.put("USER_ID", userId);
        config.put("CRON", cronExpression);
        config.put("TIME_TRIGGER_FIELD", triggerField);
    }

    @Override
    public Void execute(CommandContext commandContext) {
        ProcessEngineConfigurationImpl engine = CommandContextUtil.getProcessEngineConfiguration(commandContext);
        // The job records the latest version at scheduling time, but Handler starts by key, so it
        // runs whichever version is latest when the job fires.
        ProcessDefinition definition = engine.getDeploymentManager()
                .findDeployedLatestProcessDefinitionByKey(config.getString("PROCESS_KEY"));
        TimerJobService timerJobService = engine.getJobServiceConfiguration().getTimerJobService();
        TimerJobEntity job = timerJobService.createTimerJob();
        job.setJobType(Job.JOB_TYPE_TIMER);
        job.setJobHandlerType(TYPE);
        job.setJobHandlerConfiguration(config.toJSONString());
        job.setDuedate(duedate);
        job.setProcessDefinitionId(definition.getId());
        job.setTenantId(definition.getTenantId());
        // Retries come from the async executor's setting, so a failing start is retried that many
        // times before the job stops.
        job.setRetries(engine.getAsyncExecutorNumberOfRetries());
        job.setExclusive(true);
        // Persists the job, and the engine's async executor picks it up at its due date.
        timerJobService.scheduleTimerJob(job);
        return null;
    }

    /** Starts the process when the job fires, then schedules the next run of a cron. */
    @Component
    public static class Handler implements JobHandler, EngineConfigurationConfigurer<SpringProcessEngineConfiguration> {

        @Override
        public String getType() {
            return TYPE;
        }

        @Override
        public void configure(SpringProcessEngineConfiguration engineConfiguration) {
            // Called while the Spring engine is being configured; without this the engine has no
            // handler for TYPE.
            engineConfiguration.addCustomJobHandler(this);
        }

        @Override
        public void execute(JobEntity job, String configuration, VariableScope variableScope, CommandContext commandContext) {
            JSONObject cfg = JSONObject.parseObject(configuration);
            ProcessEngineConfigurationImpl engine = CommandContextUtil.getProcessEngineConfiguration(commandContext);
            Map<String, Object> variables = new HashMap<>(4);
            variables.put("BPM_DATA_ID", cfg.getString("BPM_DATA_ID"));
            variables.put("applyUserId", cfg.getString("USER_ID"));
            // The engine records the process starter from the thread's authenticated user. The
            // finally block clears that user even when the start throws, so later work on the
            // thread does not run as it.
            engine.getIdentityService().setAuthenticatedUserId(cfg.getString("USER_ID"));
            try {
                engine.getRuntimeService().startProcessInstanceByKey(cfg.getString("PROCESS_KEY"), variables);
            } finally {
                engine.getIdentityService().setAuthenticatedUserId(null);
            }
            String cron = cfg.getString("CRON");
            if (cron != null && !cron.isEmpty()) {
                // The next time is taken from now, not from the job's due date, so a late firing
                // skips the missed times. With "0 0 9 * * *" fired at 09:00:02, the next run is
                // 09:00 the following day. The process has already started by this point, so an
                // expression that fails to parse throws after the start.
                java.time.LocalDateTime next = CronExpression.parse(cron).next(java.time.LocalDateTime.now());
                // Null means no future time matches the expression, which ends the chain.
                if (next != null) {
                    // Runs in the firing job's own command context, so the next job is scheduled
                    // with the same settings and the converted local time.
                    new CustomTimeStartJobCmd(cfg.getString("PROCESS_KEY"), cfg.getString("FORM_TABLE_CODE"),
                            cfg.getString("BPM_DATA_ID"), Date.from(next.atZone(java.time.ZoneId.systemDefault()).toInstant()),
                            cfg.getString("USER_ID"), cron, cfg.getString("TIME_TRIGGER_FIELD")).execute(commandContext);
                }
            }
        }
    }
}
