/*
 * Three permission kinds, each pairing a lowercase code with a Chinese label; getByValue turns a
 * stored or requested code back into its constant.
 */
package org.jeecg.modules.online.desform.constant;

import org.apache.commons.lang.StringUtil;

/**
 * 权限类型的枚举
 */
public enum PermissionTypeEnum {

    DATA("data", "数据权限"),
    BUTTON("button", "按钮权限"),
    FIELD("field", "字段权限");

    private String value;
    private String message;

    PermissionTypeEnum(String value, String message){
        this.value = value;
        this.message = message;
    }

    public String getValue() {
        return value;
    }

    public String getMessage() {
        return message;
    }

    /**
     * 忽略大小写比较value返回枚举
     * @param value
     * @return
     */
    public static PermissionTypeEnum getByValue(String value){
        // Input that StringUtil judges blank returns null without scanning the constants.
        if(StringUtil.isBlank(value)){
            return null;
        }
        // Case-insensitive scan in declaration order, so DATA, Data and data all give DATA; an
        // unknown code falls through to null rather than throwing.
        for(PermissionTypeEnum item: values()){
            if(item.getValue().equalsIgnoreCase(value)){
                return item;
            }
        }
        return null;
    }
}
