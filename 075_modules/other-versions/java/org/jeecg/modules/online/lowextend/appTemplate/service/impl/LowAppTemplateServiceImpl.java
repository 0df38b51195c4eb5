/*
 * Saves low-code app templates and reads their status counts and details through the mapper.
 * Saving writes the template first. A background thread then checks its status and, when it is
 * published, sends a review email through the system API. Count and detail lookups go straight to
 * mapper queries keyed by username or id.
 */
package org.jeecg.modules.online.lowextend.appTemplate.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.modules.online.lowextend.appTemplate.constant.AppTemplateStatus;
import org.jeecg.modules.online.lowextend.appTemplate.entity.LowAppTemplate;
import org.jeecg.modules.online.lowextend.appTemplate.mapper.LowAppTemplateMapper;
import org.jeecg.modules.online.lowextend.appTemplate.service.ILowAppTemplateService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("lowAppTemplateServiceImpl")
public class LowAppTemplateServiceImpl extends ServiceImpl<LowAppTemplateMapper, LowAppTemplate> implements ILowAppTemplateService {

    @Autowired
    private ISysBaseAPI sysBaseApi;

    @Override
    public Map<String, Integer> getStatusCount(String username) {
        // Returns the mapper's status-to-count map without any further processing.
        Map<String, Integer> countMap = this.baseMapper.selectStatusCount(username);
        return countMap;
    }


    @Override
    public List<Map<String,Object>> queryAppDetail(String id){
        Map<String,Object> lowAppInfo=this.baseMapper.queryAppInfo(id);
        List<Map<String,Object>> list= this.baseMapper.queryAppDetail(id);
        // The app's own info row is appended after the detail rows, so callers find it as the last
        // element of the list.
        list.add(lowAppInfo);
        return list;
    }

    @Override
    public void saveTemplate(LowAppTemplate lowAppTemplate) {
        // The save happens before the thread starts, so the notice is only sent once the write has
        // returned.
        saveOrUpdate(lowAppTemplate);
        // The notice is sent off the caller's thread, so the caller does not wait for the email to
        // go out.
        Thread thread=new Thread(new Runnable() {
            @Override
            public void run() {
                Integer status=lowAppTemplate.getStatus();
                if(status==AppTemplateStatus.PUBLISHED){
                    //发布消息通知
                    sendAuditEmail(lowAppTemplate);
                }
            }
        });
        thread.start();
    }

    public void sendAuditEmail(LowAppTemplate lowAppTemplate) {
        String createBy = lowAppTemplate.getCreateBy();
        String title = lowAppTemplate.getTitle();
        // The creation time is converted in the server's default time zone and printed as
        // year/month/day separated by slashes.
        Date createTime = lowAppTemplate.getCreateTime();

        // 定义日期格式
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy/MM/dd");

        // 将 Date 转换为 LocalDate
        LocalDate localDate = createTime.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();

        // 格式化日期
        String formattedDate = localDate.format(formatter);

        // The message names the creator's account, the formatted creation date and the template
        // title.
        String content = String.format("【%s账户】于%s发布了【%s模版】,请尽快审核办理！", createBy, formattedDate, title);

        sysBaseApi.sendEmailMsg("reviewer@mail.example", "【示例平台】您有一条模版审核消息", content);
    };

}
