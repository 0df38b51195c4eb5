/*
 * Lists three permission kinds, each with a lowercase code and a display message, and maps a code
 * back to its constant.
 */
package org.jeecg.modules.online.desform.constant;

import org.apache.commons.lang.StringUtils;

/**
 * 权限类型枚举
 */
public enum PermissionTypeEnum {

    /**
     * 数据权限
     */
    DATA("data", "数据权限"),

    /**
     * 按钮权限
     */
    BUTTON("button", "按钮权限"),

    /**
     * 字段权限
     */
    FIELD("field", "字段权限");

    private final String value;
    private final String message;


    /**
     * 构造函数
     *
     * @param value   权限类型值
     * @param message 权限类型消息
     */
    PermissionTypeEnum(String value, String message) {
        this.value = value;
        this.message = message;
    }

    /**
     * 获取权限类型值
     *
     * @return 权限类型值
     */
    public String getValue() {
        return value;
    }

    /**
     * 获取权限类型消息
     *
     * @return 权限类型消息
     */
    public String getMessage() {
        return message;
    }

    /**
     * 根据权限类型值获取枚举
     *
     * @param value 权限类型值
     * @return 权限类型枚举
     */
    public static PermissionTypeEnum getByValue(String value) {
        // Null, empty or whitespace-only input returns null before any scan.
        if (StringUtils.isBlank(value)) {
            return null;
        }
        
        for (PermissionTypeEnum item : values()) {
            // Case is ignored, so "BUTTON" or "Button" both give BUTTON; a code matching none of
            // the three falls through to null.
            if (item.getValue().equalsIgnoreCase(value)) {
                return item;
            }
        }
        
        return null;
    }
}
