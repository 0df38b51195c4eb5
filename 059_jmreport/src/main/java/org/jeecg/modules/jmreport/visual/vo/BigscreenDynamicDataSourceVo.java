/*
 * Holds a big-screen data source's connection settings, copied from a JmreportBigScreenDb entity,
 * and reduces them to an MD5 fingerprint.
 */
package org.jeecg.modules.jmreport.visual.vo;

import lombok.Data;
import org.jeecg.common.util.Md5Util;
import org.jeecg.modules.jmreport.visual.helper.DbPasswordHelper;
import org.jeecg.modules.jmreport.visual.entity.JmreportBigScreenDb;
import org.springframework.beans.BeanUtils;

@Data
public class BigscreenDynamicDataSourceVo {

    private String id;
    /**
     * 数据库类型
     */
    private String dbType;
    /**
     * 驱动类
     */
    private String dbDriver;
    /**
     * 数据源地址
     */
    private String dbUrl;
    /**
     * 数据库名称
     */
    private String dbName;
    /**
     * 用户名
     */
    private String dbUsername;
    /**
     * 密码
     */
    private String dbPassword;

    private Integer connectTimes;

    public BigscreenDynamicDataSourceVo() {}
    public BigscreenDynamicDataSourceVo(JmreportBigScreenDb dbSource){
        if (dbSource != null) {
            // Only @JimuReport-prefixed passwords are decrypted, with the prefix stripped first;
            // the plain value is written back onto the passed entity.
            if (dbSource.getDbPassword() != null && dbSource.getDbPassword().startsWith("@JimuReport")) {
                String pass = dbSource.getDbPassword().replace("@JimuReport", "");
                dbSource.setDbPassword(DbPasswordHelper.decrypt(pass));
            }
            // Copies same-named properties; a null dbSource leaves all fields null.
            org.springframework.beans.BeanUtils.copyProperties(dbSource, this);
        }
    }

    @Override
    public String toString() {
        // Hashes five fields, excluding id, dbName and connectTimes; a null field concatenates as
        // the text null.
        return Md5Util.md5Encode(getDbUsername()+getDbType()+getDbDriver()+getDbUrl()+getDbPassword(),"utf-8");
    }
}
