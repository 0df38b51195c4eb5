/*
 * A Quartz job that finds each process whose start type is dateFieldEvent and reads the config of
 * its "start" node. It turns the node's start condition into a query, adds a one-day window on the
 * trigger date field, and loads the matching form records from the node's form table. Each
 * matching record is passed with the node config and process key to the timer scheduler; a process
 * whose query cannot be built is skipped.
 */
package org.jeecg.modules.extbpm.process.adapter.job;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.flowable.engine.RuntimeService;
import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.common.util.DateUtils;
import org.jeecg.modules.extbpm.process.adapter.d.e;
import org.jeecg.modules.extbpm.process.adapter.entity.ChildAttr;
import org.jeecg.modules.extbpm.process.adapter.mapper.FlowTimerJobMapper;
import org.jeecg.modules.extbpm.process.adapter.mq.utils.MinFlowUtils;
import org.jeecg.modules.extbpm.process.entity.ExtActProcess;
import org.jeecg.modules.extbpm.service.ProcessUtils;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 流程定时触发任务
 */
public class DateFieldTriggerProcessJob implements Job {

    private static final Logger logger = LoggerFactory.getLogger(DateFieldTriggerProcessJob.class);


    /**
     * Supplies the processes to scan and the JSON config of each process's start node.
     */
    @Autowired
    private ProcessUtils processUtils;
    /**
     * Parses the start condition into a query and schedules a timer job for each matching record.
     */
    @Autowired
    private MinFlowUtils minFlowUtils;
    @Autowired
    public IDesignFormDataService designFormDataService;
    @Autowired
    public RuntimeService runtimeService;
    @Autowired
    private FlowTimerJobMapper flowTimerJobMapper;


    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        logger.info(String.format(" Jeecg-Boot 发送消息任务 DateFieldTriggerProcessJob !  时间:" + DateUtils.getTimestamp()));
        List<ExtActProcess> processList = this.processUtils.getExtActProcessByStartType(e.dateFieldEvent.name());
        if(ObjectUtils.isNotEmpty(processList)){
            for(ExtActProcess process:processList){
                // The start node's config JSON carries the form table code, the trigger field, the
                // offset settings and the start condition used below.
                ChildAttr nodeChild = JSON.parseObject(this.processUtils.getExtActProcessNode(process.getId(),"start").getNodeConfigJson(),ChildAttr.class);
                String formTableCode = nodeChild.getFormTableCode();
                String processKey = process.getProcessKey();
                DesformSuperQuery query = buildDateQuery(nodeChild);
                // A null query means building it threw an exception, so this process is skipped
                // and the loop moves on to the next one.
                if(query == null){
                    continue;
                }
                //获取符合条件的数据
                List<DesignFormData> formDataList = this.designFormDataService.list(formTableCode,query);
                if(ObjectUtils.isNotEmpty(formDataList)){
                    for(DesignFormData form:formDataList){
                        // One timer job is scheduled for each record that falls in the window, so
                        // the work is done per record.
                        this.minFlowUtils.scheduleTimerJob(form,nodeChild,processKey);
                    }
                }
            }
        }

    }

    private DesformSuperQuery buildDateQuery(ChildAttr childAttr){
        String dateField = childAttr.getTriggerField();
        Integer executeType = childAttr.getExecuteType();
        Integer plusDate = childAttr.getPlusDate();
        Integer plusDateUnit = childAttr.getPlusDateUnit();
        // The date window is added to the items of this parsed query, so both the start condition
        // and the window must hold.
        DesformSuperQuery query  = this.minFlowUtils.parseSuperQuery(childAttr.getStartCondition());
        // If a null setting or a parse error throws here, the exception is logged and null is
        // returned so the process is skipped.
        try{
            // Formatting today as a date and parsing it back gives local midnight, so the window
            // covers whole days.
            Date nowDate = DateUtils.parseDate(DateUtils.getDate( "yyyy-MM-dd"), "yyyy-MM-dd");
            Date nextDate = org.apache.commons.lang3.time.DateUtils.addDays(nowDate,1);

            // Only when executeType is 2 and plusDateUnit is 3 is the window moved by plusDate
            // days; for example, with plusDate 3 it runs from today+3 at midnight up to today+4 at
            // midnight.
            if(executeType.equals(2) && plusDateUnit.equals(3)){
                nowDate = org.apache.commons.lang3.time.DateUtils.addDays(nowDate,plusDate);
                nextDate = org.apache.commons.lang3.time.DateUtils.addDays(nowDate,1);
            }
            // Both bounds are epoch milliseconds written as strings; GE and LT make the window
            // half-open, so a record exactly at the next midnight belongs to the next day.
            SuperQueryItem fromItem = new SuperQueryItem("",dateField,nowDate.getTime()+"", QueryRuleEnum.GE);
            SuperQueryItem beforeItem = new SuperQueryItem("",dateField,nextDate.getTime()+"", QueryRuleEnum.LT);
            query.getQueryItems().add(fromItem);
            query.getQueryItems().add(beforeItem);
        }catch(Exception e){
            logger.error("DateFieldTriggerProcessJob build date query failed", e);
            return null;
        }
        return query;
    }
    /**
     * Parses a fixed day and prints the epoch milliseconds of that midnight and of the next one,
     * which are the two bounds the query would use.
     */
    public static void main(String[] args) {
        try{
            Date nowDate = DateUtils.parseDate("2022-12-24", "yyyy-MM-dd");
            Date nextDate = org.apache.commons.lang3.time.DateUtils.addDays(nowDate,1);
            System.out.println(nowDate.getTime());
            System.out.println(nextDate.getTime());
        }catch(Exception e){

        }
    }
}
