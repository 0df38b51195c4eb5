/*
 * Plain String constants: three type codes, four status codes, a signature tag and the data key
 * name, each a literal with no behaviour attached.
 */
package org.jeecg.modules.jmreport.visual.constant;

/**
 * Report常量
 */
public interface ReportConstants {

    String TYPE_ONE = "1";
    String TYPE_TWO = "2";
    String TYPE_THREE = "3";

    String SIGNATURE_TAG = "@JimuReport";

    String DATA_KEY = "data";

    String STATUS_ONE = "1";
    String STATUS_TWO = "2";
    String STATUS_THREE = "3";
    String STATUS_FOUR = "4";
}
