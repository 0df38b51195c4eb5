/*
 * Pairs a field key and attribute with a default value for a button form.
 */
package org.jeecg.modules.online.desform.mongo.model.button;

import lombok.Data;

/**
 * @Description: 表单设计器自定义按钮表单弹窗配置 字段
 *
 */
@Data
public class ButtonFormField {
    private String key;
    private String attr;
    private String defaultVal;
}
