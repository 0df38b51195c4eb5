package org.jeecg.modules.jmreport.common.constant;

public class ReportConstants {

    public static final String textWrapKey = "textwrap";
    public static final String decimalPlacesKey = "decimalPlaces";
    public static final String extDataKey = "extData";
    public static final String configKey = "config";
    public static final String imagePath = "/jmreport/img";
}
