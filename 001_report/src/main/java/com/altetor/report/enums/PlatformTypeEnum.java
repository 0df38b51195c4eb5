/*
 * Platform types, each with a string code ("0" for APP, "1" for WEB) and a name.
 */
package com.altetor.report.enums;

public enum PlatformTypeEnum {

    APP("0","APP"),
    WEB("1","WEB");

    private  String PlatformCode;

    private  String PlatformType;


    PlatformTypeEnum(String platformCode, String platformType) {
        PlatformCode = platformCode;
        PlatformType = platformType;
    }

    public String getPlatformCode() {
        return PlatformCode;
    }

    /**
     * Codes are strings, so compare them with equals. The setters mutate the shared constant for
     * the whole JVM.
     */
    public void setPlatformCode(String platformCode) {
        PlatformCode = platformCode;
    }

    public String getPlatformType() {
        return PlatformType;
    }

    public void setPlatformType(String platformType) {
        PlatformType = platformType;
    }

}
