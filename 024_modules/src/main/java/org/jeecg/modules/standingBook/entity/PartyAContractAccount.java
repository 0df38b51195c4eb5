package org.jeecg.modules.standingBook.entity;

import java.io.Serializable;

import lombok.Data;

/**
 * Lombok generates accessors, equals and hashCode over all fields, so two rows with the same
 * values compare equal.
 */
@Data
public class PartyAContractAccount implements Serializable {
    private static final long serialVersionUID = 1L;
    private String departmentCode;//所属部门编码
    private String name;//流程名称
    private String contractNo;//合同编号
    private String xmName;//项目名称
    private String xmCode;//项目编号
    private String handlerId;//经办人ID
    /**
     * Held as text, so no numeric check or arithmetic happens here.
     */
    private String contractAmount;//合同金额
    private String textSecurityLevel;//文件密级
    private String projectClassification;//项目分类
    private String degreeInfluence;//影响度
    private String invoiceType;//发票类型
    private String supplierName;//供应商名称
    private String supplierClassification;//供应商分类
    private String reasonsCollaboration;//协作原因
    private String taskRequirements;//任务要求
    private String contractPartyb;//乙方公司
    private String nameNote;//流程说明
    private String nodeName;//节点名字
}
