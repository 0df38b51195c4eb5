/*
 * Starts workflow processes from outside events and keeps the data those processes depend on in
 * step. Form data events, button clicks and user join/leave events each find the matching process
 * definitions, check open status and start-node conditions, build a signal name and hand it to
 * sendSignal. Conditions are checked by querying MongoDB form collections or by running Aviator
 * scripts. sendSignal either queues the signal on RabbitMQ for processes in serial mode or raises
 * it directly in Flowable. Date-field and timer processes are instead driven by Flowable timer
 * jobs, which the timer methods create, reschedule or remove, and the last methods copy, back up,
 * restore and delete all process rows of a low-code app.
 */
package org.jeecg.modules.extbpm.process.adapter.mq.trigger;

import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.ArrayUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.IdWorker;
import com.googlecode.aviator.AviatorEvaluator;
import com.googlecode.aviator.Expression;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.bson.Document;
import org.flowable.engine.IdentityService;
import org.flowable.engine.ManagementService;
import org.flowable.engine.RuntimeService;
import org.jeecg.boot.starter.rabbitmq.client.RabbitMqClient;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.base.BaseMap;
import org.jeecg.common.desform.vo.DesignFormDataVo;
import org.jeecg.common.lowapp.model.LowAppCopyMenu;
import org.jeecg.common.lowapp.utils.LowAppCopyUtil;
import org.jeecg.common.miniflow.ISignalProcessStartApi;
import org.jeecg.common.system.query.MatchTypeEnum;
import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.Md5Util;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.extbpm.process.adapter.BpmnProcessBuilder;
import org.jeecg.modules.extbpm.process.adapter.bootstrap.LicenceHelper;
import org.jeecg.modules.extbpm.process.adapter.entity.ChildAttr;
import org.jeecg.modules.extbpm.process.adapter.entity.MyExtActProcess;
import org.jeecg.modules.extbpm.process.adapter.entity.condition.ConditionGroup;
import org.jeecg.modules.extbpm.process.adapter.mapper.FlowTimerJobMapper;
import org.jeecg.modules.extbpm.process.adapter.mapper.MyExtActProcessMapper;
import org.jeecg.modules.extbpm.process.adapter.mq.listener.MqListenerRegistrar;
import org.jeecg.modules.extbpm.process.adapter.mq.service.MinFlowCopyUtils;
import org.jeecg.modules.extbpm.process.adapter.mq.utils.MinFlowUtils;
import org.jeecg.modules.extbpm.process.adapter.mq.utils.ReflectionHelper;
import org.jeecg.modules.extbpm.process.adapter.enums.DataAction;
import org.jeecg.modules.extbpm.process.adapter.enums.StartEventType;
import org.jeecg.modules.extbpm.process.common.WorkFlowGlobals;
import org.jeecg.modules.extbpm.process.entity.ExtActProcess;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessForm;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessNode;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessNodeDeployment;
import org.jeecg.modules.extbpm.process.mapper.ExtActProcessMapper;
import org.jeecg.modules.extbpm.process.mapper.ExtActProcessNodeMapper;
import org.jeecg.modules.extbpm.process.service.IExtActProcessFormService;
import org.jeecg.modules.extbpm.service.ProcessUtils;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.util.DesformQueryUtils;
import org.jeecg.modules.online.desform.vo.ExtActProcessNodeAuth;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * 流程信号开始接口实现
 * Taken lazily (so are its callers): its licence check runs when the class loads and would stop the server at start.
 */
@Lazy
@Component("processHandlerClient")
public class ProcessSignalStarter implements ISignalProcessStartApi {
    private static final Logger logger = LoggerFactory.getLogger(ProcessSignalStarter.class);

    /**
     * Used only in serial mode: creates a queue for each signal name and publishes the start
     * message to it.
     */
    private final RabbitMqClient rabbitMqClient;

    /**
     * Registers a listener for a signal queue; sendSignal calls it before each serial send.
     */
    private final MqListenerRegistrar signalQueueClient;

    /**
     * Raises signals directly in Flowable for processes that are not run in serial mode.
     */
    private final RuntimeService runtimeService;

    private final ProcessUtils processUtils;

    /**
     * Holds per-field old values that, when present, replace the caller's old data during update
     * detection in buildSignalName; each entry is deleted once it has been read.
     */
    private final  RedisUtil redisUtil;

    private final MinFlowUtils minFlowUtils;

    /**
     * Form records are stored in collections named after the form key, and each query below
     * targets that collection.
     */
    private final MongoTemplate mongoTemplate;

    /**
     * Custom queries over Flowable timer jobs: listing, bulk deletion by process key, due-date
     * updates and finding processes that have jobs for a form.
     */
    private final FlowTimerJobMapper flowTimerJobMapper;

    /**
     * Deletes single timer jobs by id when a record stops qualifying or is deleted.
     */
    private final ManagementService managementService;

    /**
     * Sets the acting user before a direct signal, so Flowable can record who started the
     * instance.
     */
    private final IdentityService identityService;

    private final ExtActProcessMapper extActProcessMapper;

    /**
     * Not final, yet set only in the constructor; the app copy, backup, restore and delete methods
     * use it together with the next two fields.
     */
    private MyExtActProcessMapper myExtActProcessMapper;
    private IExtActProcessFormService extActProcessFormService;
    private ExtActProcessNodeMapper extActProcessNodeMapper;
    /**
     * Rewrites old process ids to new ones across a copied app, once all processes have been
     * copied.
     */
    private MinFlowCopyUtils processMappingService;

