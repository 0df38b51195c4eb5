/*
 * Lombok @Data bean with generated accessors, holding signature, license and public-certificate
 * paths, the certificate alias and the keystore password.
 */
package org.jeecg.modules.jmreport.plugin.utils;

import lombok.Data;

@Data
public class LicFileInfo {
    /**
     * 签名文件路径
     */
    private String signature;
    /**
     * 授权文件路径
     */
    private String lic;
    /**
     * 公钥证书别名
     */
    private String publicAlias;
    /**
     * 公钥证书文件路径
     */
    private String publicFileName;
    /**
     * 密匙库的秘密
     */
    private String storePass;
}
