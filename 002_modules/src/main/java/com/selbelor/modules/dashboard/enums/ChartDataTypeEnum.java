package com.selbelor.modules.dashboard.enums;

/** What a chart's data query answers: one figure, a list of rows, or one row. */
public enum ChartDataTypeEnum {

    NUMBER("number"),
    LIST("list"),
    SINGLE_RECORD("record");

    private final String code;

    ChartDataTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
