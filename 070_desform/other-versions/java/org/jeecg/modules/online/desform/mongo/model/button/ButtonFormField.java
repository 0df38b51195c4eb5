/*
 * One entry in ButtonFormConfig's update list, with key, type attribute and default value all kept
 * as strings.
 */
package org.jeecg.modules.online.desform.mongo.model.button;

import lombok.Data;

@Data
public class ButtonFormField {

    /**
     * 字段编码
     */
    private String key;

    /**
     * 字段类型
     */
    private String attr;

    /**
     * 默认值
     */
    private String defaultVal;
    
}
