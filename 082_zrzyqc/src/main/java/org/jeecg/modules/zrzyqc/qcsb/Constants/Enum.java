/*
 * Holds string constants: two enterprise codes and one file-type label, each explained by its
 * trailing comment.
 */
package org.jeecg.modules.zrzyqc.qcsb.Constants;

/**
 * 枚举
 */
public class Enum {

    public static final String  ENTERPRISE_CODE_SQ = "A04";//  证书认证企业
    public static final String  ENTERPRISE_CODE_SZ =  "A03"; //  数字证书认证企业
    public static final String ENTERPRISE_WJLX_SS= "证书"; //  文件类型：证书

}
