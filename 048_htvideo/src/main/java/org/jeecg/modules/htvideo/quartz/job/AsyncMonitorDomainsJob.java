/*
 * Scheduled job that asks MonitorUtils.getDomains for the current monitoring state of jump domains
 * and copies each entry onto the stored HtMonitorRecord with the same url. The result is expected
 * to hold a list of maps keyed by field name. Each map becomes a record and is written through an
 * update filtered on url. The job never inserts rows, and any failure ends the run.
 */
package org.jeecg.modules.htvideo.quartz.job;

import cn.hutool.core.date.DateTime;

import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;

import java.util.List;
import java.util.Map;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.htvideo.controller.monitor.MonitorUtils;
import org.jeecg.modules.htvideo.entity.HtMonitorRecord;
import org.jeecg.modules.htvideo.service.IHtMonitorRecordService;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class AsyncMonitorDomainsJob implements Job {

    @Autowired
    private MonitorUtils monitorUtils;

    @Autowired
    private IHtMonitorRecordService htMonitorRecordService;

    @Setter
    private String parameter;

    @SuppressWarnings("unchecked")
    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        try {
            // 获取监控信息
            Result result = monitorUtils.getDomains();
            // A non-200 code or an absent result ends the run quietly, with no records touched,
            // and Quartz sees the run as successful.
            if (result.getCode() != 200) {
                return;
            }

            Object data = result.getResult();
            if (data == null) {
                return;
            }

            // A result that is not a List is ignored in the same way.
            if (data instanceof List<?>) {
                List<?> list = (List<?>) data;
                for (Object item : list) {
                    // An item that is not a map throws ClassCastException, which is caught below
                    // and stops the items after it; earlier updates stay written.
                    Map<String, Object> obj = (Map<String, Object>) item;

                    HtMonitorRecord record = new HtMonitorRecord();
                    record.setUrl((String) obj.get("domainName"));
                    record.setGid((String) obj.get("groupName"));
                    record.setRemark((String) obj.get("remark"));
                    record.setTelegramGroupId((String) obj.get("telegramGroupId"));
                    record.setHttpStatus((String) obj.get("httpStatus"));
                    // JSON parsing may give Integer or Long, so numbers go through
                    // Number.intValue. A missing key leaves the field null; a 3000000000 delay
                    // would wrap when narrowed to int.
                    record.setDelayMs(obj.get("delayMs") != null ? (Integer) ((Number) obj.get("delayMs")).intValue() : null);
                    record.setNodeCount(obj.get("nodeCount") != null ? ((Number) obj.get("nodeCount")).intValue() : null);
                    record.setNodeAvailableCount(obj.get("nodeAvailableCount") != null ? ((Number) obj.get("nodeAvailableCount")).intValue() : null);
                    // String.valueOf turns a missing value into the text "null", not into a null
                    // field.
                    record.setNodeAvailability(String.valueOf(obj.get("nodeAvailability")));
                    record.setWarningAvailability(String.valueOf(obj.get("warningAvailability")));
                    record.setWarningFrequency(String.valueOf(obj.get("warningFrequency")));
                    record.setHttpStatusDefault((String) obj.get("httpStatusDefault"));
                    record.setStatus(obj.get("status") != null ? (Integer) ((Number) obj.get("status")).intValue() : null);
                    if(obj.get("createDate") != null){
                        // The date text is parsed by Hutool's DateTime; an unparseable value
                        // throws and ends the whole run.
                        record.setCreateDate(new DateTime(obj.get("createDate").toString()));
                    }
                    if(obj.get("updateDate") != null){
                        record.setUpdateDate(new DateTime(obj.get("updateDate").toString()));
                    }

                    // 按url更新已有记录
                    UpdateWrapper<HtMonitorRecord> wrapper = new UpdateWrapper<>();
                    // Only rows whose url matches are changed. An entry whose url is not stored
                    // yet is dropped, and duplicate urls all receive the same values.
                    wrapper.eq("url", record.getUrl());
                    htMonitorRecordService.update(record, wrapper);
                }
            }

        } catch (Exception e) {
            log.error("跳转域名和SSL证书数据生成任务执行失败", e);
            // Wrapping the error lets Quartz record the run as failed.
            throw new JobExecutionException(e);
        }
    }
}
