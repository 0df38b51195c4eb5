/*
 * Runs released AI flows on cron schedules and keeps one scheduled task per flow in taskFutures,
 * keyed "flow_cron_task_" plus the flow id. initCronTasksFromDB loads every released flow with a
 * trigger_cron value and passes each to addCronTask(AiragFlow). That method parses the JSON into a
 * FlowCronTrigger and hands enabled triggers to addCronTask(FlowCronTrigger), which schedules a
 * runner on the ThreadPoolTaskScheduler. Each firing checks the trigger's time window, runs the
 * flow through flowService, and writes an operation log. Scheduling a flow again replaces its old
 * task; cancelCronTask and destroy remove tasks.
 */
package org.jeecg.modules.airag.flow.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.api.dto.AiragFlowDTO;
import org.jeecg.common.api.dto.LogDTO;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.exception.JeecgBootBizTipException;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.airag.flow.entity.AiragFlow;
import org.jeecg.modules.airag.flow.service.IAiragFlowService;
import org.jeecg.modules.airag.flow.service.IAiragFlowTaskService;
import org.jeecg.modules.airag.flow.vo.flow.config.FlowCronTrigger;
import org.jeecg.modules.base.service.BaseCommonService;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Service;

/**
 * @Description: 流程定时任务服务
 */
@Service("airagFlowTaskServiceImpl")
@Slf4j
public class FlowTaskServiceImpl implements IAiragFlowTaskService, DisposableBean {

    @Autowired
    private IAiragFlowService flowService;

    /**
     * Every cron task runs on this scheduler's threads, so the flow runs and logging happen off
     * the caller's thread.
     */
    @Autowired
    private ThreadPoolTaskScheduler taskScheduler;

    /**
     * Injected as a lazy proxy; the real bean is resolved at the first addLog call.
     */
    @Lazy
    @Autowired
    private BaseCommonService baseCommonService;

    /**
     * 存储动态创建的定时任务，key 为任务键
     */
    Map<String, ScheduledFuture<?>> taskFutures = new ConcurrentHashMap<>();

    // =================================== 定时任务方法 ===================================

    /**
     * 初始化定时任务
     * 直接从数据库读取配置了定时触发器的流程并创建定时任务
     */
    @Override
    public void initCronTasksFromDB() {
        // Failures in the query itself are caught by the outer catch, so startup continues with no
        // tasks scheduled.
        try {
            // 查询所有状态为 release 且 trigger_cron 不为空的流程
            LambdaQueryWrapper<AiragFlow> qw = new LambdaQueryWrapper<AiragFlow>()
                    .select(AiragFlow::getId, AiragFlow::getTriggerCron)
                    .eq(AiragFlow::getStatus, "release")
                    .isNotNull(AiragFlow::getTriggerCron);

            List<AiragFlow> flowList = flowService.list(qw);

            if (CollectionUtils.isEmpty(flowList)) {
                return;
            }

            // An invalid cron expression is caught per flow, so flows after it are still scheduled.
            for (AiragFlow flow : flowList) {
                try {
                    addCronTask(flow);
                } catch (Exception e) {
                    log.error("[AI-FLOW] 初始化定时触发器任务失败，流程 ID: {}", flow.getId(), e);
                }
            }

            // The count is of flows found, not flows scheduled; flows that were skipped or failed
            // are included.
            log.info("[AI-FLOW] 已初始化 {} 个具有定时触发器的流程", flowList.size());

        } catch (Exception e) {
            log.error("[AI-FLOW] 初始化定时触发器任务失败", e);
        }
    }

