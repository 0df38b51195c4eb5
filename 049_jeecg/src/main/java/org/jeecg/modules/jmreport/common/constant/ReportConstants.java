package org.jeecg.modules.jmreport.common.constant;

public class ReportConstants {

    public static final String textWrapKey = "textwrap";
    public static final String decimalPlacesKey = "decimalPlaces";
    public static final String extDataKey = "extData";
    public static final String configKey = "config";
    public static final String imagePath = "/jmreport/img";

    /** A report's del_flag: 1 in the recycle bin, 0 not deleted. */
    public static final Integer ACTIVATED = 1;
    public static final Integer UN_ACTIVATED = 0;
    /** A data set field that is a query condition (search_flag 1). */
    public static final Integer SEARCH_FLAG_ON = 1;
    /** The range query (search_mode 2), whose values are not offered as a dictionary. */
    public static final Integer SEARCH_MODE_NO_DICT = 2;
}
