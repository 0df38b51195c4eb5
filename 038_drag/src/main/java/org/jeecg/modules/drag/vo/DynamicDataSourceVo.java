/*
 * Holds a database connection's settings copied from a stored data source entity. The constructor
 * decrypts the password when it carries the marker prefix. The string form is an MD5 digest of the
 * connection fields.
 */
package org.jeecg.modules.drag.vo;

import lombok.Data;
import org.apache.commons.lang.StringUtils;
import org.jeecg.common.util.Md5Util;
import org.jeecg.modules.drag.entity.OnlDragDataSource;
import org.jeecg.modules.drag.util.DbPasswordCipher;
import org.springframework.beans.BeanUtils;

@Data
public class DynamicDataSourceVo {

    private String id;

    private String dbType;

    private String dbDriver;

    private String dbUrl;

    private String dbName;

    /**用户名*/
    private String dbUsername;

    /**密码*/
    private String dbPassword;

    public DynamicDataSourceVo(){

    }

    public DynamicDataSourceVo(OnlDragDataSource source) {
        if(source != null){
            String dbPassword = source.getDbPassword();
            //判断是否存在加密标识
            if(StringUtils.isNotBlank(dbPassword) && dbPassword.startsWith("@JimuReport")){
                //进行解密操作
                source.setDbPassword(DbPasswordCipher.decrypt(source.getDbPassword().replace("@JimuReport","")));
            }
            BeanUtils.copyProperties(source, this);
        }
    }

    @Override
    public String toString() {
        // Id and dbName are left out, so two sources with the same type, driver, URL and
        // credentials give the same digest; a null field adds the text null.
        return Md5Util.md5Encode(this.getDbUsername() + this.getDbType() + this.getDbDriver() + this.getDbUrl() + this.getDbPassword(), "utf-8");
    }
}
