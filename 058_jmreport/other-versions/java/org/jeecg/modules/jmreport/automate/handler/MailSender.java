/*
 * Sends HTML email over SMTP using a mail configuration bean that is fetched from the Spring
 * context on first use and then cached. send checks its inputs and the enabled flag, builds
 * JavaMail properties from the configuration, asks buildMessage to assemble the message, then
 * connects, sends and closes the transport. Every failure, including invalid addresses, comes back
 * as an error Result rather than an exception.
 */
package org.jeecg.modules.jmreport.automate.handler;

import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import java.util.Date;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.automate.conf.JimuMailConfigBean;
import org.jeecg.modules.jmreport.common.util.JimuI18nUtils;
import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.springframework.stereotype.Component;

/**
 * Mail Sender
 */
@Slf4j
@Component("mailHandler")
public class MailSender {

    /**
     * 配置文件
     */
    JimuMailConfigBean config;

    /**
     * The field has no injection annotation, so it is looked up here on first call and the cached
     * instance is reused afterwards.
     */
    public void loadConfig() {
        if (null == this.config) {
            this.config = JimuSpringContextUtils.getBean(JimuMailConfigBean.class);
        }
    }

    public Result<?> send(String receiver, String title, String content) {
        // Only receiver and content are required; a null title is passed on to the message as is.
        if (null == receiver || null == content) {
            return Result.error(JimuI18nUtils.get("jm.api.job.mailEmpty", "接收人或内容为空"));
        }
        this.loadConfig();
        // A missing enabled flag counts the same as false, so mail stays off until it is set to
        // true explicitly.
        if (null == this.config || this.config.getEnabled() == null || !this.config.getEnabled()) {
            return Result.error(JimuI18nUtils.get("jm.api.job.mailDisabled", "邮箱发送已关闭，如使用开启配置"));
        }
        log.info("邮件发送开始，接收人：{}，标题：{}，内容：{}", receiver, title, content);
        Properties props = new Properties();
        props.setProperty("mail.transport.protocol", "smtp");
        props.setProperty("mail.smtp.host", config.getHost());
        props.setProperty("mail.smtp.auth", "true");
        // The port is set only when configured; otherwise JavaMail's default SMTP port applies.
        if (null != this.config.getPort()) {
            props.setProperty("mail.smtp.port", String.valueOf(this.config.getPort()));
        }
        //使用SSL，需要打开该属性
        if (Boolean.TRUE.equals(this.config.getSsl())) {
            props.setProperty("mail.smtp.ssl.enable", "true");
        }

        Session session = Session.getDefaultInstance(props);
        try {
            MimeMessage message = this.buildMessage(session, receiver, title, content);

            Transport transport = session.getTransport();
            // Authenticates with the configured username and password, matching
            // mail.smtp.auth=true set above.
            transport.connect(this.config.getUsername(), this.config.getPassword());
            transport.sendMessage(message, message.getAllRecipients());
            transport.close();
        } catch (Exception e) {
            // Connection, authentication and address-parsing errors all end here and are returned
            // with the exception message.
            log.error(e.getMessage(), e);
            return Result.error(e.getMessage());
        }
        return Result.OK(JimuI18nUtils.get("jm.api.job.mailSent", "发送成功"));
    }

    /**
     * The From address is the login username, with the configured sender as its display name.
     */
    private MimeMessage buildMessage(Session session, String receiver, String title, String content) throws Exception {
        MimeMessage message = new MimeMessage(session);
        //设置发件人
        message.setFrom(new InternetAddress(this.config.getUsername(), this.config.getSender(), "UTF-8"));
        //设置收件人
        if (OkConvertUtils.isNotEmpty(receiver) && receiver.contains("，")) {
            receiver = receiver.replaceAll("，", ",");
        }
        String[] receivers = receiver.split(",");
        for (String receiverStr : receivers) {
            if (OkConvertUtils.isNotEmpty(receiverStr)) {
                // Each recipient uses its own address as the display name.
                message.addRecipient(MimeMessage.RecipientType.TO, new InternetAddress(receiverStr, receiverStr, "UTF-8"));
            }
        }
        //设置邮件标题
        message.setSubject(title, "UTF-8");
        //设置邮件的内容体
        message.setContent(content, "text/html;charset=UTF-8");
        //设置发送时间
        message.setSentDate(new Date());
        //保存生成的邮件
        message.saveChanges();
        // saveChanges has already updated the headers, so the message is ready for
        // Transport.sendMessage.
        return message;
    }
}
