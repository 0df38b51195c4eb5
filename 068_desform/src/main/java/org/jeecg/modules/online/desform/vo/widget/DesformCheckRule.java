/*
 * Lombok @Data gives both fields getters, setters, equals and toString.
 */
package org.jeecg.modules.online.desform.vo.widget;

import lombok.Data;

/**
 * 组件的校验规则：正则（或关键字）与不符时的提示
 */
@Data
public class DesformCheckRule {
    private String pattern;
    private String message;
}
