/*
 * Sends HTML mail over SMTP using settings from JimuMailConfigBean. sendMail checks its inputs,
 * loads the config lazily from the Spring context and refuses to send unless the config is
 * enabled. It then builds the message with buildMessage and delivers it through an authenticated
 * transport. Every outcome, including send errors, comes back as a Result rather than as an
 * exception.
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
import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.springframework.stereotype.Component;

@Slf4j
@Component("mailHandler")
public class MailHandler {

    /**
     * Filled on first use by loadConfig instead of by injection, and kept for later calls once it
     * is non-null.
     */
    JimuMailConfigBean config;

    /**
     * load配置
     */
    public void loadConfig() {
        // While the field is null, each call looks the bean up again.
        if (null == config) {
            config = JimuSpringContextUtils.getBean(JimuMailConfigBean.class);
        }
    }

    /**
     * 发送邮件
     * 收件人兼容中文逗号分隔
     * @param to 收件人，多个邮箱逗号分隔
     * @param subject 标题
     * @param content 内容
     */
    public Result<?> sendMail(String to, String subject, String content) {
        // subject may be null; only the recipients and the content are required.
        if (null == to || null == content) {
            return Result.error("接收人或内容为空");
        }
        //load配置
        loadConfig();
        //校验配置
        if (null == config || null == config.getEnabled() || !config.getEnabled()) {
            // enabled must be Boolean true; a null value counts as off.
            return Result.error("邮箱发送已关闭，如使用开启配置");
        }
        //配置mail对象
        Properties properties = new Properties();
        properties.setProperty("mail.transport.protocol", "smtp");
        properties.setProperty("mail.smtp.host", config.getHost());
        properties.setProperty("mail.smtp.auth", "true");
        // getDefaultInstance returns the JVM-wide default session, so properties passed after that
        // session first exists are not applied to it.
        Session session = Session.getDefaultInstance(properties);
        // Authentication uses the configured username and password against the host set above. Any
        // failure, including a malformed address, lands in the catch, and its message is returned.
        try {
            //获取配置
            MimeMessage message = buildMessage(session, to, subject, content);
            //获取 Transport
            Transport transport = session.getTransport();
            //连接 Transport
            transport.connect(config.getUsername(), config.getPassword());
            //发送邮件
            transport.sendMessage(message, message.getAllRecipients());
            //关闭连接
            transport.close();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return Result.error(e.getMessage());
        }
        return Result.OK("发送成功");
    }

    /**
     * MimeMessage 配置
     *
     * @param session mail 会话
     * @param to      收件人
     * @param subject 邮件标题
     * @param content 邮件内容
     */
    private MimeMessage buildMessage(Session session, String to, String subject, String content) throws Exception {
        // 通过 mail session 创建 Message对象
        MimeMessage message = new MimeMessage(session);
        // 设置发件人信息
        message.setFrom(new InternetAddress(config.getUsername(), config.getSender(), "UTF-8"));
        // 收件人信息
        if (OkConvertUtils.isNotEmpty(to) && to.contains("，")) {
            // Example: a，b, becomes a,b, and splits into a, b and an empty part; the loop skips
            // the empty part, leaving two recipients.
            to = to.replaceAll("，", ",");
        }
        String[] recipients = to.split(",");
        for (String r : recipients) {
            if (OkConvertUtils.isNotEmpty(r)) {
                // Each address is also used as its own display name, encoded in UTF-8.
                message.addRecipient(MimeMessage.RecipientType.TO, new InternetAddress(r, r, "UTF-8"));
            }
        }
        // 设置邮件标题
        message.setSubject(subject, "UTF-8");
        // 设置正文
        message.setContent(content, "text/html;charset=UTF-8");
        // 设置发件时间
        message.setSentDate(new Date());

        // saveChanges updates headers such as Content-Type and Message-ID to match the content set
        // above.
        message.saveChanges();
        return message;
    }
}
