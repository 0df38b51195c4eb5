package org.jeecg.modules.extbpm.process.adapter.entity;

import lombok.Data;

/**
 * @Description 节点的表单控制定义
 */
@Data
public class FormOperate {
    /**
     * 表单项id
     */
    private Integer formId;
    /**
     * 是否必填
     */
    private boolean required;
    /**
     * 绑定的model
     */
    private String vModel;
    /**
     * 描述
     */
    private String label;
    /**
     * 是否可读
     */
    private boolean read;
    /**
     * 是否可写
     */
    private boolean write;
}
