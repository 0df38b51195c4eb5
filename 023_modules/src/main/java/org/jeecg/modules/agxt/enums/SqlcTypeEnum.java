/*
 * Maps the two-digit application type codes "01" to "06" to their display labels. A code-keyed map
 * is built once when the class loads. searchEnumByType reads that map and returns the constant,
 * while getValue scans every constant and returns only its label. Both return null for a code that
 * matches no constant.
 */
package org.jeecg.modules.agxt.enums;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 申请类型
 */
public enum SqlcTypeEnum {

    CJSQ("01","存卷申请"),
    YQCJSQ("02","延期存卷申请"),
    JYSQ("03","借阅申请"),
    GHSQ("04","归还申请"),
    YQGHSQ("05","延期归还申请"),
    YJSQ("06","移交申请");

    private String code;
    private String value;

    //所有状态的枚举值根据code生成枚举Map 类级别的静态常量 在类加载的时候自动实例化
    private final static Map<String,SqlcTypeEnum> ENUM_MAP;

    //类加载时将所有的enum按code放入map
    static {
        SqlcTypeEnum[] values = values();
        //values数组的长度就是enum的个数，以此为长度创建map
        Map<String, SqlcTypeEnum> enToCn = new HashMap<>(values.length);
        // The codes are distinct, so each put adds a new key and the map ends up with one entry
        // per constant.
        for (SqlcTypeEnum value : values) {
            //使用code就可以获取对应的枚举
            enToCn.put(value.getCode(), value);
        }
        //将当前map设置为新映射的不可修改视图。 不允许对返回的映射的查询进行任何更改
        ENUM_MAP = Collections.unmodifiableMap(enToCn);

    }

    /**
     * A missing or null code returns null rather than throwing.
     */
    public static SqlcTypeEnum searchEnumByType(String type){
       return ENUM_MAP.get(type);
    }

    public static String getValue(String code){

        for (SqlcTypeEnum value : SqlcTypeEnum.values()) {
            if(value.getCode().equals(code)){
                return value.getValue();
            }
        }

        return null;
    }

    public String getCode() {
        return code;
    }

    public String getValue() {
        return value;
    }
    SqlcTypeEnum(String code, String value) {
        this.code = code;
        this.value = value;
    }
}
