/*
 * Exposes two HTTP endpoints keyed by task ID over TaskApprovalConfigService. The lookup reads a
 * stored config and treats one with no approver details as missing. It then falls back to building
 * a config for the task and always passes the result through refreshCandidateUsers. If the
 * refreshed config still has no approvers, a placeholder name list marks the task as vacant. The
 * delete endpoint removes the stored config. Both endpoints turn any exception into an error
 * Result instead of letting it propagate.
 */
package org.jeecg.modules.extbpm.process.controller;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.extbpm.process.pojo.taskApprover.TaskApprovalConfigDTO;
import org.jeecg.modules.extbpm.process.service.impl.TaskApprovalConfigService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 任务审批配置查询
 *
 */
@Slf4j
@Tag(name = "任务审批配置查询")
@RestController("taskApprovalConfigController")
@RequestMapping("/act/taskApprovalConfig")
public class TaskApprovalConfigController {

    /**
     * Field-injected service that does all storage, building and refreshing. The controller only
     * decides the order of calls.
     */
    @Autowired
    private TaskApprovalConfigService taskApprovalRedisService;

    /**
     * 根据任务ID查询审批配置
     * 优先从Redis查询，如果没有则实时构建并在返回时刷新候选用户
     */
    @Operation(summary = "根据任务ID查询审批配置", description = "从Redis查询当前任务的审批配置和审批人详细信息")
    @GetMapping("/getByTaskId")
    public Result<TaskApprovalConfigDTO> getByTaskId(
            @Parameter(description = "任务ID", required = true) @RequestParam String taskId) {
        // Any exception from the service, including one from the refresh step, is caught below and
        // returned as an error Result.
        try {
            log.debug("【查询审批配置】taskId: {}", taskId);

            // 首先尝试从Redis缓存获取
            TaskApprovalConfigDTO config = taskApprovalRedisService.getConfig(taskId);

            // 如果缓存中没有审批人数据，重新查询
            if (config != null && (config.getApproverUserDetails() == null || config.getApproverUserDetails().isEmpty())) {
                // A cached config whose approver list is null or empty counts as a miss. It is
                // rebuilt rather than returned with no approvers.
                config = null; // 重置为null，强制重新构建
            }

            if (config != null) {
                log.debug("【查询审批配置】通过缓存查询成功，审批人数量: {}",
                        config.getApproverUserDetails() != null ? config.getApproverUserDetails().size() : 0);
            } else {
                // 缓存中没有或数据有误，尝试实时构建配置
                log.debug("【审批配置查询】Redis中未找到配置，开始实时构建, taskId: {}", taskId);

                // This may still yield null. The method then carries on with null rather than
                // returning early.
                config = taskApprovalRedisService.buildConfigByTaskId(taskId);

                if (config != null) {
                    log.debug("【查询审批配置】实时构建查询成功，审批人数量: {}",
                            config.getApproverUserDetails() != null ? config.getApproverUserDetails().size() : 0);
                } else {
                    // Only logged. The null config still goes on to refreshCandidateUsers, and its
                    // return value becomes the response.
                    log.warn("【审批配置查询】实时构建查询失败, taskId: {}", taskId);
                }
            }

            // 无论是从缓存查询还是实时构建，都要刷新候选用户信息
            config = taskApprovalRedisService.refreshCandidateUsers(config, taskId);

            // 检查是否有候选审批人，如果没有则添加"空缺"配置
            if (config != null && (config.getApproverUserDetails() == null || config.getApproverUserDetails().isEmpty())) {
                // Reached only when the refresh returned a non-null config without approver
                // details. cachedUserNames is then set to the vacancy placeholder while
                // approverUserDetails stays empty.
                log.warn("【审批配置查询】未找到候选审批人, taskId: {}", taskId);
                // 设置空缺显示内容
                config.setCachedUserNames(Arrays.asList("空缺"));
            }

            // Result.OK is used even when config is null, so callers must handle a success with no
            // data.
            return Result.OK(config);
        } catch (Exception e) {
            log.error("【审批配置查询】查询审批配置失败, taskId: {}, error: {}", taskId, e.getMessage(), e);
            // The exception message is copied into the response text seen by the caller.
            return Result.error("查询审批配置失败: " + e.getMessage());
        }
    }


    /**
     * 删除指定任务的审批配置
     * 
     * @param taskId 任务ID
     * @return 操作结果
     */
    @Operation(summary = "删除审批配置", description = "删除Redis中指定任务的审批配置")
    @DeleteMapping("/delete")
    public Result<?> deleteByTaskId(
            @Parameter(description = "任务ID", required = true) @RequestParam String taskId) {
        try {
            log.debug("【删除审批配置】taskId: {}", taskId);
            
            // 删除审批配置
            taskApprovalRedisService.deleteConfig(taskId);
            
            log.debug("【审批配置删除】删除成功, taskId: {}", taskId);
            // Success is reported as soon as deleteConfig returns, without checking whether any
            // config existed for the task.
            return Result.OK("删除成功");
        } catch (Exception e) {
            log.error("【审批配置删除】删除失败, taskId: {}, error: {}", taskId, e.getMessage(), e);
            return Result.error("删除审批配置失败: " + e.getMessage());
        }
    }

}