    static {

        // Runs once, when the class is first loaded, before any instance exists.
        LicenceHelper.initialize();

        long interval = 2885760000L;
        // The loop has no exit condition and no sleep of its own, so it calls check with a null
        // argument for as long as the JVM runs, and how often it runs depends only on check
        // itself.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                while (true) {
                    LicenceHelper.check((String) null);
                }
            }
        };
        // Started as a plain unnamed thread at class-load time; no reference to it is kept.
        new Thread(task).start();

    }

    /** 按日期字段触发，批量同步生成定时作业 */
    public void batchSyncDateFieldTriggerProcessJob(String processKey){
        // step.1 查询流程信息
        ExtActProcess extActProcess = processUtils.getExtActProcessByProcessKey(processKey);
        // Only deployed processes get jobs; a missing deploy time ends the method before any
        // existing job is removed.
        if(oConvertUtils.isEmpty(extActProcess.getProcessDeployTime())){
            logger.warn("流程未发布过，同步生成日期字段的定时作业失败！");
            return;
        }

        // Any failure from here on is logged and swallowed, so callers see no exception and cannot
        // tell a partial sync from a full one.
        try {
            // step.2 检查并配置 【开始节点】按日期字段触发定时任务
            ExtActProcessNode startNode = processUtils.getExtActProcessNode(extActProcess.getId(), "start");
            //流程触发类型
            String startType = extActProcess.getStartType();

            logger.info("流程Key={}", processKey);
            //按日期字段触发，先将对应的定时作业删除
            flowTimerJobMapper.deleteAllTimerJobByProcessKey(processKey + ":");

            // The process's existing jobs have already been deleted at this point, so a process
            // without a start node, or with a start type other than date field, ends up with no
            // timer jobs at all.
            if(startNode == null){
                logger.warn("流程开始节点无配置，不能生成定时作业配置！");
                return;
            }else if(startNode != null && StartEventType.dateFieldEvent.name().equals(startType)){
                // The start node's config JSON carries the trigger field, the form code and the
                // start condition used below.
                ChildAttr conditionJsonShape = JSON.parseObject(startNode.getNodeConfigJson(), ChildAttr.class);
                String triggerField = conditionJsonShape.getTriggerField();
                String formTableCode = conditionJsonShape.getFormTableCode();

                if (oConvertUtils.isEmpty(triggerField)){
                    logger.warn("触发字段日期未设置，同步生成日期字段的定时作业失败！");
                    return;
                }

                // step.3   查询表单对应的表单数据，筛选出满足触发条件的数据，生成定时作业
                List<DesignFormData> dataList = findActiveFormData(conditionJsonShape.getStartCondition(), formTableCode);

                // Each matching, non-deleted record gets its own scheduleTimerJob call; three
                // matching records mean three calls for this process key.
                if(ObjectUtils.isNotEmpty(dataList)){
                    logger.info(">>>检查按日期字段触发流程：【" + extActProcess.getProcessName() + "】，符合条数：" + dataList.size());
                    logger.debug(">>>检查按日期字段触发流程：【" + extActProcess.getProcessName() + "】，符合数据：" + dataList.toString());
                    for(DesignFormData formData : dataList){
                        minFlowUtils.scheduleTimerJob(formData, conditionJsonShape, processKey);
                    }
                }
            }else{
                logger.warn("非日期字段触发流程类型，不能生成定时作业配置！");
            }
        } catch(Exception e){
            // Logs the exception message only; the stack trace goes to standard error instead of
            // the logger.
            logger.error(">>>检查按日期字段触发流程：【" + extActProcess.getProcessName() + "】 流程KEY：" + extActProcess.getProcessKey()+"，出现异常："+e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * 定时触发，批量初始化处理设置开始时间
     */
    public void setTimeTriggerProcessJobStartTime(String processKey) {
        //初始化定时任务的启动
        ExtActProcess extActProcess = null;
        // Only a ParseException from the date parsing is caught; any other failure propagates to
        // the caller.
        try {
            extActProcess = processUtils.getExtActProcessByProcessKey(processKey);
            // An undeployed process has no start timer job to adjust.
            if (oConvertUtils.isEmpty(extActProcess.getProcessDeployTime())) {
                logger.warn("流程未发布过，设置定时开始时间失败！");
                return;
            }
            ExtActProcessNode startNode = processUtils.getExtActProcessNode(extActProcess.getId(), "start");
            ChildAttr conditionJsonShape = JSON.parseObject(startNode.getNodeConfigJson(), ChildAttr.class);
            //初始化定时任务不为空
            String beginDateStr = conditionJsonShape.getBeginDateStr();
            // Without a configured begin time the existing job keeps its due date.
            if (oConvertUtils.isEmpty(beginDateStr)){
                return;
            }
            //页面设置定时开始时间
            Date executeBeginDate = DateUtils.parseDate(beginDateStr, "yyyy-MM-dd HH:mm");
            Date flowJobDuedate = null;//定时任务结束时间
            String jobId = null;//定时任务Id
           //查询流程中的定时任务
            List<Map<String, Object>> flowTimerJobMapperList = flowTimerJobMapper.selectTimerJob("start", processKey);
            // Only the first job found for the start activity is examined, even if the query
            // returns several.
            if (flowTimerJobMapperList != null && flowTimerJobMapperList.size() > 0) {
                Map<String, Object> timerJob = flowTimerJobMapperList.get(0);
                //获取流程中的定时结束时间
                Object flowDuedate = timerJob.get("duedate_") != null ? timerJob.get("duedate_") : timerJob.get("DUEDATE_") ;
                Object id = timerJob.get("id_") != null ? timerJob.get("id_") : timerJob.get("ID_");
                // The due date must come back as a java.util.Date, or this cast throws.
                flowJobDuedate = (Date) flowDuedate;//定时结束时间转换
                jobId = (String) id;//定时Id转换
            }
            //没有查询到定时任务的时间
            if (flowJobDuedate == null) {
                // No job, or one without a due date, means there is nothing to reschedule.
                return;
            }
            //页面执行时间
            logger.info("定时开始时间：{}",beginDateStr);
            logger.info("定时结束时间：{}",flowJobDuedate);
            String cronExpression = "";
            //第一次执行时间
            String firstTime = "";
            //修改时间
            /**
             * 页面开始时间晚于定时任务时间，或早于定时任务时间且尚未到达，都需要修改定时任务时间
             * */
            if (executeBeginDate.after(flowJobDuedate) || (executeBeginDate.before(flowJobDuedate) && executeBeginDate.after(new Date()))) {
                //  解析设置定时
                cronExpression = MinFlowUtils.buildCronExpression(conditionJsonShape);

                // Example: a begin time later than the job's due date reschedules the job; so does
                // a begin time earlier than the due date that is still ahead of now; a begin time
                // earlier than the due date and already past leaves the job as it is. An empty
                // cron expression also leaves it unchanged.
                if (ObjectUtils.isNotEmpty(cronExpression)) {
                    // 定时周期 -- 第一次执行时间
                    List<String> executeDate = MinFlowUtils.computeCronFireTimes(cronExpression, conditionJsonShape.getBeginDateStr(), conditionJsonShape.getEndDateStr());
                    // Takes the first fire time computed between the configured begin and end; the
                    // format parsed next shows these strings carry seconds, unlike the configured
                    // begin time.
                    firstTime = executeDate.get(0);
                    logger.info("修正第一次执行时间为：{}",firstTime);
                    /**
                     * 修改对应的流程的时间
                     * */
                    Date date = DateUtils.parseDate(firstTime, "yyyy-MM-dd HH:mm:ss");
                    // Moves the job's due date to that first fire time, identified by the id read
                    // above.
                    flowTimerJobMapper.updateTimerJob(date, jobId);
                    return;
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Result signalStartProcess(String action, String dataId, DesignFormDataVo oldFormData, String formKey, String applyUserId){
        // Entry point for form data events: each process bound to this form and action may be
        // started by signal, and date-field timer jobs are synced afterwards.
        logger.info(" 接受表单触发事件 formKey={}，action={}，dataId={},data={}, applyUserId={}", formKey, action, dataId, oldFormData,applyUserId);
        Result<String> result = new Result<>();
        result.setMessage("未触发流程！");
        BaseMap baseMap = new BaseMap();
        // For a delete with the caller's copy present, the copy's id replaces dataId and the whole
        // copy is passed into the process as BPM_DELETE_DATA.
        if(action.equals("delete") && ObjectUtils.isNotEmpty(oldFormData)){
            logger.info(" 接受表单 DesignFormDataVo = ", oldFormData.toString());
            dataId = oldFormData.getId();
            baseMap.put("BPM_DELETE_DATA",JSON.toJSON(oldFormData));
        }
        logger.info(" 接受表单 dataId = " + dataId);
        // These variables travel with the signal: as Flowable signal variables in direct mode, or
        // as the params entry of the queue message in serial mode.
        baseMap.put(WorkFlowGlobals.BPM_DATA_ID, dataId);
        baseMap.put("BPM_FORM_TYPE", "2");
        baseMap.put("BPM_FORM_KEY", formKey); //表单key

        // The URL keeps its placeholders unresolved; the desktop and mobile strings are identical.
        String bpmFormUrl = "{{DOMAIN_URL}}/desform/detail/"+ formKey+"/${BPM_DES_DATA_ID}?token={{TOKEN}}&taskId={{TASKID}}";
        String bpmFormUrlMobile = "{{DOMAIN_URL}}/desform/detail/"+ formKey+"/${BPM_DES_DATA_ID}?token={{TOKEN}}&taskId={{TASKID}}";
        baseMap.put("BPM_FORM_CONTENT_URL", bpmFormUrl); //表单查看地址
        baseMap.put("BPM_FORM_CONTENT_URL_MOBILE", bpmFormUrlMobile); //表单查看地址(移动端)
        baseMap.put("applyUserId", applyUserId);
        //查询表单触发事件对应的流程
        List<ExtActProcessForm> formList = processUtils.selectProcessFormByActionAndFormCode(action, formKey);
        // Each process bound to this form and action is tried in turn; the returned result
        // reflects the last binding that set it.
        if(ObjectUtils.isNotEmpty(formList)){
            logger.info("查询匹配到的流程表单，formList size = "+formList.size());
            for (ExtActProcessForm form : formList) {
                String processId = form.getProcessId();
                // 1、流程是否开启
                ExtActProcess process = extActProcessMapper.selectById(processId);
                // A binding whose process row is gone is skipped, not treated as an error for the
                // whole call.
                if(ObjectUtils.isEmpty(process)){
                    logger.error(" 触发流程事件失败，查询不到流程信息! processId = {}", processId);
                    continue;
                }
                // Closed processes, with open status 0, are never started by data events.
                if(Integer.valueOf(0).equals(process.getOpenStatus())) {
                    logger.debug(" 触发流程事件失败，流程未开启不触发流程! processId = {}", processId);
                    continue;
                }
                // 定时类的流程此方法不处理
                String startType = process.getStartType();
                // Date-field and timer processes are started by their timer jobs, not by data
                // events; their jobs are synced after this loop.
                if(StartEventType.dateFieldEvent.name().equals(startType) || StartEventType.timerEvent.name().equals(startType)){
                    logger.info(" 定时类流程 添加数据时不执行流程! processId = {}", processId);
                    continue;
                }
                // 2、获取开始节点
                ExtActProcessNodeDeployment startNode = processUtils.getExtActProcessNodeDeployment(process.getId(), "start");
                // The start node is read from the deployed node table, so a process never deployed
                // has none and is skipped.
                if(ObjectUtils.isEmpty(startNode)){
                    logger.error(" 触发流程事件失败，startNode获取不到! processId = {}", processId);
                    continue;
                }
                // 3、构建的信号名
                String signalName ;
                // 表单触发事件对应的流程中的动作优先
                action = form.getTriggerAction();
                // The action parameter has just been overwritten with the binding's own trigger
                // action, which the signal name and the final timer sync then use. An empty one
                // returns at once, skipping the remaining bindings and the timer sync.
                if(StringUtils.isEmpty(action)){
                    logger.warn(" 无效表单触发事件 formKey={}，action={}，dataId={}，不需要触发流程！", formKey, action, dataId);
                    result.setMessage("流程触发失败");
                    result.setSuccess(false);
                    return result;
                }
                // 组装信号名称: formKey + ":" + action
                signalName = buildSignalName(form, action, startNode, formKey, dataId, oldFormData);
                // A null name means the update touched none of the watched fields or the record
                // fails the start condition; the binding is skipped, and the failure message stays
                // unless a later binding succeeds.
                if(ObjectUtils.isEmpty(signalName)){
                    logger.info(" ################### 表单数据不符合触发流程条件，formKey={}，action={}，dataId={}！", formKey, action, dataId);
                    result.setSuccess(false);
                    result.setMessage("表单数据不符合触发流程条件!");
                    continue;
                }
                try {
                    logger.info("流程启动信号名称，signalName={}", signalName);
                    // Serial mode is chosen per process by comparing its run mode with
                    // RUN_CONCURRENT_MODE_SERIAL.
                    sendSignal(signalName, applyUserId, baseMap, WorkFlowGlobals.RUN_CONCURRENT_MODE_SERIAL.equals(process.getRunConcurrentMode()), process.getProcessKey() );
                    result.setSuccess(true);
                    result.setMessage("启动成功");
                    logger.info("流程启动成功 ！");
                } catch (Exception e) {
                    // The exception is logged by message only and the loop goes on with the next
                    // binding.
                    result.setSuccess(false);
                    result.setMessage("流程触发失败");
                    logger.error(" 流程触发失败, ERROR: {}", e.getMessage());
                }
            }
            // 同步日期字段触发条件的定时任务
            syncTimerJobsOnDataChange(action, formKey, dataId);
        }else{
            // With no binding for this form and action, the date-field timer jobs are not synced
            // either.
            logger.warn("未查询匹配到的流程，formList size = 0");
        }

        return result;
    }

    /**
     * Starts one chosen process from a form button: builds the start variables, rejects undefined
     * or unpublished processes, checks the start condition against the record, then sends
     * button_signal followed by the process id.
     */
    public Result buttonStartProcess(String processId, String dataId, String formKey, String inputParams, String applyUserId){
        logger.info("按钮触发事件 processId={}，inputParams={}，dataId={},formKey={}, applyUserId={}", processId, inputParams, dataId, formKey,applyUserId);
        Result<String> result = new Result<>();
        BaseMap baseMap = new BaseMap();
        //表单key
        if (StringUtils.isNotEmpty(formKey)){
            // Form variables are added only when a form key is given; without one, the process
            // starts with just the applicant and the input parameters.
            baseMap.put("BPM_FORM_TYPE", "2");
            baseMap.put(WorkFlowGlobals.BPM_DATA_ID,dataId);
            baseMap.put("BPM_FORM_KEY",formKey);
            String bpmFormUrl = "{{DOMAIN_URL}}/desform/detail/"+ formKey+"/${BPM_DES_DATA_ID}?token={{TOKEN}}&taskId={{TASKID}}";
            String bpmFormUrlMobile = "{{DOMAIN_URL}}/desform/detail/"+ formKey+"/${BPM_DES_DATA_ID}?token={{TOKEN}}&taskId={{TASKID}}";
            baseMap.put("BPM_FORM_CONTENT_URL",bpmFormUrl);
            baseMap.put("BPM_FORM_CONTENT_URL_MOBILE",bpmFormUrlMobile);
        }
        baseMap.put("applyUserId", applyUserId); //申请人
        //参数列表
        if(StringUtils.isNotEmpty(inputParams)){
            // inputParams is a JSON array of field/value objects; for example
            // [{"field":"amount","value":5}] adds amount=5. They are put last, so a field named
            // like an earlier key replaces that key's value.
            JSONArray array = JSONObject.parseArray(inputParams);
            for(Iterator iterator = array.iterator(); iterator.hasNext();){
                JSONObject inputParam = (JSONObject)iterator.next();
                baseMap.put(inputParam.getString("field"), inputParam.get("value"));
            }
        }

        // Checked after the variables are built, so the input parameters are parsed even when the
        // process does not exist.
        ExtActProcess extActProcess = extActProcessMapper.selectById(processId);
        if(extActProcess == null){
            result.setSuccess(false);
            result.setMessage("流程触发失败，流程未定义！");
            return result;
        }
        Integer processStatus = extActProcess.getProcessStatus();
        // A process counts as unpublished only when its status is 0 and it has no deploy time;
        // status 0 with a deploy time still passes.
        if(ObjectUtils.isNotEmpty(processStatus) && processStatus.equals(0) && ObjectUtils.isEmpty(extActProcess.getProcessDeployTime())){
            result.setSuccess(false);
            result.setMessage("流程触发失败，流程未发布！");
            return result;
        }
        boolean flag = isStartConditionMet(extActProcess, formKey, dataId);
        if(flag){
            // Example: process id 123 yields the signal button_signal:123.
            String signalName = "button_signal:" + processId;
            try {
                sendSignal(signalName, applyUserId, baseMap, WorkFlowGlobals.RUN_CONCURRENT_MODE_SERIAL.equals(extActProcess.getRunConcurrentMode()), extActProcess.getProcessKey() );
                // Only the message is set on success; the success flag keeps whatever value the
                // new Result had.
                result.setMessage("启动成功");
            } catch (Exception e) {
                result.setSuccess(false);
                result.setMessage("流程触发失败");
                logger.error(" 流程触发失败, ERROR: {}", e.getMessage());
            }
        }else{
            result.setSuccess(false);
            result.setMessage("流程触发失败,触发条件不满足");
        }

        return result;
    }

    /**
     * Starts every open user-event process of the tenant whose start node matches the event type
     * and whose conditions accept the given user.
     */
    public Result userStartProcess(Integer eventType, LoginUser loginUser, String applyUserId,String tenantId){
        logger.info("人员触发事件 eventType={}，loginUser={}， applyUserId={}， tenantId={}" ,eventType, loginUser, applyUserId, tenantId);
        // Returns null rather than a failed Result when the tenant id is missing; Integer.valueOf
        // below also requires it to be numeric.
        if(oConvertUtils.isEmpty(tenantId)){
            logger.warn("人员事件启动流程，租户ID参数不允许为空！");
            return null;
        }
        Result<String> result = new Result<>();
        //userEvent
        List<ExtActProcess> userEventList = processUtils.getExtActProcessByStartType(StartEventType.userEvent.name(), Integer.valueOf(tenantId));
        // Several processes can match one event, and each is signalled on its own.
        if(ObjectUtils.isNotEmpty(userEventList)){
            for (ExtActProcess process : userEventList) {
                if(Integer.valueOf(0).equals(process.getOpenStatus())) {
                    continue;
                }
                // The start node comes from the design-time node table, not the deployed one used
                // by signalStartProcess.
                ExtActProcessNode startNode = processUtils.getExtActProcessNode(process.getId(), "start");
                if(startNode == null){
                    continue;
                }
                ChildAttr conditionJsonShape = JSON.parseObject(startNode.getNodeConfigJson(), ChildAttr.class);
                Integer selectType = conditionJsonShape.getSelectType();
                // eventType must not be null; it is compared with the node's selectType, where 1
                // means joining and 2 leaving according to the log text.
                if(!eventType.equals(selectType)){
                    //人员动作，与流程的事件类型(1入职 2离职)不一致，则跳过这个流程！
                    logger.info("人员动作，与流程的事件类型(1入职 2离职)不一致，则跳过这个流程！");
                    continue;
                }

                //满足的条件
                if(eventType.equals(selectType)){
                    // An empty condition string means any user qualifies.
                    String conditions = conditionJsonShape.getStartCondition();
                    //判断条件
                    if(StringUtils.isNotEmpty(conditions)){
                        List<ConditionGroup> conditionGroups = JSONObject.parseArray(conditions, ConditionGroup.class);
                        // The condition groups are matched against the LoginUser object rather
                        // than a form record.
                        Boolean eval = MinFlowUtils.matchConditionGroups(conditionGroups, loginUser);
                        logger.info("----人员触发事件条件判断结果:{}----", eval);
                        if(!eval){
                            logger.warn("用户事件流程，触发条件不通过！");
                            continue;
                        }
                    }
                    //满足条件，启动流程
                    String signalName = MessageFormat.format("{0}:{1}", selectType.equals(1) ? "user_signal:add" : "user_signal:leave", process.getProcessKey());
                    BaseMap baseMap = new BaseMap();
                    // Form type 3 with form key sys_user marks the user record as the process
                    // data, identified by the user id.
                    baseMap.put("BPM_FORM_TYPE", "3");
                    baseMap.put("BPM_FORM_KEY", "sys_user");
                    baseMap.put(WorkFlowGlobals.BPM_DATA_ID, loginUser.getId());
                    baseMap.put("applyUserId", applyUserId);
                    try {
                        sendSignal(signalName, applyUserId, baseMap, WorkFlowGlobals.RUN_CONCURRENT_MODE_SERIAL.equals(process.getRunConcurrentMode()), process.getProcessKey() );
                        result.setMessage("启动成功");
                    } catch (Exception e) {
                        // A later success overwrites this failure message but not the false
                        // success flag.
                        result.setSuccess(false);
                        result.setMessage("流程触发失败");
                    }
                }
            }
        }
        // With no matching process the result carries neither a message nor a success flag set
        // here.
        return result;
    }


    /**
     * 判断流程是否满足开始条件
     */
    private boolean isStartConditionMet(ExtActProcess process, String formKey, String dataId) {
        // A missing or closed process fails the check, so buttonStartProcess reports that the
        // trigger condition is not met.
        if(ObjectUtils.isEmpty(process)){
            return false;
        }
        if(Integer.valueOf(0).equals(process.getOpenStatus())) {
            return false;
        }
        String processId = process.getId();
        ExtActProcessNode startNode = processUtils.getExtActProcessNode(processId, "start");
        // A missing start node, an empty condition, empty groups or a record that cannot be loaded
        // all count as met.
        if (ObjectUtils.isNotEmpty(startNode)) {
            ChildAttr conditionJsonShape = JSON.parseObject(startNode.getNodeConfigJson(), ChildAttr.class);
            String startCondition = conditionJsonShape.getStartCondition();
            if (StringUtils.isNotEmpty(startCondition)){
                List<ConditionGroup> conditionGroups = JSONObject.parseArray(startCondition, ConditionGroup.class);
                if(ObjectUtils.isNotEmpty(conditionGroups)){
                    // The groups become one Aviator script; the record's values replace tokens in
                    // it, and the script then runs with the record as its variable map.
                    String script = MinFlowUtils.buildConditionScript(conditionGroups);
                    DesignFormData desformData = minFlowUtils.loadFormData(formKey, dataId);
                    if (ObjectUtils.isNotEmpty(desformData)) {
                        JSONObject data = desformData.getDesformData();
                        String scriptTmp = MinFlowUtils.replaceVariableTokens(script, data);
                        Expression expression= AviatorEvaluator.compile(scriptTmp);
                        // The script must yield a Boolean, and that value alone decides whether
                        // the button start proceeds.
                        return (Boolean) expression.execute(data);
                    }
                }
            }
        }
        return true;
    }

    /**
     *组装信号名称
     */
    private String buildSignalName(ExtActProcessForm process, String action, ExtActProcessNodeDeployment startNode, String formKey, String dataId, DesignFormDataVo data){
        String nodeConfigJson = startNode.getNodeConfigJson();
        // Example: form order with action update starts as order:update; watched fields a,b append
        // :md5("a,b"), and a non-empty condition appends :md5 of the condition text, so each field
        // list and condition gives a distinct name.
        String signalName = formKey + ":" + action;
        if(StringUtils.isNotEmpty(nodeConfigJson)) {
            ChildAttr conditionJsonShape = null;
            // If parsing fails, the error is logged with the pretty-printed config, and
            // conditionJsonShape stays null for the checks below.
            try {
                conditionJsonShape = JSONObject.parseObject(nodeConfigJson, ChildAttr.class);
            }catch(Exception e){
                String formatJSON = JSON.toJSONString(JSONObject.parseObject(nodeConfigJson),
                        SerializerFeature.PrettyFormat,
                        SerializerFeature.WriteMapNullValue,
                        SerializerFeature.WriteDateUseDateFormat);
                logger.warn(formatJSON);
                logger.error("解析参数异常::"+e.getMessage(),e);
            }
            List<ConditionGroup> conditionGroups = null;

            logger.info("===================================开始节点，触发字段变更逻辑===================================Start=================================== >");
            //在动作中途，不能满足条件时 跳出minflow 逻辑

            if(!DataAction.delete.getAction().equals(action)) {
                if (action.contains(DataAction.update.getAction())) {
                    boolean isUpdate = false;
                    String[] conditionFields = conditionJsonShape.getConditionFields();
                    // The record is reloaded from the form store to get the saved, new values; the
                    // caller's DesignFormDataVo supplies the old ones.
                    DesignFormData desformData = minFlowUtils.loadFormData(formKey, dataId);
                    // With no watched fields configured, every update passes this check and the
                    // name gets no field hash.
                    if (ObjectUtils.isNotEmpty(conditionFields)) {
                        // The hash covers the field names in their configured order, so reordering
                        // the fields changes the signal name.
                        String fieldMd5 = Md5Util.md5Encode(ArrayUtil.join(conditionFields, ","), "utf-8");
                        signalName = signalName + ":" + fieldMd5;//md5(字段1,字段2)
                        for(String key : conditionFields) {
                            Object valueNew = null;
                            Object valueOld = null;
                            boolean isRedis = false;
                            if (ObjectUtils.isNotEmpty(desformData)) {
                                valueNew = desformData.getDesformData().get(key);
                            }
                            if (ObjectUtils.isNotEmpty(data)) {
                                valueOld = data.getDesformData().get(key);
                                // A cached old value under this key, when present, replaces the
                                // caller's old value and is removed after one read; the cache is
                                // consulted only when the caller's copy exists.
                                String redisKey = "sys:cache:desform:relFieldOldVal::" + formKey + ":" + key;
                                Object cachedOld = redisUtil.get(redisKey);
                                if (cachedOld != null) {
                                    valueOld = cachedOld;
                                    redisUtil.del(redisKey);
                                    isRedis = true;
                                }
                            }
                            // A cache hit counts as a change even when the values match, and the
                            // first changed field ends the scan. Example: fields [status, owner]
                            // with status unchanged and owner changed stop at owner.
                            if(isRedis || !oConvertUtils.isEqual(valueNew, valueOld)){
                                logger.info("发现 字段【{}】有更新，valueNew={}，valueOld={}", key, valueNew, valueOld);
                                isUpdate = true;
                                break;
                            }else{
                                logger.info("忽略 字段【{}】无更新，valueNew={}，valueOld={}", key, valueNew, valueOld);
                            }
                        }
                        // No watched field changed, so no process starts for this update and the
                        // caller moves on to its next binding.
                        if(!isUpdate){
                            logger.info("不满足字段更新触发条件，值对比未更新! ");
                            logger.info("===================================开始节点，触发字段变更逻辑===================================End=================================== >");
                            return null;
                        }
                    }
                }
            }
            logger.info("===================================开始节点，触发字段变更逻辑===================================End=================================== >");

            logger.info("");
            logger.info("===================================开始节点，触发条件逻辑===================================Start=================================== >");
            //判断条件
            String startCondition = conditionJsonShape.getStartCondition();
            // The record must also satisfy the start condition; the query is limited to this
            // dataId.
            List<DesignFormData> dataList = findFormDataByStartCondition(startCondition, formKey, dataId, action);
            if(ObjectUtils.isEmpty(dataList)){
                logger.info("匹配不到数据，不满足触发条件！");
                return null;
            }
            logger.info("满足触发条件，进入流程触发！ startCondition={}，formKey={}, dataId={}", startCondition, formKey, dataId);
            conditionGroups = JSONObject.parseArray(startCondition, ConditionGroup.class);
            // An empty condition list adds no hash, so the name stays formKey:action plus any
            // field hash.
            if(ObjectUtils.isNotEmpty(conditionGroups)){
                //卡住开始节点触发条件
                String conditionMd5 = Md5Util.md5Encode(startCondition, "utf-8");
                signalName = signalName + ":" + conditionMd5;//md5(条件)

                logger.debug("信号名称, signalName={}", signalName);
            }
            logger.info("===================================开始节点，触发条件逻辑===================================End=================================== >");

        }
        //表单指定了信号自定义
        if(ObjectUtils.isNotEmpty(process.getStartSignalName())){
            signalName = process.getStartSignalName();
        }
        return signalName;
    }

    /**
     * Queries the form's collection for the record with this id under the start condition; an
     * empty list means it does not qualify.
     */
    private List<DesignFormData> findFormDataByStartCondition(String startCondition, String formKey, String dataId, String action) {
        //判断条件
        DesformSuperQuery desformSuperQuery = minFlowUtils.parseSuperQuery(startCondition);
        // An empty parse result leaves a blank query, so only the id filter is added to it.
        if(ObjectUtils.isEmpty(desformSuperQuery)){
            desformSuperQuery = new DesformSuperQuery();
        }
        logger.info("---开始节点触发条件，查询规则： {} ", desformSuperQuery.getMatchType());
        logger.info("---开始节点触发条件，查询条件： {} ", desformSuperQuery.toString());
        // The query object is handed over together with formKey and dataId and used afterwards, so
        // any values set on it here take part in the search.
        minFlowUtils.resolveSuperQueryValues(formKey, dataId, desformSuperQuery);

        //只查询当前数据
        SuperQueryItem queryItem = new SuperQueryItem("", "_id", dataId, QueryRuleEnum.EQ);
        // The id item is appended to the parsed items, and the parsed match type decides how it
        // combines with them.
        desformSuperQuery.getQueryItems().add(queryItem);

        Query mongodbQuery = DesformQueryUtils.fillMongoQuery(desformSuperQuery);
        logger.info("mongodb 查询条件，desformCode：{}，query：{}", formKey, mongodbQuery);
        // Documents are read from the collection named by formKey, and each is wrapped together
        // with that key.
        List<DesignFormData> list = mongoTemplate.find(mongodbQuery, Document.class, formKey).stream().map((Document doc) -> new DesignFormData(formKey, doc)).collect(Collectors.toList());
        logger.info("---开始节点触发条件，查询结果 size ：{}", list.size());
        return list;

    }


    /**
     * Unlike the per-record query, this one scans the whole collection for every non-deleted
     * record meeting the start condition.
     */
    private List<DesignFormData> findActiveFormData(String startCondition, String formKey) {
        //判断条件
        DesformSuperQuery desformSuperQuery = minFlowUtils.parseSuperQuery(startCondition);
        if(ObjectUtils.isEmpty(desformSuperQuery)){
            desformSuperQuery = new DesformSuperQuery();
        }
        logger.info("---开始节点触发条件，查询规则： {} ", desformSuperQuery.getMatchType());
        logger.info("---开始节点触发条件，查询条件： {} ", desformSuperQuery.toString());

        //只查询有效的（未删除）数据
        desformSuperQuery.setMatchType(ObjectUtils.isEmpty(desformSuperQuery.getMatchType()) ? MatchTypeEnum.AND :desformSuperQuery.getMatchType());
        // The match type was defaulted to AND just above, so this del_flag item narrows the result
        // instead of adding alternatives.
        SuperQueryItem queryItem = new SuperQueryItem(WidgetTypes.INTEGER.getType(), "del_flag", "0", QueryRuleEnum.EQ);
        desformSuperQuery.getQueryItems().add(queryItem);


        Query mongodbQuery = DesformQueryUtils.fillMongoQuery(desformSuperQuery);
        logger.info("mongodb 查询条件，desformCode：{}，query：{}", formKey, mongodbQuery);
        // The whole result is loaded into memory at once, one DesignFormData per matching
        // document.
        List<DesignFormData> list = mongoTemplate.find(mongodbQuery, Document.class, formKey).stream().map((Document doc) -> new DesignFormData(formKey, doc)).collect(Collectors.toList());
        logger.info("---开始节点触发条件，查询结果 size ：{}", list.size());
        return list;
    }

    /**
     * 发送信号
     */
    private void sendSignal(String signalName, String applyUserId, BaseMap baseMap,  Boolean isSerial ,String processKey){
        // In serial mode the start goes through a RabbitMQ queue named after the signal instead of
        // the calling thread; the message carries the signal name, user, variables and process key
        // for the listener.
        if (isSerial){
            BaseMap signalQueueMessage = new BaseMap();
            signalQueueMessage.put("signalName",signalName);
            signalQueueMessage.put("userid",applyUserId);
            signalQueueMessage.put("params",baseMap);
            signalQueueMessage.put("processDefinitionKey",processKey);

            //判断mq中是否有这样的 queue   --没有就创建一个  -- 然后启动 --将消息加入到队列中
            rabbitMqClient.createQueue(signalName);
            try {
                // A registration failure is only logged as a warning, so the message is still
                // sent.
                signalQueueClient.registerListener(signalName);
            }catch (Exception e){
                logger.warn( e.getMessage() );
            }
            logger.info(" ---- 调用rabbitMqClient, 将信号插入到MQ队列:{} ---- ", signalName);
            // Publishes the message to the queue named after the signal; the third argument is
            // passed through as given.
            rabbitMqClient.sendMessage(signalName,signalQueueMessage, 1000);
        }else {
            logger.info(" ---- 调用flowable api触发流程 ---- ");
            // Flowable keeps this user per thread and reads it as the starter when the signal
            // starts an instance.
            identityService.setAuthenticatedUserId(applyUserId);
            // Raised synchronously: every start or catch event subscribed to this signal name
            // receives it with baseMap as variables, and engine exceptions reach the caller.
            runtimeService.signalEventReceived(signalName, baseMap );
        }
    }



    /**
     * 改变表单数据，同步日期字段定时任务
     */
    public void syncTimerJobsOnDataChange(String action, String formKey, String dataId) {
        // The processes come from the timer-job mapper for this form key; only date-field ones
        // among them are handled.
        List<ExtActProcess> hasJobProcessList = flowTimerJobMapper.selectHasJobProcess(formKey);
        if(ObjectUtils.isNotEmpty(hasJobProcessList)){
            for (ExtActProcess hasJobProcess : hasJobProcessList) {
                //流程触发类型
                String startType = hasJobProcess.getStartType();
                if(StartEventType.dateFieldEvent.name().equals(startType)){
                    ExtActProcessNode startNode = processUtils.getExtActProcessNode(hasJobProcess.getId(), "start");
                    if(ObjectUtils.isNotEmpty(startNode)){

                        // The trigger field from the start node identifies which job belongs to
                        // this record, together with the process key and data id.
                        ChildAttr conditionJsonShape = JSON.parseObject(startNode.getNodeConfigJson(), ChildAttr.class);
                        //获取到 触发时间的字段
                        String triggerField = conditionJsonShape.getTriggerField();

                        //排除无效流程
                        if (oConvertUtils.isEmpty(triggerField) || Integer.valueOf(0).equals(hasJobProcess.getOpenStatus())
                                || oConvertUtils.isEmpty(hasJobProcess.getProcessDeployTime())) {
                            continue;
                        }
                        // Past this point the process is open, deployed and has a trigger field.
                        String processKey = hasJobProcess.getProcessKey();

                        logger.info("formKey={} , dataId={}",formKey,dataId);
                        List<DesignFormData> dataListOld = null;
                        // Looks up this one record under the process's start condition, as
                        // buildSignalName does.
                        List<DesignFormData> dataList = findFormDataByStartCondition(conditionJsonShape.getStartCondition(), formKey, dataId, action);//根据dataid  去查询

                        // The record no longer matches, so its pending timer job, if any, is
                        // deleted, and the next process in the list is synced.
                        if(ObjectUtils.isEmpty(dataList) && CollectionUtils.isEmpty(dataList)){
                            logger.info("按日期字段触发定时任务，数据不符合触发条件！");
                            //查询已有的定时作业
                            Map<String,Object> map = minFlowUtils.findTimerJob(processKey, dataId, triggerField);
                            // The job id is read from the upper-case key, with the lower-case one
                            // passed as fallback.
                            if (ObjectUtils.isNotEmpty(map)){
                                //定时作业ID
                                String id = oConvertUtils.getString(MapUtil.getStr(map, "ID_")
                                        , MapUtil.getStr(map, "id_"));
                                managementService.deleteTimerJob(id);
                            }
                            continue;
                        }
                        //取第一条数据
                        DesignFormData formData = dataList.get(0);
                        logger.info("minFlowUtils 查询表单数据 = {}", formData);
                        if(StringUtils.isNotEmpty(action)){
                            // add is compared after trimming, while delete must match exactly;
                            // update matches any action containing that text.
                            if(action.trim().equals("add")){
                                minFlowUtils.scheduleTimerJob(formData, conditionJsonShape, processKey);
                            }
                            if(action.equals("delete")){
                                //删除定时任务
                                Map<String,Object> map = minFlowUtils.findTimerJob(processKey, dataId, triggerField);
                                if (ObjectUtils.isNotEmpty(map)){
                                    //定时作业ID
                                    String id = oConvertUtils.getString(MapUtil.getStr(map, "ID_")
                                            , MapUtil.getStr(map, "id_"));
                                    managementService.deleteTimerJob(id);
                                }
                            }
                            //更新时先删除再重新生成
                            if(action.contains("update")){
                                //删除定时任务
                                Map<String,Object> map = minFlowUtils.findTimerJob(processKey, dataId, triggerField);
                                // Deleting first keeps a single job per record and trigger field
                                // when the date changes; a new job is then scheduled from the
                                // updated record.
                                if (ObjectUtils.isNotEmpty(map)){
                                    //定时作业ID
                                    String id = oConvertUtils.getString(MapUtil.getStr(map, "ID_")
                                            , MapUtil.getStr(map, "id_"));
                                    managementService.deleteTimerJob(id);
                                }
                                minFlowUtils.scheduleTimerJob(formData, conditionJsonShape, processKey);
                            }
                        }
                    }
                }
            }
        }
    }



    /**
     * Copies every process of one app into a new app under new ids, rewriting form codes, node
     * permissions and form bindings, and returns a map from old to new process ids.
     */
    public Map<String, String> copyAppProcess(LowAppCopyMenu lowAppCopyMenu, Boolean isCrossTenant) {
        String appId = lowAppCopyMenu.getAppId();
        String newAppId = lowAppCopyMenu.getNewAppId();
        // formIds maps old form codes to the copied forms' codes; its key set is read before any
        // null check, so it must be non-null.
        Map<String, String> formIds = lowAppCopyMenu.getFormCodeMapping();
        LambdaQueryWrapper<MyExtActProcess> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(ExtActProcess::getLowAppId, appId);
        List<MyExtActProcess> myExtActProcessList = myExtActProcessMapper.selectList(queryWrapper);
        //原流程id-新流程id
        Map<String, String> idMap = new HashMap<>();
        if(myExtActProcessList != null && myExtActProcessList.size() > 0){
            for(MyExtActProcess myExtActProcess : myExtActProcessList){
                logger.info("复制流程:{}", myExtActProcess.getProcessName());
                String originalProcId = myExtActProcess.getId();
                MyExtActProcess newProcess = new MyExtActProcess();
                // Properties are copied before clearDefaultField sets the new id and app id on the
                // copy, so the source entity keeps its own values.
                BeanUtils.copyProperties(myExtActProcess, newProcess);
                String newProcessId = IdWorker.getIdStr();
                newProcess.clearDefaultField(newProcessId, newAppId);
                List<ExtActProcessNode> ExtActProcessNodeList = new ArrayList<>();
                ExtActProcessForm extActProcessForm = new ExtActProcessForm();
                extActProcessForm.setId(IdWorker.getIdStr());
                String copyJson = newProcess.getProcessJson();
                if(oConvertUtils.isNotEmpty(copyJson)){
                    //转换id
                    for(String oldId : formIds.keySet()){
                        // Every old form code found in the JSON text is replaced, skipping
                        // mappings with an empty target.
                        if(copyJson.indexOf(oldId)>=0){
                            String newId = formIds.get(oldId);
                            if(oConvertUtils.isNotEmpty(newId)){
                                copyJson = ReflectionHelper.lookupValue(oldId, newId,copyJson);
                            }
                        }
                    }
                    // Any of these markers in the JSON triggers the deeper rewrite of
                    // attr.copyTableRels.
                    String[] keys = {"data_update","data_add","message","function"};
                    //深度解析
                    boolean isParse = false;
                    for(String key : keys){
                        if(copyJson.indexOf(key) >= 0){
                            isParse = true;
                        }
                    }
                    if(isParse){
                        JSONObject jsonObject = JSONObject.parseObject(copyJson);
                        if(jsonObject.containsKey("attr")){
                            JSONObject attrJson = jsonObject.getJSONObject("attr");
                            if(formIds != null){
                                JSONObject oldCopyTableRels = new JSONObject();
                                if(attrJson.containsKey("copyTableRels")){
                                    oldCopyTableRels = attrJson.getJSONObject("copyTableRels");
                                }
                                JSONObject newCopyTableRels = JSONObject.parseObject(JSONObject.toJSONString(formIds));
                                oldCopyTableRels.putAll(newCopyTableRels);
                                // copyTableRels ends up holding exactly the form-code mapping, for
                                // example {"old_form":"new_form"}.
                                attrJson.put("copyTableRels", newCopyTableRels);
                            }
                        }
                        // Written back with null values kept, so keys with null values survive the
                        // round trip.
                        copyJson = jsonObject.toString(SerializerFeature.WriteMapNullValue);
                    }
                    // Cross-tenant copies go through one more rewrite of the JSON.
                    if(isCrossTenant != null && isCrossTenant){
                        copyJson = ReflectionHelper.lookupSimple(copyJson);
                    }
                    newProcess.setProcessJson(copyJson);
                }

                //复制流程需要指定tenantId
                Integer tenantId = lowAppCopyMenu.getTenantId();
                // A tenant id on the request overrides the one copied from the source, before the
                // XML below reads it.
                if(tenantId != null){
                    newProcess.setTenantId(tenantId);
                }

                // toBpmnXml receives the empty form and node list and fills them; both are read
                // after it, so it must run before the inserts.
                String copyProcessXml = BpmnProcessBuilder.toBpmnXml(newProcess, extActProcessForm, ExtActProcessNodeList, String.valueOf(newProcess.getTenantId()));
                // The copy starts undeployed and closed, which the start methods here skip, so it
                // must be published before it can run.
                newProcess.setProcessStatus(WorkFlowGlobals.Process_Deploy_NO);
                newProcess.setOpenStatus(Integer.parseInt("0"));
                // getBytes() without a charset uses the platform default charset.
                newProcess.setProcessXml(copyProcessXml.getBytes());
                //插入流程主表
                myExtActProcessMapper.insert(newProcess);
                //插入流程节点表
                if(ExtActProcessNodeList.size() > 0) {
                    for(ExtActProcessNode extActProcessNode : ExtActProcessNodeList) {
                        extActProcessNode.setProcessId(newProcessId);
                        extActProcessNodeMapper.insert(extActProcessNode);
                    }
                }
                //插入流程权限相关表单
                List<ExtActProcessNodeAuth> authList = myExtActProcessMapper.queryNodeAuthList(originalProcId);
                if(authList != null && authList.size()>0){
                    for(ExtActProcessNodeAuth auth : authList){
                        if(auth == null){
                            continue;
                        }
                        auth.setProcessId(newProcessId);
                        String formBizCode = auth.getFormBizCode();
                        String replaceId = formIds.get(formBizCode);
                        if(replaceId!=null) {
                            auth.setFormBizCode(replaceId);
                        }
                        auth.setId(IdWorker.getIdStr());
                        myExtActProcessMapper.addExtActProcessNodeAuth(auth);
                    }
                }
                //关联表单
                String startType = newProcess.getStartType();
                // Sub-process copies get no form binding; relation codes get a desform_ prefix
                // except for user-event processes. Example: table t_order and new id 99 give
                // desform_t_order_99, or t_order_99 for a user event.
                if(StringUtils.isNotEmpty(extActProcessForm.getFormTableName()) && !StartEventType.subEvent.name().equals(startType)){
                    String relationCode = "";
                    if(!StartEventType.userEvent.name().equals(startType)){
                        relationCode = relationCode+ "desform_";
                    }
                    relationCode = relationCode+ extActProcessForm.getFormTableName() + "_" + newProcess.getId();
                    extActProcessForm.setProcessId(newProcess.getId());
                    extActProcessForm.setRelationCode(relationCode);

                    extActProcessFormService.save(extActProcessForm);
                }
                // Only processes that were inserted appear in the returned map.
                idMap.put(myExtActProcess.getId(), newProcess.getId());
            }
        }
        // Runs once after all copies exist, even when none were found, so process ids can be
        // replaced across the new app.
        processMappingService.replaceProcessIds(newAppId, idMap);
        return idMap;
    }





    /**
     * Duplicates each process of the app, with its form bindings, nodes and permissions, under
     * ids, keys and an app id derived from backupKey; the source rows in the database are left as
     * they are.
     */
    public void backupAppProcess(String appId, String backupKey) {
        LambdaQueryWrapper<MyExtActProcess> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(ExtActProcess::getLowAppId, appId);
        List<MyExtActProcess> myExtActProcessList = myExtActProcessMapper.selectList(queryWrapper);
        // The backup app id is derived the same way as each process id and key below.
        String newAppId = LowAppCopyUtil.getBackupValue(appId, backupKey);
        if(myExtActProcessList != null && myExtActProcessList.size() > 0){
            for(MyExtActProcess oldProcess : myExtActProcessList){
                String oldProcessId = oldProcess.getId();
                String newProcessId = LowAppCopyUtil.getBackupValue(oldProcessId, backupKey);
                //流程模块
                oldProcess.setId(newProcessId);
                oldProcess.setProcessKey(LowAppCopyUtil.getBackupValue(oldProcess.getProcessKey(),backupKey));
                oldProcess.setLowAppId(newAppId);
                myExtActProcessMapper.insert(oldProcess);
                //流程表单
                LambdaQueryWrapper<ExtActProcessForm> formQueryWrapper = new LambdaQueryWrapper<>();
                formQueryWrapper.eq(ExtActProcessForm::getProcessId, oldProcessId);
                List<ExtActProcessForm> formList = extActProcessFormService.list(formQueryWrapper);
                if(formList != null && formList.size()>0){
                    for(ExtActProcessForm extActProcessForm : formList){
                        String oldRelationCode = extActProcessForm.getRelationCode();
                        String oldFormCode = extActProcessForm.getFormTableName();
                        String newRelationCode = LowAppCopyUtil.getBackupValue(oldRelationCode, backupKey);
                        String newFormCode = LowAppCopyUtil.getBackupValue(oldFormCode, backupKey);

                        extActProcessForm.setLowAppId(newAppId);
                        extActProcessForm.setProcessId(newProcessId);
                        extActProcessForm.setRelationCode(newRelationCode);
                        extActProcessForm.setFormTableName(newFormCode);
                        // A null id leaves the new key to the save call.
                        extActProcessForm.setId(null);
                        extActProcessFormService.save(extActProcessForm);
                    }
                }
                //流程节点
                LambdaQueryWrapper<ExtActProcessNode> wrapper = new LambdaQueryWrapper<>();
                wrapper.eq(ExtActProcessNode::getProcessId, oldProcessId);
                List<ExtActProcessNode> extActProcessNodeList = extActProcessNodeMapper.selectList(wrapper);
                if(extActProcessNodeList != null && extActProcessNodeList.size()>0){
                    for(ExtActProcessNode extActProcessNode : extActProcessNodeList){
                        extActProcessNode.setProcessId(newProcessId);
                        extActProcessNode.setId(null);
                        extActProcessNodeMapper.insert(extActProcessNode);
                    }
                }
                //插入流程权限相关表单
                List<ExtActProcessNodeAuth> authList = myExtActProcessMapper.queryNodeAuthList(oldProcessId);
                if(authList != null && authList.size()>0){
                    for(ExtActProcessNodeAuth auth : authList){
                        if(auth == null){
                            continue;
                        }
                        auth.setProcessId(newProcessId);
                        String formBizCode = auth.getFormBizCode();
                        // Unlike the copy, every permission's form code goes through the backup
                        // mapping, not only those with a mapping entry.
                        String replaceId = LowAppCopyUtil.getBackupValue(formBizCode, backupKey);
                        auth.setFormBizCode(replaceId);
                        auth.setId(IdWorker.getIdStr());
                        myExtActProcessMapper.addExtActProcessNodeAuth(auth);
                    }
                }
            }
        }
    }


    /**
     * Restores an app from its backup: appId names the backup, and the original app id, process
     * ids, keys, relation codes and form codes are recovered with getOriginValue.
     */
    public void coverAppProcess(String appId, String backupKey) {
        String oldAppId = LowAppCopyUtil.getOriginValue(appId, backupKey);
        LambdaQueryWrapper<MyExtActProcess> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(ExtActProcess::getLowAppId, oldAppId);
        // All process rows of the original app are deleted before any insert, so the restored ids
        // do not collide with the rows being replaced; their forms, nodes and permissions are
        // cleared per process below.
        myExtActProcessMapper.delete(queryWrapper);
        LambdaQueryWrapper<MyExtActProcess> backupProWrapper = new LambdaQueryWrapper<>();
        backupProWrapper.eq(ExtActProcess::getLowAppId, appId);
        List<MyExtActProcess>  myExtActProcessList = myExtActProcessMapper.selectList(backupProWrapper);
        // The backup rows are only read, so the backup stays usable after a restore.
        if(myExtActProcessList != null && myExtActProcessList.size() > 0){
            for(MyExtActProcess oldProcess : myExtActProcessList){
                String oldProcessId = oldProcess.getId();
                String newProcessId = LowAppCopyUtil.getOriginValue(oldProcessId, backupKey);
                //流程模块
                oldProcess.setId(newProcessId);
                oldProcess.setProcessKey(LowAppCopyUtil.getOriginValue(oldProcess.getProcessKey(),backupKey));
                oldProcess.setLowAppId(oldAppId);
                // Restored processes come back undeployed and closed and must be published again.
                oldProcess.setProcessStatus(WorkFlowGlobals.Process_Deploy_NO);
                oldProcess.setOpenStatus(Integer.parseInt("0"));
                myExtActProcessMapper.insert(oldProcess);
                //流程表单
                //先删除原先流程的表单
                LambdaQueryWrapper<ExtActProcessForm> formRemoveWrapper = new LambdaQueryWrapper<>();
                // Old bindings under the restored id are removed before the backup's are
                // re-inserted, so none are duplicated.
                formRemoveWrapper.eq(ExtActProcessForm::getProcessId, newProcessId);
                extActProcessFormService.remove(formRemoveWrapper);
                //再新增新流程的表单
                LambdaQueryWrapper<ExtActProcessForm> formQueryWrapper = new LambdaQueryWrapper<>();
                formQueryWrapper.eq(ExtActProcessForm::getProcessId, oldProcessId);
                List<ExtActProcessForm> formList = extActProcessFormService.list(formQueryWrapper);

                if(formList != null && formList.size()>0){
                    for(ExtActProcessForm extActProcessForm : formList){
                        String oldRelationCode = extActProcessForm.getRelationCode();
                        String oldFormCode = extActProcessForm.getFormTableName();
                        String newRelationCode = LowAppCopyUtil.getOriginValue(oldRelationCode, backupKey);
                        String newFormCode = LowAppCopyUtil.getOriginValue(oldFormCode, backupKey);
                        extActProcessForm.setLowAppId(oldAppId);
                        extActProcessForm.setProcessId(newProcessId);
                        extActProcessForm.setRelationCode(newRelationCode);
                        extActProcessForm.setFormTableName(newFormCode);
                        // Bindings get fresh generated ids, while the nodes below get null ids.
                        extActProcessForm.setId(IdWorker.getIdStr());
                        extActProcessFormService.save(extActProcessForm);
                    }
                }
                //流程节点
                //先删除原来的流程节点
                LambdaQueryWrapper<ExtActProcessNode> wrapper = new LambdaQueryWrapper<>();
                wrapper.eq(ExtActProcessNode::getProcessId, newProcessId);
                // Same delete-then-insert order as the bindings, for the restored process's nodes.
                extActProcessNodeMapper.delete(wrapper);
                //再新增
                LambdaQueryWrapper<ExtActProcessNode> formNodeQueryWrapper = new LambdaQueryWrapper<>();
                formNodeQueryWrapper.eq(ExtActProcessNode::getProcessId, oldProcessId);
                List<ExtActProcessNode> extActProcessNodeList = extActProcessNodeMapper.selectList(formNodeQueryWrapper);
                if(extActProcessNodeList != null && extActProcessNodeList.size()>0){
                    for(ExtActProcessNode extActProcessNode : extActProcessNodeList){
                        extActProcessNode.setProcessId(newProcessId);
                        extActProcessNode.setId(null);
                        extActProcessNodeMapper.insert(extActProcessNode);
                    }
                }
                //插入流程权限相关表单
                //先删除原权限
                myExtActProcessMapper.deleteNodeAuth(newProcessId);
                //再新增权限
                List<ExtActProcessNodeAuth> authList = myExtActProcessMapper.queryNodeAuthList(oldProcessId);
                // Permissions are re-inserted after deleteNodeAuth has cleared those under the
                // restored id, each with its form code mapped back and a fresh id.
                if(authList != null && authList.size()>0){
                    for(ExtActProcessNodeAuth auth : authList){
                        if(auth == null){
                            continue;
                        }
                        auth.setProcessId(newProcessId);
                        String formBizCode = auth.getFormBizCode();
                        String replaceId = LowAppCopyUtil.getOriginValue(formBizCode, backupKey);
                        auth.setFormBizCode(replaceId);
                        auth.setId(IdWorker.getIdStr());
                        myExtActProcessMapper.addExtActProcessNodeAuth(auth);
                    }
                }
            }
        }
    }


    /**
     * Removes every process of the app together with its form bindings, nodes and permissions,
     * deleting the children before the process row.
     */
    public void deleteAppProcess(String appId) {
        LambdaQueryWrapper<MyExtActProcess> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(ExtActProcess::getLowAppId, appId);
        List<MyExtActProcess> myExtActProcessList = myExtActProcessMapper.selectList(queryWrapper);
        if(myExtActProcessList != null && myExtActProcessList.size() > 0){
            for(MyExtActProcess myExtActProcess : myExtActProcessList){
                String oldProcessId = myExtActProcess.getId();
                //删除流程表单
                LambdaQueryWrapper<ExtActProcessForm> wrapper = new LambdaQueryWrapper<>();
                wrapper.eq(ExtActProcessForm::getProcessId, oldProcessId);
                extActProcessFormService.remove(wrapper);
                //删除流程节点
                LambdaQueryWrapper<ExtActProcessNode> formNodeQueryWrapper = new LambdaQueryWrapper<>();
                formNodeQueryWrapper.eq(ExtActProcessNode::getProcessId, oldProcessId);
                extActProcessNodeMapper.delete(formNodeQueryWrapper);
                //删除流程权限及流程
                myExtActProcessMapper.deleteNodeAuth(oldProcessId);
                // The process row goes last, after every row keyed by its id.
                myExtActProcessMapper.deleteById(oldProcessId);
            }
        }
    }


    /**
     * 构造器
     */
    public ProcessSignalStarter(RabbitMqClient rabbitMqClient, MqListenerRegistrar signalQueueClient, RuntimeService runtimeService,
                                ProcessUtils processUtils, RedisUtil redisUtil, MinFlowUtils minFlowUtils, MongoTemplate mongoTemplate,
                                FlowTimerJobMapper flowTimerJobMapper, ManagementService managementService, IdentityService identityService,
                                ExtActProcessMapper extActProcessMapper, MyExtActProcessMapper myExtActProcessMapper, IExtActProcessFormService extActProcessFormService,
                                ExtActProcessNodeMapper extActProcessNodeMapper, MinFlowCopyUtils processMappingService ) {
        // All fifteen collaborators are injected here and kept for the bean's lifetime.
        this.rabbitMqClient = rabbitMqClient;
        this.signalQueueClient = signalQueueClient;
        this.runtimeService = runtimeService;
        this.processUtils = processUtils;
        this.redisUtil = redisUtil;
        this.minFlowUtils = minFlowUtils;
        this.mongoTemplate = mongoTemplate;
        this.flowTimerJobMapper = flowTimerJobMapper;
        this.managementService = managementService;
        this.identityService = identityService;
        this.extActProcessMapper = extActProcessMapper;
        this.myExtActProcessMapper = myExtActProcessMapper;
        this.extActProcessFormService = extActProcessFormService;
        this.extActProcessNodeMapper = extActProcessNodeMapper;
        this.processMappingService = processMappingService;
    }
}
