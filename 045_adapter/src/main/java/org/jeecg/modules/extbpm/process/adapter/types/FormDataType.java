/*
 * Lists kinds of form data, each with a fixed code from 1 to 3. allValues returns a copy of the
 * constants, and fromName needs an exact constant name: an unknown name throws
 * IllegalArgumentException.
 */
package org.jeecg.modules.extbpm.process.adapter.types;

public enum FormDataType {
    /**
     * 表格
     */
    table(1),
    /**
     * 更多数据
     */
    more_data(2),
    /**
     * 联动字段
     */
    link_field(3);


    public static FormDataType[] allValues() {
        return(FormDataType[])values().clone();
    }
    public static FormDataType fromName(String name) {
        return Enum.valueOf(FormDataType.class, name);
    }

    private Integer type;

    FormDataType(Integer i) {
        this.type = i;
    }

    public Integer getType() {
        return type;
    }
}
