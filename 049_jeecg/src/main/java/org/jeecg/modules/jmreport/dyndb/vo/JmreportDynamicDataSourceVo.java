/*
 * Copies a report data source entity into this view, first replacing a password that carries a
 * known prefix with the output of the matching crypto helper; toString joins username, URL and
 * password into one URL-safe Base64 string.
 */
package org.jeecg.modules.jmreport.dyndb.vo;

import lombok.Data;

import org.apache.commons.codec.binary.Base64;
import org.jeecg.modules.jmreport.common.util.DesCryptoUtil;
import org.jeecg.modules.jmreport.common.util.AesCryptoUtil;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDataSource;
import org.springframework.beans.BeanUtils;

/**
 * @Description: 动态数据源管理
 */

@Data
public class JmreportDynamicDataSourceVo{
    private String id;
    private String code;
    private String dbType;
    private String dbDriver;
    private String dbUrl;
    private String dbName;
    private String dbUsername;
    private String dbPassword;
    private Integer connectTimes;

    public JmreportDynamicDataSourceVo(){

    }
    public JmreportDynamicDataSourceVo(JmReportDataSource dbSource) {
        if(dbSource!=null){
            String password = dbSource.getDbPassword();
            // Both branches set the password on the passed entity itself, so the caller's object
            // changes as well.
            if(null!=password && password.startsWith("@JmAES")){
                dbSource.setDbPassword(AesCryptoUtil.decryptWithPrefix(password));
            }else if(null!=password && password.startsWith("@JimuReport")){
                dbSource.setDbPassword(DesCryptoUtil.ex(password.replace("@JimuReport","")));
            }
            BeanUtils.copyProperties(dbSource, this);
        }
    }
    @Override
    public String toString() {
        // Null fields appear as the text null, and the bytes use the platform default charset.
        return Base64.encodeBase64URLSafeString((dbUsername + dbUrl + dbPassword).getBytes());
    }
}
