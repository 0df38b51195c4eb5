/*
 * Shared constants: a config id key, a test string, and Integer flags where 1 means on and 0 means
 * off.
 */
package org.jeecg.modules.jmreport.desreport.b;

public class ReportConstants {

    public static final String EXCEL_CONFIG_ID_KEY = "excel_config_id";
    public static final String TEST_VALUE= "test";

    public static final Integer STATUS_ON = 1;
    public static final Integer STATUS_OFF = 0;


}
