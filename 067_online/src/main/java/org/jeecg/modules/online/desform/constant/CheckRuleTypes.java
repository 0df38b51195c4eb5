/*
 * Ten validation rule kinds, each with a lowercase type code and a display name. The two
 * getByValue lookups map a code, given as any object, back to its constant, and compare checks
 * whether a value names this particular rule.
 */
package org.jeecg.modules.online.desform.constant;

import org.jeecg.common.util.oConvertUtils;

/**
 * 校验类型
 */
public enum CheckRuleTypes {

    /**
     * 字符串
     */
    STRING("string", "字符串"),

    /**
     * 数字
     */
    NUMBER("number", "数字"),

    /**
     * 布尔值
     */
    BOOLEAN("boolean", "布尔值"),

    /**
     * 整数
     */
    INTEGER("integer", "整数"),

    /**
     * 浮点数
     */
    FLOAT("float", "浮点数"),

    /**
     * url地址
     */
    URL("url", "URL地址"),

    /**
     * 邮箱地址
     */
    EMAIL("email", "邮箱地址"),

    /**
     * 手机号码
     */
    PHONE("phone", "手机号码"),

    /**
     * 身份证号
     */
    IDENTITY("identity", "身份证号"),

    /**
     * 十六进制
     */
    HEX("hex", "十六进制");

    private String type;
    private String name;


    CheckRuleTypes(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return this.type;
    }

    public String getName() {
        return this.name;
    }

    /**
     * 比较
     * @param value
     * @return
     */
    public boolean compare(Object value){
        // Goes through the Object overload, so compare with null or an empty value gets null from
        // the lookup and returns false, while EMAIL.compare("Email") returns true because the
        // lookup ignores case.
        CheckRuleTypes type = getByValue(value);
        return type == this;
    }

    public static CheckRuleTypes getByValue(Object value) {
        if(oConvertUtils.isEmpty(value)){
            return null;
        }
        // Converting with toString lets non-string values match; any value whose toString is
        // number resolves to NUMBER.
        return CheckRuleTypes.getByValue(value.toString());
    }

    public static CheckRuleTypes getByValue(String value) {
        if(oConvertUtils.isEmpty(value)){
            return null;
        }
        for (CheckRuleTypes val : values()) {
            // Both sides are lowercased before comparing, so matching ignores case; the first
            // match in declaration order wins, and no match gives null.
            if (val.getType().toLowerCase().equals(value.toLowerCase())) {
                return val;
            }
        }
        return null;
    }







}
