/*
 * Sends one HTML mail over SMTP with the account settings from the mail configuration bean,
 * returning a Result instead of throwing. sendMail checks its inputs, loads the configuration
 * lazily from the application context on first use, builds the message, then connects, sends and
 * closes a transport. Any failure while building or sending becomes an error Result carrying the
 * exception message.
 */
package org.jeecg.modules.jmreport.automate.handler;

import java.util.Date;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.jeecg.modules.jmreport.automate.conf.JimuMailConfigBean;
import org.jeecg.modules.jmreport.common.util.ApiConvertUtil;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 邮件工具类<br>
 *
 */
@Component("mailHandler")
public class MailHandler {

    private static final Logger logger = LoggerFactory.getLogger(MailHandler.class);

    /**
     * Null until loadConfig runs; after that the same bean is reused for every send.
     */
    JimuMailConfigBean config;

    public void loadConfig() {
        if (null == this.config) {
            this.config = ApiConvertUtil.getBean(JimuMailConfigBean.class);
        }
    }

    public Result<?> sendMail(String to, String subject, String content) {
        // Subject may be null; only recipient and body are required.
        if (null == to || null == content) {
            return Result.error("接收人或内容为空");
        }
        loadConfig();
        // Mail goes out only when the bean was found and its enabled flag is true.
        if (null != this.config && this.config.getEnabled()) {
            // 1、创建邮件的配置
            Properties properties = new Properties();
            // 设置邮件传送协议
            properties.setProperty("mail.transport.protocol", "smtp");
            // 设置连接的邮件服务器
            properties.setProperty("mail.smtp.host", this.config.getHost());
            // 打开认证
            properties.setProperty("mail.smtp.auth", "true");
            // 2、创建session会话
            Session session = Session.getDefaultInstance(properties);
            Transport transport;
            try {
                // 3、创建邮件对象
                MimeMessage mimeMessage = this.buildMessage(session, to, subject, content);
                // 4、发送邮件
                transport = session.getTransport();
                // Logs in with the configured username and password, since the session properties
                // turn SMTP authentication on.
                transport.connect(this.config.getUsername(), this.config.getPassword());
                transport.sendMessage(mimeMessage, mimeMessage.getAllRecipients());
                // 5、关闭邮件连接
                transport.close();
            } catch (Exception e) {
                MailHandler.logger.error(e.getMessage(), e);
                return Result.error(e.getMessage());
            }
            return Result.OK("发送成功");
        } else {
            return Result.error("邮箱发送已关闭，如使用开启配置");
        }
    }

    private MimeMessage buildMessage(Session session, String to, String subject, String content) throws Exception {
        MimeMessage mimeMessage = new MimeMessage(session);
        // The username serves as the sender address and the configured sender as its display name,
        // both encoded as UTF-8.
        mimeMessage.setFrom(new InternetAddress(this.config.getUsername(), this.config.getSender(), "UTF-8"));
        // The recipient string is used as both address and display name.
        mimeMessage.setRecipient(MimeMessage.RecipientType.TO, new InternetAddress(to, to, "UTF-8"));
        // 主题
        mimeMessage.setSubject(subject, "UTF-8");
        // html 类型
        mimeMessage.setContent(content, "text/html;charset=UTF-8");
        mimeMessage.setSentDate(new Date());
        // 7、保存设置
        mimeMessage.saveChanges();
        return mimeMessage;
    }
}
