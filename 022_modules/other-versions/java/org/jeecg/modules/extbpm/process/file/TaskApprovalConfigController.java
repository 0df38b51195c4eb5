/*
 * Serves the approval settings of a workflow task over REST: a read endpoint that first asks
 * TaskApprovalRedisService for a stored config and, when nothing is stored, has the same service
 * build one for the task, and a delete endpoint that removes the stored config. The read path
 * fills in a placeholder name list when no approver details come back. Both endpoints turn any
 * exception into an error Result that carries the exception message.
 */
package org.jeecg.modules.extbpm.process.file;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.extbpm.process.pojo.taskApprover.TaskApprovalConfigDTO;
import org.jeecg.modules.extbpm.process.service.impl.TaskApprovalRedisService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 任务审批配置查询接口
 * <p>提供根据任务ID查询审批配置的REST API</p>
 * <p>用于前端获取当前任务的审批人信息</p>
 *
 */
@Slf4j
@Tag(name = "任务审批配置查询")
@RestController("taskApprovalConfigController")
@RequestMapping("/act/taskApprovalConfig")
public class TaskApprovalConfigController {

    /**
     * Single collaborator for all three operations used here: lookup, live build and delete of a
     * task's approval config.
     */
    @Autowired
    private TaskApprovalRedisService taskApprovalRedisService;

    /**
     * 根据任务ID查询审批配置
     *
     * <p>返回指定任务的审批配置信息，包括审批人列表（包含用户详情）；
     * 没有候选审批人时审批人姓名为“空缺”</p>
     *
     * @param taskId 任务ID
     * @return 审批配置DTO
     */
    @Operation(summary = "根据任务ID查询审批配置", description = "从Redis查询当前任务的审批配置和审批人详细信息")
    @GetMapping("/getByTaskId")
    public Result<TaskApprovalConfigDTO> getByTaskId(
            @Parameter(description = "任务ID", required = true) @RequestParam String taskId) {

        try {
            log.debug("【查询审批配置】taskId: {}", taskId);

            // 1. 尝试从Redis查询配置
            TaskApprovalConfigDTO config = taskApprovalRedisService.getApprovalConfig(taskId);

            // A non-null value from the store is returned without rebuilding, so a stale stored
            // config stays in use until the delete endpoint removes it.
            if (config != null) {
                log.debug("【查询审批配置】通过缓存查询成功，审批人数量: {}",
                        config.getApproverUserDetails() != null ? config.getApproverUserDetails().size() : 0);
            } else {
                // 2. 缓存未命中，实时构建审批配置
                log.debug("【审批配置查询】Redis中未找到配置，开始实时构建, taskId: {}", taskId);

                // Fallback on a miss; this method does not write the built config back, so whether
                // later calls hit the store depends on the service.
                config = taskApprovalRedisService.buildApprovalConfig(taskId);

                if (config != null) {
                    log.debug("【查询审批配置】实时构建查询成功，审批人数量: {}",
                            config.getApproverUserDetails() != null ? config.getApproverUserDetails().size() : 0);
                } else {
                    log.warn("【审批配置查询】实时构建查询失败, taskId: {}", taskId);
                }
            }

            // 3. 处理空结果
            if (config != null && (config.getApproverUserDetails() == null || config.getApproverUserDetails().isEmpty())) {
                log.warn("【审批配置查询】未找到候选审批人, taskId: {}", taskId);
                // Only the name list is replaced; approverUserDetails stays null or empty, so
                // callers see one "空缺" name with no user details.
                config.setCachedUserNames(Arrays.asList("空缺"));
            }

            // A null config, when both lookup and build return null, still goes out as a
            // successful Result with a null payload.
            return Result.OK(config);

        } catch (Exception e) {
            log.error("【审批配置查询】查询审批配置失败, taskId: {}, error: {}", taskId, e.getMessage(), e);
            // The exception message is appended to the response text, so callers see the
            // underlying failure reason.
            return Result.error("查询审批配置失败: " + e.getMessage());
        }
    }

    /**
     * 删除任务审批配置缓存
     *
     * <p>用于清理指定任务的审批配置缓存</p>
     *
     * @param taskId 任务ID
     * @return 删除结果
     */
    @Operation(summary = "删除审批配置", description = "删除Redis中指定任务的审批配置")
    @DeleteMapping("/delete")
    public Result<?> removeConfig(
            @Parameter(description = "任务ID", required = true) @RequestParam String taskId) {

        try {
            log.debug("【删除审批配置】taskId: {}", taskId);

            // Succeeds as long as the service call does not throw; no check is made that a config
            // existed for the taskId.
            taskApprovalRedisService.deleteApprovalConfig(taskId);

            log.debug("【审批配置删除】删除成功, taskId: {}", taskId);

            return Result.OK("删除成功");

        } catch (Exception e) {
            log.error("【审批配置删除】删除失败, taskId: {}, error: {}", taskId, e.getMessage(), e);
            return Result.error("删除审批配置失败: " + e.getMessage());
        }
    }
}
