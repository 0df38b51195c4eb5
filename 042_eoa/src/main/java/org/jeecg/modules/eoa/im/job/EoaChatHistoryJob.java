/*
 * Moves chat messages older than a cutoff from the live message table into the historical table,
 * run as a Quartz job. execute builds the cutoff from the current time and lists every live row at
 * or before it. For each row it copies the properties into a historical entity, saves that, then
 * deletes the live row by id.
 */
package org.jeecg.modules.eoa.im.job;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.jeecg.common.util.DateUtils;
import org.jeecg.modules.eoa.im.entity.EoaChatHistorical;
import org.jeecg.modules.eoa.im.entity.EoaChatOnMessage;
import org.jeecg.modules.eoa.im.service.IEoaChatHistoricalService;
import org.jeecg.modules.eoa.im.service.IEoaChatOnMessageService;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * @Descrption: 定时同步历史库
 */
public class EoaChatHistoryJob implements Job {

    private static final Logger log = LoggerFactory.getLogger(EoaChatHistoryJob.class);

    @Autowired
    private IEoaChatOnMessageService eoaChatOnMessageService;

    @Autowired
    private IEoaChatHistoricalService historicalService;

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        log.info("----------聊天同步历史库开始-------");
        LambdaQueryWrapper<EoaChatOnMessage> queryWrapper = new LambdaQueryWrapper<>();
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // The cutoff is one day back from now, formatted with no time part: a run on day D keeps
        // rows whose sendTime passes le against the value D-1.
        calendar.add(Calendar.DATE, -1);
        // 指定的日期之前产生的数据转入历史库并删除
        String dateStr = DateUtils.formatDate(calendar.getTime(), "yyyy-MM-dd");
        queryWrapper.le(EoaChatOnMessage::getSendTime, dateStr);
        List<EoaChatOnMessage> list = eoaChatOnMessageService.list(queryWrapper);
        log.info("--------两天前的数据总数--------"+list.size());
        for (EoaChatOnMessage eoaChatOnMessage : list) {
            EoaChatHistorical eoaChatHistorical = new EoaChatHistorical();
            BeanUtils.copyProperties(eoaChatOnMessage,eoaChatHistorical);
            log.info("----------历史消息数据库保存信息-------"+eoaChatHistorical.getMsgData());
            // Save comes before delete, so a failure between the two leaves the row in both tables
            // rather than losing it; rows are handled one at a time with no batching.
            historicalService.save(eoaChatHistorical);
            eoaChatOnMessageService.removeById(eoaChatOnMessage.getId());
        }
        log.info("----------聊天同步历史库结束-------");
    }
}
