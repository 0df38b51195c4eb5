/*
 * Binds the jeecg.jmreport.mail properties into a serializable Spring bean holding the on/off
 * switch, sender display name, login account, password and SMTP host read by the mail sender.
 */
package org.jeecg.modules.jmreport.automate.conf;

import java.io.Serializable;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 邮件发送配置<br>
 *
 */
@Data
@Component("jimuMailConfigBean")
@ConfigurationProperties(prefix = JimuMailConfigBean.PREFIX)
public class JimuMailConfigBean implements Serializable {

    /**
     * Fixed version id so serialized instances stay compatible when the class is recompiled.
     */
    private static final long serialVersionUID = 2818668721910899116L;

    /**
     * 前缀
     */
    public static final String PREFIX = "jeecg.jmreport.mail";

    /**
     * 是否开启邮件
     */
    private Boolean enabled;

    /**
     * 邮件来源
     */
    private String sender;

    /**
     * 邮箱账户
     */
    private String username;

    /**
     * 账号对应密码
     */
    private String password;

    /**
     * 邮箱服务器
     * smtp.***.com
     */
    private String host;
}
