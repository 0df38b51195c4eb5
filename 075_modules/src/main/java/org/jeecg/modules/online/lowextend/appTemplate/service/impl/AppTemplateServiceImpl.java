/*
 * Stores app templates through MyBatis-Plus and reads status counts and detail rows through the
 * mapper. Saving writes the entity first. It then starts a background thread that sends a
 * review-reminder email through the system API when the template is awaiting review. The detail
 * query adds the app-info map to the end of the per-table rows.
 */
package org.jeecg.modules.online.lowextend.appTemplate.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.modules.online.lowextend.appTemplate.constant.AppTemplateConstant;
import org.jeecg.modules.online.lowextend.appTemplate.entity.LowAppTemplate;
import org.jeecg.modules.online.lowextend.appTemplate.mapper.LowAppTemplateMapper;
import org.jeecg.modules.online.lowextend.appTemplate.service.ILowAppTemplateService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("lowAppTemplateServiceImpl")
public class AppTemplateServiceImpl extends ServiceImpl<LowAppTemplateMapper, LowAppTemplate> implements ILowAppTemplateService {

    @Autowired
    private ISysBaseAPI sysBaseApi;

    @Override
    public Map<String, Integer> getStatusCount(String username) {
        // The map's keys and counts come straight from the mapper query for the given user.
        return this.baseMapper.selectStatusCount(username);
    }

    @Override
    public List<Map<String, Object>> queryAppDetail(String id) {
        Map map = this.baseMapper.queryAppInfo(id);
        List<Map<String, Object>> tableList = this.baseMapper.queryAppDetail(id);
        // The app-info map goes after the detail rows, so callers find it at the last index. For
        // example, two table rows give a three-element list with the info map at index 2.
        tableList.add(map);
        return tableList;
    }

    @Override
    public void saveTemplate(LowAppTemplate lowAppTemplate) {
        // MyBatis-Plus inserts the entity or updates it, depending on whether its id is set.
        this.saveOrUpdate(lowAppTemplate);
        // The email is sent on its own thread, so saving does not wait for mail delivery. A
        // failure inside the thread does not undo the save.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (lowAppTemplate.getStatus() == AppTemplateConstant.STATUS_PENDING_REVIEW) {
                    sendAuditEmail(lowAppTemplate);
                }
            }
        }).start();
    }

    /**
     * The mail text is built from the creator account, the template title and the creation day.
     */
    public void sendAuditEmail(LowAppTemplate lowAppTemplate) {
        String name = lowAppTemplate.getCreateBy();
        String templateTitle = lowAppTemplate.getTitle();

        // 获取 createTime 并格式化为日期字符串
        Date createTime = lowAppTemplate.getCreateTime();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy/MM/dd");
        // The Date is converted in the JVM default time zone before only the year, month and day
        // are kept. A null createTime throws here, inside the background thread, so no mail is
        // sent.
        String formattedDate = createTime.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().format(formatter);

        // 发送模版审核提醒邮件
        String content = String.format("【%s账户】于%s发布了【%s模版】,请尽快审核办理！", name, formattedDate, templateTitle);
        String toEmail = "reviewer@mail.example";
        sysBaseApi.sendEmailMsg(toEmail, "【应用平台】您有一条模版审核消息", content);
    }
}
