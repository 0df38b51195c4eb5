package org.jeecg.modules.extbpm.process.adapter.entity;

import lombok.Data;

/**
  * form操作类
*/
@Data
public class FormOperate {
    /**
     * 表单id
     */
    private Integer formId;
    /**
     * 是否必填
     */
    private boolean required;
    /**
     * v-model列名
     */
    private String vModel;
    /**
     * 列名
     */
    private String label;
    /**
     * 是否只读
     */
    private boolean read;
    /**
     * 是否可写
     */
    private boolean write;
}
