/*
 * Sends HTML mail over SMTP for report automation, using a mail config bean fetched from the
 * Spring context the first time a send happens. sendMail checks its input, loads the config and
 * checks that it is enabled, and builds the SMTP properties. It then calls buildMessage for
 * headers, recipients and body, and connects with the configured credentials. Every outcome is
 * returned as a Result rather than thrown.
 */
package org.jeecg.modules.jmreport.automate.handler;

import java.util.Date;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.jeecg.modules.jmreport.automate.conf.JimuMailConfigBean;
import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 *  Email 发送处理
 */
@Component("mailHandler")
public class MailHandler {
    private final static Logger log = LoggerFactory.getLogger(MailHandler.class);

    /**
     * Stays null until loadConfig first runs, then is kept for the life of this component.
     * buildMessage also reads it, so it must be loaded before that call.
     */
    JimuMailConfigBean mailConfig;

    /**
     * 加载配置
     * 当第一次在系统中触发邮件时加载
     */
    public void loadConfig() {
        if (null == this.mailConfig) {
            mailConfig = JimuSpringContextUtils.getBean(JimuMailConfigBean.class);
        }
    }

    /**
     * @param receiver 接收人邮箱地址。支持多个，使用分割符隔开
     * @param title    邮件标题
     * @param content  正文内容
     */
    public Result<?> sendMail(String receiver, String title, String content) {
        if (null == receiver || null == content) {
            return Result.error("接收人或内容为空");
        }
        loadConfig();
        // A missing bean or a null enabled flag counts as disabled, so sending needs the flag set
        // to true.
        if (null == mailConfig || mailConfig.getEnabled() == null || !mailConfig.getEnabled()) {
            return Result.error("邮箱发送已关闭，如使用开启配置");
        }
        //连接邮件服务器的参数配置
        Properties props = new Properties();
        //设置传输协议
        props.setProperty("mail.transport.protocol", "smtp");
        //设置发件人的SMTP服务器地址
        props.setProperty("mail.smtp.host", mailConfig.getHost());
        //设置用户的认证方式
        props.setProperty("mail.smtp.auth", "true");

        //设置连接邮件的端口
        if (mailConfig.getPort() != null) {
            props.setProperty("mail.smtp.port", String.valueOf(mailConfig.getPort()));
        }
        //使用ssl方式连接
        if (Boolean.TRUE.equals(mailConfig.getSsl())) {
            props.setProperty("mail.smtp.ssl.enable", "true");
        }
        // 使用环境属性创建邮件会话
        Session session = Session.getDefaultInstance(props);
        MimeMessage message;
        try {
            message = buildMessage(session, receiver, title, content);

            Transport transport = session.getTransport();
            // Credentials are passed here because mail.smtp.auth is true. The same username is
            // also used as the From address in buildMessage.
            transport.connect(mailConfig.getUsername(), mailConfig.getPassword());
            transport.sendMessage(message, message.getAllRecipients());
            transport.close();
        } catch (Exception e) {
            // 捕获异常信息
            log.error(e.getMessage(), e);
            // Any failure while building, connecting or sending comes back as an error Result
            // carrying the exception message.
            return Result.error(e.getMessage());
        }
        return Result.OK("发送成功");
    }

    private MimeMessage buildMessage(Session session, String receiver, String title, String content) throws Exception {
        MimeMessage message = new MimeMessage(session);
        //设置邮件信头中的From属性
        //指定UTF-8编码防止乱码
        message.setFrom(new InternetAddress(mailConfig.getUsername(), mailConfig.getSender(), "UTF-8"));

        // 使用 , 分割 receiver 字符串
        // 切分后循环添加多个设置为 RecipientType.TO
        if (OkConvertUtils.isNotEmpty(receiver) && receiver.contains("，")) {
            receiver = receiver.replaceAll("，", ",");
        }
        String[] receivers = receiver.split(",");
        for (String receiverStr : receivers) {
            if (OkConvertUtils.isNotEmpty(receiverStr)) {
                message.addRecipient(MimeMessage.RecipientType.TO, new InternetAddress(receiverStr, receiverStr, "UTF-8"));
            }
        }
        //设置邮件信头中的Subject属性
        //指定UTF-8编码防止乱码
        message.setSubject(title, "UTF-8");
        //设置邮件的内容体
        message.setContent(content, "text/html;charset=UTF-8");
        //设置邮件信头中的Date属性
        //保存并生成最终的邮件内容
        message.setSentDate(new Date());
        // saveChanges fills in derived headers such as the content type before the message is
        // handed to the transport.
        message.saveChanges();
        return message;
    }

}
