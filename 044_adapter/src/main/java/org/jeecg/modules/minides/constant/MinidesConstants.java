package org.jeecg.modules.minides.constant;

/**
 * 简易流程的常量
 */
public class MinidesConstants {
    /** 数值类型的字段（按数值比较） */
    public static final String[] NUMERIC_TYPES = {"number", "integer", "money"};
}
