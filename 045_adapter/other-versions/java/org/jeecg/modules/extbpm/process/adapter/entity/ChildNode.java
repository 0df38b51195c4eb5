/*
 * Data holder for an approver node, extending Node with approver groups, selection and approval
 * types, per-field form permissions and attributes; Lombok's @Data generates its accessors,
 * equals, hashCode and toString.
 */
package org.jeecg.modules.extbpm.process.adapter.entity;

import java.util.List;

import lombok.Data;
import org.jeecg.modules.extbpm.process.adapter.model.ApproverModel;

/**
  * 分支审批人节点类
*/
@Data
public class ChildNode extends Node{
    /**
     * 审批人组
     */
    private List<ApproverModel> approverGroups;
    /**
     * 选人类型
     */
    private String assigneeType;
    /**
     *审批人类型
     */
    private String approverType;
    /**
     * 审批方式
     */
    private Integer approvalMode;
    /**
     * 表单操作权限
     */
    private List<FormOperate> formOperates;

    private String outerNodeId;

    private ChildAttr attr;


}
