/*
 * Fixed list of report business types, each pairing an Integer code (1 or 2) with a Chinese label.
 */
package com.altetor.report.enums;

public enum BusinessTypeEnum {

    JOBTICKET(1,"作业票"),
    HIDDENDANGERINVESTIGATION(2,"隐患排查");

    private  Integer businessCode;

    private  String BusinessType;


    BusinessTypeEnum(Integer businessCode, String businessType) {
        this.businessCode = businessCode;
        BusinessType = businessType;
    }

    public Integer getBusinessCode() {
        return businessCode;
    }

    /**
     * The setters change the single shared constant, so a new value is seen by every user of the
     * enum for the rest of the run.
     */
    public void setBusinessCode(Integer businessCode) {
        this.businessCode = businessCode;
    }

    public String getBusinessType() {
        return BusinessType;
    }

    public void setBusinessType(String businessType) {
        BusinessType = businessType;
    }


}
