/*
 * Serializable value object, with Lombok @Data generating the getters, setters, equals, hashCode
 * and toString, that holds one approval node's configuration within a process instance: approver
 * type and details, extension JSON, skip and previous-node assignment flags, and cached user IDs
 * and names. The flags are Boolean wrappers, so null (unset) stays distinct from false.
 */
package org.jeecg.modules.extbpm.process.pojo.taskApprover;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * 任务审批配置信息 —— 基于 activityId 构建
 * <p>每个审批节点（ACTIVITY）的完整审批配置</p>
 */
@Data
public class TaskApprovalConfigDTO implements Serializable {

    /**
     * Fixed at 1L so the serialized form stays compatible across recompiles; changing it makes
     * previously serialized instances fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /** 流程实例 ID */
    private String processInstanceId;

    /** 节点定义 ID（activityId，如 sid-109A21CF-914E-49A9-AC35-4313B8EB259A） */
    private String taskDefinitionKey;

    /** 节点名称（如"部门负责人审批"） */
    private String taskName;

    /** 节点处理时所拥有的流程任务的底层任务ID */
    private String taskId;

    /** 审批人类型 */
    private String approverType;

    /** 审批人详细信息列表（支持多人） */
    private List<ApproverDetailDTO> approverUserDetails;

    /** 该节点扩展配置（JSON） */
    private String extendConfigJson;

    /** 是否处理人为空跳过 */
    private Boolean isSkipAssigneeEmpty;

    /** 是否跳过审批 */
    private Boolean isSkipApproval;

    /** 处理人仅一人时是否跳过 */
    private Boolean isSkipAssigneeOnePersion;

    /** 是否由上一节点指定处理人 */
    private Boolean isAssignedByPreviousNode;

    /** 处理人为空时是否由上一节点指定 */
    private Boolean isEmptyAssignedByPreviousNode;

    /** 同处理人模式 */
    private Integer sameMode;

    /** 缓存用户ID集合 */
    private List<String> cachedUserIds;

    /** 缓存用户姓名集合 */
    private List<String> cachedUserNames;

}
