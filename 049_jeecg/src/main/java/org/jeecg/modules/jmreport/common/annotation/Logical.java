package org.jeecg.modules.jmreport.common.annotation;

/**
 * 限定描述逻辑枚举类
 */
public enum Logical {
    AND,//逻辑与
    OR //逻辑或
}