    /**
     * 根据流程对象的定时触发器配置添加定时任务
     * 直接使用传入的 trigger_cron 配置
     *
     * @param flow 流程对象
     * @return 是否已添加定时任务
     */
    @Override
    public boolean addCronTask(AiragFlow flow) {
        // Returns false without scheduling for a null flow, an empty or unparsable config, an
        // empty cron expression or a disabled trigger. An invalid cron expression is not caught
        // here; it propagates as an exception from the overload.
        if (flow == null) {
            return false;
        }

        // 从传入的流程对象中获取定时触发器配置
        String cronCfg = flow.getTriggerCron();
        if (oConvertUtils.isEmpty(cronCfg)) {
            // 未配置定时触发器
            return false;
        }

        // 解析并构建 FlowCronTrigger
        FlowCronTrigger trigger;
        try {
            JSONObject configJson = JSONObject.parseObject(cronCfg);
            trigger = configJson.toJavaObject(FlowCronTrigger.class);
            if (trigger == null) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        String cronExp = trigger.getCronExp();
        if (oConvertUtils.isEmpty(cronExp)) {
            return false;
        }

        // 确保 flowId 设置正确
        trigger.setFlowId(flow.getId());

        if (!trigger.isEnabled()) {
            return false;
        }

        // 执行添加定时任务
        addCronTask(trigger);
        return true;
    }

    /**
     * 添加定时任务
     *
     * @param trigger 定时触发器配置
     */
    @Override
    public void addCronTask(FlowCronTrigger trigger) {
        // 创建 CronTrigger
        CronTrigger cronTrigger;
        try {
            // Spring's CronTrigger expects six fields, seconds first, such as "0 0 2 * * ?" for
            // 02:00 each day. A malformed expression throws here and is reported as a business tip
            // exception.
            cronTrigger = new CronTrigger(trigger.getCronExp());
        } catch (Exception e) {
            cronTrigger = null;
        }

        if (cronTrigger == null) {
            throw new JeecgBootBizTipException(trigger.getCronExp()+" 不是一个有效的cron表达式");
        }

        // 创建定时任务 Runnable
        Runnable taskRunner = () -> {
            // 检查运行时间范围
            Date now = new Date();
            // Before beginTime a firing is skipped but the schedule stays, so it starts running
            // once the window opens.
            if (trigger.getBeginTime() != null && now.before(trigger.getBeginTime())) {
                return;
            }
            if (trigger.getEndTime() != null && now.after(trigger.getEndTime())) {
                // 超过结束时间，取消定时任务
                cancelCronTask(trigger.getFlowId());
                return;
            }
            log.info("[AI-FLOW] 定时任务触发，流程 ID: {}",trigger.getFlowId());
            log.info("[AI-FLOW] 定时任务触发，入参: {}",JSONObject.toJSONString(trigger.getInputParams()));
            // 执行流程
            Map inputParams = trigger.getInputParams();
            if (inputParams == null) {
                // An immutable empty map stands in for missing parameters, so the flow always
                // receives a non-null input map.
                inputParams = Map.of();
            }
            AiragFlowDTO dto = AiragFlowDTO.builder()
                    .flowId(trigger.getFlowId())
                    .inputParams(inputParams)
                    .build();

            Result result = flowService.runFlow(dto);
            log.info("[AI-FLOW] 定时任务执行{}，流程 ID: {}", result.isSuccess() ? "成功" : "失败", trigger.getFlowId());
            // 记录执行日志
            logExecution(trigger,result);
        };

        // 使用 ThreadPoolTaskScheduler 调度任务
        ScheduledFuture<?> future = taskScheduler.schedule(taskRunner, cronTrigger);

        // 存储任务引用
        String taskKey = buildTaskKey(trigger.getFlowId());
        cancelScheduledTask(taskKey);
        taskFutures.put(taskKey, future);
        log.info("[AI-FLOW] 定时任务已启动，流程 ID: {}，Cron: {}", trigger.getFlowId(), trigger.getCronExp());
    }

    /**
     * The log content holds the serialised result on success and the error message on failure. The
     * whole trigger is stored as the request parameter.
     */
    private void logExecution(FlowCronTrigger trigger, Result<?> result) {

        LogDTO dto = new LogDTO();
        boolean success = result.isSuccess();
        dto.setLogContent("[AI-FLOW] 定时任务执行，流程 ID: " + trigger.getFlowId() +
                         "，Cron: " + trigger.getCronExp() +
                         "，结果: " + (success ? "成功" : "失败")+
                (success ?  "，输出: " + JSONObject.toJSONString(result.getResult()):"")+
                (success ? "" :  "，错误: " + result.getMessage()));
        dto.setLogType(2);
        dto.setRequestParam(JSONObject.toJSONString(trigger));
        dto.setCreateTime(new Date());
        baseCommonService.addLog(dto);
    }

    /**
     * 取消定时任务
     *
     * @param taskId 任务 ID（通常是流程 ID）
     */
    @Override
    public void cancelCronTask(String taskId) {
        String taskKey = buildTaskKey(taskId);
        cancelScheduledTask(taskKey);
        log.info("[AI-FLOW] 定时任务已取消，流程 ID: {}", taskId);
    }

    /**
     * 取消调度任务
     *
     * @param taskKey 任务键
     */
    private void cancelScheduledTask(String taskKey) {
        ScheduledFuture<?> future = taskFutures.get(taskKey);
        if (future != null) {
            // Passing true also interrupts a flow run that is in progress.
            future.cancel(true);
            taskFutures.remove(taskKey);
        }
    }

    /**
     * 构建任务键
     *
     * @param taskId 任务 ID
     * @return 任务键
     */
    private String buildTaskKey(String taskId) {
        return "flow_cron_task_"+taskId;
    }

    // =================================== 生命周期方法 ===================================

    /**
     * 应用关闭时取消所有定时任务
     */
    @Override
    public void destroy(){
        log.info("[AI-FLOW] 应用关闭，开始取消所有定时任务，当前任务数: {}", taskFutures.size());

        // Each cancel is wrapped separately, so one failure does not stop the rest from being
        // cancelled during shutdown.
        for (Map.Entry<String, ScheduledFuture<?>> entry : taskFutures.entrySet()) {
            try {
                ScheduledFuture<?> future = entry.getValue();
                if (future != null && !future.isCancelled()) {
                    future.cancel(true);
                    log.debug("[AI-FLOW] 已取消定时任务: {}", entry.getKey());
                }
            } catch (Exception e) {
                log.warn("[AI-FLOW] 取消定时任务失败: {}, 错误: {}", entry.getKey(), e.getMessage());
            }
        }

        taskFutures.clear();

        log.info("[AI-FLOW] 所有定时任务已取消");
    }
}
