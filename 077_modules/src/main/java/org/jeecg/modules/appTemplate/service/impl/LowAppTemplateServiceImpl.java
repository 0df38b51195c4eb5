/*
 * Status counts and app details pass straight through to the mapper, and the detail list is
 * extended with one info row. Saving persists the template synchronously. A separate thread then
 * checks whether the template is in review status and, if so, formats and sends a review email to
 * a fixed mailbox.
 */
package org.jeecg.modules.appTemplate.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.modules.appTemplate.constant.TemplateConstant;
import org.jeecg.modules.appTemplate.entity.LowAppTemplate;
import org.jeecg.modules.appTemplate.mapper.LowAppTemplateMapper;
import org.jeecg.modules.appTemplate.service.ILowAppTemplateService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: low_app_template
 */
@Service
public class LowAppTemplateServiceImpl extends ServiceImpl<LowAppTemplateMapper, LowAppTemplate> implements ILowAppTemplateService {

    @Autowired
    private ISysBaseAPI sysBaseApi;

    @Override
    public Map<String, Integer> getStatusCount(String username) {
        return this.baseMapper.selectStatusCount(username);
    }

    @Override
    public List<Map<String, Object>> queryAppDetail(String id) {
        Map<String, Object> lowAppInfo = this.baseMapper.queryAppInfo(id);
        List<Map<String, Object>> list = this.baseMapper.queryAppDetail(id);
        // App info is appended after the detail rows, so callers find it as the last element.
        list.add(lowAppInfo);
        return list;
    }

    /**
     * 保存模板，并发送邮件
     *
     * @param lowAppTemplate
     */
    @Override
    public void saveTemplate(LowAppTemplate lowAppTemplate) {
        // Persisted on the calling thread before the notifier starts, so the save stands whatever
        // happens to the email.
        this.saveOrUpdate(lowAppTemplate);
        // 在新线程中检查状态并发送邮件
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // 状态为审核中时发送邮件
                Integer status = lowAppTemplate.getStatus();
                // Status is read from the passed object, not reloaded from the database.
                if (status == TemplateConstant.REVIEW_STATUS) {
                    sendTemplateApprovalEmail(lowAppTemplate);
                }
            }
        });
        // Starts a new thread on every save; the caller returns without waiting, and exceptions
        // thrown while sending never reach it.
        thread.start();
    }

    /**
     * 发送审核邮件
     *
     * @param lowAppTemplate
     */
    public void sendTemplateApprovalEmail(LowAppTemplate lowAppTemplate) {
        String createBy = lowAppTemplate.getCreateBy();
        String title = lowAppTemplate.getTitle();
        Date createTime = lowAppTemplate.getCreateTime();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy/MM/dd");
        // Converted with the JVM's default time zone, so the date in the email follows the
        // server's zone.
        LocalDate localDate = createTime.toInstant()
                .atZone(ZoneId.systemDefault())
                .toLocalDate();

        // 日期转成字符串
        String formattedDate = localDate.format(formatter);
        // The message body names the creator account, the yyyy/MM/dd creation date and the
        // template title, and asks for prompt review.
        String content = String.format("【%s账户】于%s发布了【%s模版】,请尽快审核办理！", createBy, formattedDate, title);

        sysBaseApi.sendEmailMsg("reviewer@mail.example", "【演示平台】您有一条模版审核消息", content);
    }
}
