/*
 * Starts workflow processes from three kinds of trigger: form data events, buttons, and user join
 * or leave events. For each configured process it checks the start-node conditions and builds a
 * signal name. It then either raises a Flowable signal directly or, for processes in serial run
 * mode, publishes the signal to a RabbitMQ queue named after it that has its own listener.
 * Conditions are checked against MongoDB form data with superqueries, or with Aviator expressions
 * built from the start node's JSON config. It also keeps timer jobs in step for date-field and
 * timer-triggered processes. It copies, backs up, restores and deletes an app's processes together
 * with their form bindings, nodes and node authorizations.
 */
package org.jeecg.modules.extbpm.process.adapter.mq.handler;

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
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtil;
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
import org.jeecg.modules.extbpm.process.adapter.ProcessXmlBuilder;
import org.jeecg.modules.extbpm.process.adapter.entity.ChildAttr;
import org.jeecg.modules.extbpm.process.adapter.entity.MyExtActProcess;
import org.jeecg.modules.extbpm.process.adapter.entity.condition.ConditionGroup;
import org.jeecg.modules.extbpm.process.adapter.enums.DataAction;
import org.jeecg.modules.extbpm.process.adapter.enums.TriggerType;
import org.jeecg.modules.extbpm.process.adapter.mapper.FlowTimerJobMapper;
import org.jeecg.modules.extbpm.process.adapter.mapper.MyExtActProcessMapper;
import org.jeecg.modules.extbpm.process.adapter.mq.service.MinFlowCopyUtils;
import org.jeecg.modules.extbpm.process.adapter.mq.signal.MqListenerCreator;
import org.jeecg.modules.extbpm.process.adapter.mq.utils.JsonTextReplacer;
import org.jeecg.modules.extbpm.process.adapter.mq.utils.MinFlowUtils;
import org.jeecg.modules.extbpm.process.common.WorkFlowGlobals;
import org.jeecg.modules.extbpm.process.entity.ExtActProcess;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessForm;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessNode;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessNodeDeployment;
import org.jeecg.modules.extbpm.process.exception.BpmException;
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
import org.springframework.beans.BeanUtils;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * 流程启动信号处理：表单、按钮、人员事件触发流程，串行模式下通过rabbitmq分发
 */
@AllArgsConstructor
@Slf4j
@Component("processHandlerClient")
public class ProcessStartHandler implements ISignalProcessStartApi {

    /**
     * Used only by sendStartSignal in serial mode, to create the per-signal queue and publish the
     * start message.
     */
    private final RabbitMqClient rabbitMqClient;

    /**
     * Attaches a consumer to the queue named after a signal before the first message for that
     * signal is sent.
     */
    private final MqListenerCreator myListenerService;

    /**
     * Raises signal events directly when the process is not in serial run mode.
     */
    private final RuntimeService runtimeService;

    /**
     * Looks up process definitions, start-node configs, deployed start nodes and form-to-process
     * bindings.
     */
    private final ProcessUtils processUtils;

    /**
     * Holds cached pre-change field values, which resolveSignalName reads once and then deletes.
     */
    private final RedisUtil redisUtil;

    /**
     * Parses condition JSON into queries, loads single form records from MongoDB, and finds or
     * schedules timer jobs.
     */
    private final MinFlowUtils minFlowUtils;

    /**
     * Queries form data collections, where the collection name is the form key.
     */
    private final MongoTemplate mongoTemplate;

    /**
     * Reads, updates and bulk-deletes timer job rows by process key.
     */
    private final FlowTimerJobMapper flowTimerJobMapper;

    /**
     * Deletes single timer jobs by id when a record no longer qualifies or is changed.
     */
    private final ManagementService managementService;

    /**
     * Sets the thread's authenticated user before a direct signal, so Flowable records that user
     * as the starter of any instance it creates.
     */
    private final IdentityService identityService;

    private final ExtActProcessMapper extActProcessMapper;

    private MyExtActProcessMapper myExtActProcessMapper;

    private IExtActProcessFormService extActProcessFormService;

    private ExtActProcessNodeMapper extActProcessNodeMapper;

    private MinFlowCopyUtils minFlowCopyUtils;
    
    /**
     * 按日期字段触发的流程，为符合条件的数据重新生成定时作业
     *
     * @param processKey 流程Key
     */
    public void batchSyncDateFieldTriggerProcessJob(final String processKey) {
        // This lookup and the deploy-time check sit outside the try, so an exception from either
        // reaches the caller instead of being logged.
        ExtActProcess extActProcess = this.processUtils.getExtActProcessByProcessKey(processKey);
        // Only processes that have been deployed get timer jobs; for an unpublished process the
        // existing jobs are left untouched.
        if(oConvertUtils.isEmpty(extActProcess.getProcessDeployTime())){
            log.warn("流程未发布过，同步生成日期字段的定时作业失败！");
            return ;
        }
        try{
            ExtActProcessNode extActProcessNode = this.processUtils.getExtActProcessNode(extActProcess.getId(), "start");
            String startType = extActProcess.getStartType();
            log.info("流程Key={}",processKey);
            // 先删除旧的
            flowTimerJobMapper.deleteAllTimerJobByProcessKey(processKey + ":");
            if(extActProcessNode == null){
                log.warn("流程开始节点无配置，不能生成定时作业配置！");
                return;
            }
            // Only processes whose start type is dateFieldEvent go on to scheduling.
            if (extActProcessNode==null || !TriggerType.dateFieldEvent.name().equals(startType)) {
                log.warn("非日期字段触发流程类型，不能生成定时作业配置！");
                return;
            }
            
            String nodeConfig = extActProcessNode.getNodeConfigJson();
            // The start node's JSON config holds the date field that drives the job and the form
            // collection to scan.
            ChildAttr childAttr = JSON.parseObject(nodeConfig, ChildAttr.class);
            String triggerField = childAttr.getTriggerField();
            String formTableCode = childAttr.getFormTableCode();
            if(oConvertUtils.isEmpty(triggerField)){
                log.warn("触发字段日期未设置，同步生成日期字段的定时作业失败！");
                return ;
            }
            String startCondition = childAttr.getStartCondition();
            // Scans every non-deleted record that matches the start condition. Each match gets its
            // own job, so three matching records yield three scheduled jobs.
            List<DesignFormData> list = queryFormDataByCondition(startCondition,formTableCode);
            if(ObjectUtils.isNotEmpty(list)){
                log.info(">>>检查按日期字段触发流程：【" + extActProcess.getProcessName() + "】，符合条数：" + list.size());
                log.debug(">>>检查按日期字段触发流程：【" + extActProcess.getProcessName() + "】，符合数据：" + list.toString());
                for (DesignFormData designFormData : list) {
                    minFlowUtils.scheduleTimerJob(designFormData, childAttr, processKey);
                }
            }
        } catch (Exception e) {
            // Any failure after the old jobs were deleted is only logged, which can leave the
            // process with fewer jobs than matching records.
            log.error(">>>检查按日期字段触发流程：【" + extActProcess.getProcessName() +  "】 流程KEY：" +  extActProcess.getProcessKey()+"，出现异常："+ e.getMessage());
            e.printStackTrace();
        }
        
    }
    
    /**
     * 定时触发流程：按开始时间修正已生成定时作业的第一次执行时间
     *
     * @param processKey 流程Key
     */
    public void setTimeTriggerProcessJobStartTime(final String processKey) {
        // Only ParseException from the two date parses is caught; a missing start node or other
        // runtime error propagates.
        try{
            ExtActProcess extActProcess = this.processUtils.getExtActProcessByProcessKey(processKey);
            if(oConvertUtils.isEmpty(extActProcess.getProcessDeployTime())){
                log.warn("流程未发布过，设置定时开始时间失败！");
                return ;
            }
            ExtActProcessNode extActProcessNode = this.processUtils.getExtActProcessNode(extActProcess.getId(), "start");
            String nodeConfig = extActProcessNode.getNodeConfigJson();
            ChildAttr childAttr = JSON.parseObject(nodeConfig, ChildAttr.class);
            // With no begin date configured the existing job keeps its due date.
            String beginDateStr = childAttr.getBeginDateStr();
            if (oConvertUtils.isEmpty(beginDateStr)) {
                return;
            }
            // The begin date must match "yyyy-MM-dd HH:mm"; seconds are not accepted here and
            // cause a ParseException.
            Date beginTime = DateUtils.parseDate(beginDateStr,"yyyy-MM-dd HH:mm");
            
            Date dueDate = null;
            String timeId = null;
            // Only the first returned start timer job is considered; its due date and id drive the
            // correction.
            List<Map<String, Object>> mapList = flowTimerJobMapper.selectTimerJob("start", processKey);
            if (mapList != null && mapList.size() > 0) {
                Map<String, Object> result = mapList.get(0);
                // Column keys come back lower- or upper-case depending on the database, so both
                // spellings are tried for each column.
                Object duedate_ = result.get("duedate_") != null ? result.get("duedate_") : result.get("DUEDATE_");
                Object id_ = result.get("id_") != null ? result.get("id_") : result.get("ID_");
                dueDate = (Date) duedate_;
                timeId = (String) id_;
            }
            if (dueDate == null) {
                return;
            }
            log.info("定时开始时间：{}",beginDateStr);
            log.info("定时结束时间：{}",dueDate);
            // Corrects the job when the begin time is later than the current due date, or earlier
            // than it but still in the future. Example: due in ten days and begin in three days
            // gives a correction; begin three days ago is earlier than due but not in the future,
            // so nothing changes.
            if(beginTime.after(dueDate) || (beginTime.before(dueDate) && beginTime.after(new Date()))){
                String cron = MinFlowUtils.buildCronExpression(childAttr);
                if(com.baomidou.mybatisplus.core.toolkit.ObjectUtils.isNotEmpty(cron)){
                    // Takes the first cron fire time inside the begin–end window as a "yyyy-MM-dd
                    // HH:mm:ss" string and writes it as the new due date of the job read above.
                    String firstTimeStr = (String) MinFlowUtils.computeCronFireTimes(cron, childAttr.getBeginDateStr(), childAttr.getEndDateStr()).get(0);
                    log.info("修正第一次执行时间为：{}",firstTimeStr);
                    Date firstTime = DateUtils.parseDate(firstTimeStr, "yyyy-MM-dd HH:mm:ss");
                    flowTimerJobMapper.updateTimerJob(firstTime, timeId);
                }
            }
            
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 接受表单触发事件
     */
    @Override
    public Result signalStartProcess(String action, String dataId, DesignFormDataVo oldFormData, String formKey, String applyUserId) {
        // Default result when no binding starts a process: message "未触发流程！" with Result's default
        // success flag.
        log.info(" 接受表单触发事件 formKey={}，action={}，dataId={},data={}, applyUserId={}", formKey, action, dataId, oldFormData, applyUserId);
        Result result = new Result();
        result.setMessage("未触发流程！");
        BaseMap params = new BaseMap();
        // 如果是 删除, 则取出oldFormData 中ID记录
        if (action.equals("delete")&& ObjectUtils.isNotEmpty(oldFormData)) {
            log.info(" 接受表单 DesignFormDataVo = {}",oldFormData.toString());
            dataId = oldFormData.getId();
            params.put("BPM_DELETE_DATA", JSON.toJSON(oldFormData));
        }
        log.info(" 接受表单 dataId = " + dataId);
        
        // 启动流程信号的时候，将本次触发数据的ID存放到流程中
        params.put(WorkFlowGlobals.BPM_DATA_ID, dataId);
        params.put("BPM_FORM_TYPE", "2");
        params.put("BPM_FORM_KEY", formKey);
        // The placeholders {{DOMAIN_URL}}, {{TOKEN}}, {{TASKID}} and ${BPM_DES_DATA_ID} stay
        // literal here for later substitution; the web and mobile links are identical.
        String url = "{{DOMAIN_URL}}/desform/detail/" + formKey + "/${BPM_DES_DATA_ID}?token={{TOKEN}}&taskId={{TASKID}}";
        String mobileUrl= "{{DOMAIN_URL}}/desform/detail/" + formKey + "/${BPM_DES_DATA_ID}?token={{TOKEN}}&taskId={{TASKID}}";
        params.put("BPM_FORM_CONTENT_URL", url);
        params.put("BPM_FORM_CONTENT_URL_MOBILE", mobileUrl);
        params.put("applyUserId", applyUserId);
        // Bindings are selected by the incoming action and form key; each one links this form to
        // one process.
        List<ExtActProcessForm> formList = this.processUtils.selectProcessFormByActionAndFormCode(action, formKey);
        
        if (ObjectUtils.isNotEmpty(formList)) {
            log.info("查询匹配到的流程表单，formList size = " + formList.size());
            // Each binding is judged on its own, and the single result reflects whichever binding
            // last set it.
            for (ExtActProcessForm extActProcessForm : formList) {
                String processId = extActProcessForm.getProcessId();
                // 流程定义的信息
                ExtActProcess extActProcess = extActProcessMapper.selectById(processId);
                if (ObjectUtils.isEmpty(extActProcess)) {
                    log.error(" 触发流程事件失败，查询不到流程信息! processId = {}", processId);
                    continue;
                }
                // 流程未启用，不能启动
                if (Integer.valueOf(0).equals(extActProcess.getOpenStatus())) {
                    log.debug(" 触发流程事件失败，流程未开启不触发流程! processId = {}", processId);
                    continue;
                }

                String startType = extActProcess.getStartType();

                // 过滤掉日期字段事件、定时事件
                if (!TriggerType.dateFieldEvent.name().equals(startType) && !TriggerType.timerEvent.name().equals(startType)) {
                    ExtActProcessNodeDeployment startNode = processUtils.getExtActProcessNodeDeployment(extActProcess.getId(), "start");
                    if (ObjectUtils.isEmpty(startNode)) {
                        log.error(" 触发流程事件失败，startNode获取不到! processId = {}", processId);
                        continue;
                    }
                    // 解析下触发事件是什么事件， 数据增加、修改还是删除
                    action = extActProcessForm.getTriggerAction();
                    // An empty trigger action ends the whole call with failure, skipping the
                    // remaining bindings and the timer sync.
                    if (StringUtil.isEmpty(action)) {
                        log.warn(" 无效表单触发事件 formKey={}，action={}，dataId={}，不需要触发流程！", formKey, action, dataId);
                        result.setMessage("流程触发失败");
                        result.setSuccess(false);
                        return result;
                    }
                    // 解析开始节点的触发条件
                    String signalName = resolveSignalName(extActProcessForm, action, startNode, formKey, dataId, oldFormData);
                    
                    // A failed condition marks the result as failed but moves on; a later binding
                    // that starts successfully overwrites this outcome.
                    if(ObjectUtils.isEmpty(signalName)) {
                        log.info(" ################### 表单数据不符合触发流程条件，formKey={}，action={}，dataId={}！", formKey, action, dataId);
                        result.setSuccess(false);
                        result.setMessage("表单数据不符合触发流程条件!");
                        continue;
                    }

                    // 触发流程
                    try {
                        log.info("流程启动信号名称，signalName={}",signalName);
                        // 是否是串行，串行时通过MQ启动
                        boolean runConcurrentSerial = WorkFlowGlobals.RUN_CONCURRENT_MODE_SERIAL.equals(extActProcess.getRunConcurrentMode());
                        this.sendStartSignal(signalName, applyUserId, params, runConcurrentSerial,extActProcess.getProcessKey());
                        result.setSuccess(true);
                        result.setMessage("启动成功");
                        log.info("流程启动成功 ！");
                    } catch (Exception e) {
                        result.setSuccess(false);
                        // 沿异常链查找 BpmException 并取出其 message
                        String bizMsg = null;
                        // Walks the cause chain to the first BpmException so its business message
                        // reaches the caller. Example: a RuntimeException wrapping
                        // BpmException("x") yields "流程触发失败：x".
                        for (java.lang.Throwable t = e; t != null; t = t.getCause()) {
                            if (t instanceof BpmException) {
                                bizMsg = t.getMessage();
                                break;
                            }
                        }
                        result.setMessage("流程触发失败" + (bizMsg != null ? "：" + bizMsg : ""));
                        log.error(" 流程触发失败, ERROR: {}", e.getMessage(), e);
                    }
                } else {
                    log.info(" 定时类流程 添加数据时不执行流程! processId = {}", processId);
                }
            }
            
            // 同步日期字段触发的定时作业
            syncTimerJobsOnFormChange(action, formKey, dataId);
        } else {
            log.warn("未查询匹配到的流程，formList size = 0");
        }
        return result;
    }

    /**
     * 按钮触发事件
     *
     * @param inputParams 按钮传入的流程变量（JSON数组，含 field、value）
     */
    public Result buttonStartProcess(String processId, String dataId, String formKey, String inputParams, String applyUserId) {
        log.info("按钮触发事件 processId={}，inputParams={}，dataId={},formKey={}, applyUserId={}", processId,inputParams, dataId, formKey, applyUserId);
        Result result = new Result();
        BaseMap params = new BaseMap();
        // 启动流程信号的时候，将本次触发数据的ID存放到流程中

        if(StringUtil.isNotEmpty(formKey)){
            params.put("BPM_FORM_TYPE", "2");
            params.put(WorkFlowGlobals.BPM_DATA_ID, dataId);
            params.put("BPM_FORM_KEY", formKey);
            String url = "{{DOMAIN_URL}}/desform/detail/" + formKey + "/${BPM_DES_DATA_ID}?token={{TOKEN}}&taskId={{TASKID}}";
            String mobileUrl= "{{DOMAIN_URL}}/desform/detail/" + formKey + "/${BPM_DES_DATA_ID}?token={{TOKEN}}&taskId={{TASKID}}";
            params.put("BPM_FORM_CONTENT_URL", url);
            params.put("BPM_FORM_CONTENT_URL_MOBILE", mobileUrl);
        }

        params.put("applyUserId", applyUserId);
        // 解析inputParams，放入流程实例变量中
        if(StringUtil.isNotEmpty(inputParams)){
            JSONArray paramsArray = JSONObject.parseArray(inputParams);
            for (Object o : paramsArray) {
                JSONObject obj = (JSONObject) o;
                String field = obj.getString("field");
                Object value = obj.get("value");
                params.put(field, value);
            }
        }
        // 流程定义的信息
        ExtActProcess extActProcess = extActProcessMapper.selectById(processId);
        if (null == extActProcess) {
            result.setSuccess(false);
            result.setMessage("流程触发失败，流程未定义！");
            return result;
        }

        Integer processStatus = extActProcess.getProcessStatus();
        // Rejects only when the status is 0 and the process was never deployed; a null status, or
        // status 0 with a deploy time, passes.
        if (ObjectUtils.isNotEmpty(processStatus) && processStatus.equals(0) && ObjectUtils.isEmpty(extActProcess.getProcessDeployTime())) {
            result.setSuccess(false);
            result.setMessage("流程触发失败，流程未发布！");
            return result;
        }
        // 校验触发条件
        boolean validate = this.isTriggerAllowed(extActProcess, formKey, dataId);
        if (validate) {
            // Button signals are keyed by process id, e.g. processId "123" gives
            // "button_signal:123".
            String signalName = "button_signal:" + processId;
            try {
                // 是否是串行，串行时通过MQ启动
                boolean runConcurrentSerial = WorkFlowGlobals.RUN_CONCURRENT_MODE_SERIAL.equals(extActProcess.getRunConcurrentMode());
                this.sendStartSignal(signalName, applyUserId, params,runConcurrentSerial,extActProcess.getProcessKey());
                // The success flag is not set on this path, so it keeps Result's default.
                result.setMessage("启动成功");
            } catch (Exception e) {
                result.setSuccess(false);
                result.setMessage("流程触发失败");
                // Unlike form triggers, the cause chain is not searched, so a BpmException message
                // is not passed on.
                log.error(" 流程触发失败, ERROR: {}", e.getMessage());
            }
        } else {
            result.setSuccess(false);
            result.setMessage("流程触发失败,触发条件不满足");
        }
        return result;
    }

    /**
     * 人员触发事件
     *
     * @param eventType 1入职 2离职
     * @param loginUser 参数
     * @param applyUserId  申请人
     * @param tenantId 租户ID
     */
    public Result userStartProcess(Integer eventType, LoginUser loginUser, String applyUserId , String tenantId) {
        log.info("人员触发事件 eventType={}，loginUser={}， applyUserId={}， tenantId={}", eventType, loginUser, applyUserId , tenantId);
        // An empty tenant id returns null rather than a Result. A non-numeric tenant id makes
        // Integer.valueOf below throw NumberFormatException.
        if(oConvertUtils.isEmpty(tenantId)){
            log.warn("人员事件启动流程，租户ID参数不允许为空！");
            return null;
        }
        Result result = new Result();
        // Only processes of the userEvent start type in this tenant are candidates.
        List<ExtActProcess> processList = this.processUtils.getExtActProcessByStartType(TriggerType.userEvent.name(),Integer.valueOf(tenantId));
        if (ObjectUtils.isNotEmpty(processList)) {
            for (ExtActProcess extActProcess : processList) {
                // 流程未启用，不能启动
                if (Integer.valueOf(0).equals(extActProcess.getOpenStatus())) {
                    continue;
                }
                ExtActProcessNode extActProcessNode = this.processUtils.getExtActProcessNode(extActProcess.getId(), "start");
                if (extActProcessNode == null) {
                    continue;
                }
                String nodeConfig = extActProcessNode.getNodeConfigJson();
                ChildAttr childAttr = JSON.parseObject(nodeConfig, ChildAttr.class);

                // 用户入职离职过滤
                Integer selectType = childAttr.getSelectType();
                // The event type must equal the start node's selectType (1 join, 2 leave). A null
                // selectType never matches, so that process is skipped.
                if (!eventType.equals(selectType)) {
                    log.info("人员动作，与流程的事件类型(1入职 2离职)不一致，则跳过这个流程！");
                    continue;
                }else {
                    String startCondition = childAttr.getStartCondition();
                    // An empty start condition starts the process for every user event of the
                    // matching type; otherwise the condition groups are matched against the user's
                    // fields.
                    if(StringUtil.isNotEmpty(startCondition)){
                        List<ConditionGroup> groups = JSONObject.parseArray(startCondition, ConditionGroup.class);
                        Boolean execute = MinFlowUtils.matchConditionGroups(groups,loginUser);
                        log.info("----人员触发事件条件判断结果:{}----", execute);
                        if (!execute) {
                            log.warn("用户事件流程，触发条件不通过！");
                            continue;
                        }
                    }
                }
                // Builds the signal name from the event type and process key. selectType 1 with
                // key "k" gives "user_signal:add:k"; any other value that passed the equality
                // check (2) gives "user_signal:leave:k".
                String signalName = MessageFormat.format("{0}:{1}", selectType.equals(Integer.valueOf(1)) ? "user_signal:add" : "user_signal:leave", extActProcess.getProcessKey());
                BaseMap params = new BaseMap();
                // Form type "3" and key "sys_user" mark the record as a user, with the user's id
                // as the data id.
                params.put("BPM_FORM_TYPE", "3");
                params.put("BPM_FORM_KEY", "sys_user");
                params.put(WorkFlowGlobals.BPM_DATA_ID, loginUser.getId());
                params.put("applyUserId", applyUserId);

                try {
                    // 是否是串行，串行时通过MQ启动
                    boolean runConcurrentSerial = WorkFlowGlobals.RUN_CONCURRENT_MODE_SERIAL.equals(extActProcess.getRunConcurrentMode());
                    this.sendStartSignal(signalName, applyUserId, params,runConcurrentSerial,extActProcess.getProcessKey());
                    // One result is shared across processes, so a later failure replaces an
                    // earlier success. Exceptions on this path are not logged.
                    result.setMessage("启动成功");
                } catch (Exception e) {
                    result.setSuccess(false);
                    result.setMessage("流程触发失败");
                }

            }
        }
        return result;
    }

    /**
     * 校验流程触发条件是否满足
     */
    private boolean isTriggerAllowed(ExtActProcess extActProcess, String formKey, String dataId) {
        // Null or disabled (open status 0) processes are never allowed to start.
        if (ObjectUtils.isEmpty(extActProcess)) {
            return false;
        }
        if (Integer.valueOf(0).equals(extActProcess.getOpenStatus())) {
            return false;
        }
        String processId = extActProcess.getId();
        ExtActProcessNode extActProcessNode = processUtils.getExtActProcessNode(processId, "start");
        // No start node, an empty condition, empty groups, or a record missing from MongoDB all
        // fall through to true.
        if (ObjectUtils.isNotEmpty(extActProcessNode)) {
            String nodeConfig = extActProcessNode.getNodeConfigJson();
            ChildAttr childAttr = JSON.parseObject(nodeConfig, ChildAttr.class);
            String startCondition = childAttr.getStartCondition();
            if (StringUtil.isNotEmpty(startCondition)) {
                List<ConditionGroup> groups = JSONObject.parseArray(startCondition, ConditionGroup.class);
                if (ObjectUtils.isNotEmpty(groups)) {
                    // Turns the condition groups into an Aviator script. Variable tokens are then
                    // replaced with the record's values, and the same values are passed as the
                    // execution environment.
                    String condition = MinFlowUtils.buildConditionScript(groups);
                    DesignFormData designFormData = minFlowUtils.loadMongoFormData(formKey, dataId);
                    if (ObjectUtils.isNotEmpty(designFormData)) {
                        Map<String, Object> params = designFormData.getDesformData();
                        String expression = MinFlowUtils.replaceVariableTokens(condition, params);
                        Expression compile = AviatorEvaluator.compile(expression);
                        // The script result is cast to Boolean, so a script that evaluates to a
                        // non-Boolean value throws ClassCastException.
                        return (Boolean) compile.execute(params);
                    }
                }
            }
        }
        return true;
    }

    /**
     * 解析开始节点的触发条件，返回启动信号名称；不满足触发条件时返回 null
     */
    private String resolveSignalName(ExtActProcessForm extActProcessForm, String action,  ExtActProcessNodeDeployment startNode, String formKey, String dataId, DesignFormDataVo oldFormData) {
        String nodeConfig = startNode.getNodeConfigJson();
        // The base name is "formKey:action", e.g. "order:update". The steps below may append
        // hashes to it, and a configured start signal name replaces it entirely.
        String signalName = formKey + ":" +action;
        if (StringUtil.isNotEmpty(nodeConfig)) {
            ChildAttr childAttr = null;
            // On a parse failure the raw config is pretty-printed to the log, nulls included, to
            // show what could not be parsed.
            try {
                childAttr = (ChildAttr) JSONObject.parseObject(nodeConfig, ChildAttr.class);
            } catch (Exception e) {
                JSONObject object = JSONObject.parseObject(nodeConfig);
                String pretty = JSON.toJSONString(object, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat);
                log.warn(pretty);
                log.error("解析参数异常::"+e.getMessage(),e);
            }
            
            DesignFormData dbFormData = null;
            log.info("===================================开始节点，触发字段变更逻辑===================================Start=================================== >");
            // The field-change check applies only to actions containing the update action string,
            // and never to delete.
            if (!DataAction.delete.getAction().equals(action) && action.contains(DataAction.update.getAction())) {
                boolean isTrigger = false;
                // 针对修改操作，校验是否字段修改触发
                String[] conditionFields = childAttr.getConditionFields();
                // The stored record gives the new values, and the snapshot passed in gives the old
                // ones.
                dbFormData = minFlowUtils.loadMongoFormData(formKey, dataId);
                // 存在字段触发
                if (ObjectUtils.isNotEmpty(conditionFields)) {
                    // The MD5 of the comma-joined field list is appended, so each field set has
                    // its own signal. Fields ["a","b"] give "order:update:" plus the MD5 of "a,b".
                    String conditionFieldKey = Md5Util.md5Encode(ArrayUtil.join(conditionFields, ","), "utf-8");
                    //如果存在触发字段，则需要更改流程名称
                    signalName = signalName +":"+conditionFieldKey;
                    // Stops at the first field whose value changed; later fields are not compared.
                    for (String conditionField : conditionFields) {
                        Object valueNew = null;
                        Object valueOld = null;

                        boolean isSubtableTriggeredUpdate = false;
                        if (ObjectUtils.isNotEmpty(dbFormData)) {
                            JSONObject jsonObject = dbFormData.getDesformData();
                            valueNew = jsonObject.get(conditionField);
                        }
                        if (ObjectUtils.isNotEmpty(oldFormData)) {
                            JSONObject jsonObject = oldFormData.getDesformData();
                            valueOld = jsonObject.get(conditionField);
                            
                            // 缓存中存在该字段修改前的值时，以缓存值作为旧值
                            String relFieldOldValRedisKey = "sys:cache:desform:relFieldOldVal::"+formKey+":"+conditionField;
                            Object oldObjectVal = redisUtil.get(relFieldOldValRedisKey);
                            if(oldObjectVal != null){
                                valueOld = oldObjectVal;
                                redisUtil.del(relFieldOldValRedisKey);
                                // 直接进入流程触发
                                isSubtableTriggeredUpdate = true;
                            }
                            
                        }
                        // Values are compared with oConvertUtils.isEqual; a field that is absent
                        // on both sides compares as null to null and counts as unchanged.
                        if (isSubtableTriggeredUpdate || !oConvertUtils.isEqual(valueNew, valueOld)) {
                            log.info("发现 字段【{}】有更新，valueNew={}，valueOld={}", conditionField, valueNew, valueOld);
                            isTrigger = true;
                            break;
                        } else {
                            log.info("忽略 字段【{}】无更新，valueNew={}，valueOld={}", conditionField, valueNew, valueOld);
                        }
                    }
                    // Condition fields are configured but none changed, so no signal is produced.
                    // When no fields are configured, an update goes straight to the
                    // start-condition check.
                    if (!isTrigger) {
                        log.info("不满足字段更新触发条件，值对比未更新! ");
                        log.info("===================================开始节点，触发字段变更逻辑===================================End=================================== >");
                        return null;
                    }
                }
            }
            log.info("===================================开始节点，触发字段变更逻辑===================================End=================================== >");
            log.info("");
            log.info("===================================开始节点，触发条件逻辑===================================Start=================================== >");
            String startCondition = childAttr.getStartCondition();
            // 校验触发条件
            List<DesignFormData> dbFormDataList = queryMatchedFormData(startCondition, formKey, dataId, action);
            if (ObjectUtils.isEmpty(dbFormDataList)) {
                log.info("匹配不到数据，不满足触发条件！");
                return null;
            }
            log.info("满足触发条件，进入流程触发！ startCondition={}，formKey={}, dataId={}", startCondition, formKey, dataId);
            // 存在触发条件时，信号名称追加条件的MD5
            List<ConditionGroup> groups = JSONObject.parseArray(startCondition, ConditionGroup.class);
            if(ObjectUtils.isNotEmpty(groups)){
                // The MD5 of the raw condition string is appended, so a full name can read
                // "order:update:<fieldsMd5>:<conditionMd5>". Editing the condition therefore
                // changes the signal name.
                String  conditionKey = Md5Util.md5Encode(startCondition,"utf-8");
                signalName = signalName + ":" + conditionKey;
                log.debug("信号名称, signalName={}",signalName);
            }

            log.info("===================================开始节点，触发条件逻辑===================================End=================================== >");
            
        }
        // A binding's own signal name overrides the computed one. It is reached only when the
        // checks above passed or the node config was empty.
        if (ObjectUtils.isNotEmpty(extActProcessForm.getStartSignalName())) {
            signalName = extActProcessForm.getStartSignalName();
        }
        return signalName;
    }

    /**
     * 查询匹配条件后的数据
     *
     * @param startCondition 匹配条件
     * @param action 操作类型
     */
    private List<DesignFormData> queryMatchedFormData(String startCondition, String formKey, String dataId, String action) {
        // An unparsable or empty condition becomes an empty superquery, so only the _id item added
        // below restricts the result.
        DesformSuperQuery desformSuperQuery = this.minFlowUtils.parseSuperQuery(startCondition);
        if(ObjectUtils.isEmpty(desformSuperQuery)){
            desformSuperQuery = new DesformSuperQuery();
        }
        log.info("---开始节点触发条件，查询规则： {} ",desformSuperQuery.getMatchType());
        log.info("---开始节点触发条件，查询条件： {} ",desformSuperQuery.toString());

        // Fills condition values from the current record before the query is built.
        this.minFlowUtils.resolveSuperQueryValues(formKey, dataId, desformSuperQuery);
        
        // Pins the query to this record's _id, so the list is empty unless this record satisfies
        // the condition.
        SuperQueryItem superQueryItem = new SuperQueryItem("", "_id", dataId, QueryRuleEnum.EQ);
        desformSuperQuery.getQueryItems().add(superQueryItem);

        // 填充mog query，对应字段的操作符
        Query query = DesformQueryUtils.fillMongoQuery(desformSuperQuery);
        
        log.info("mongodb 查询条件，desformCode：{}，query：{}",formKey, query);
        
        // The form key is used as the MongoDB collection name, and each raw document is wrapped
        // with that key.
        List<DesignFormData> dataList = mongoTemplate.find(query, Document.class, formKey).stream().map(e -> new DesignFormData(formKey, e)).collect(Collectors.toList());
        log.info("---开始节点触发条件，查询结果 size ：{}",dataList.size());
        return dataList;
    }

    /**
     * 根据 匹配条件查询数据（排除已软删除的）
     *
     * @param startCondition 匹配条件
     */
    private List<DesignFormData> queryFormDataByCondition(String startCondition, String formKey) {
        DesformSuperQuery desformSuperQuery = this.minFlowUtils.parseSuperQuery(startCondition);
        if(ObjectUtils.isEmpty(desformSuperQuery)){
            desformSuperQuery = new DesformSuperQuery();
        }
        log.info("---开始节点触发条件，查询规则： {} ",desformSuperQuery.getMatchType());
        log.info("---开始节点触发条件，查询条件： {} ",desformSuperQuery.toString());

        // Defaults the match type to AND when the condition gives none.
        MatchTypeEnum matchType = ObjectUtils.isEmpty(desformSuperQuery.getMatchType())?MatchTypeEnum.AND:desformSuperQuery.getMatchType();
        desformSuperQuery.setMatchType(matchType);
        // 排除已软删除的
        SuperQueryItem delQueryItem = new SuperQueryItem(WidgetTypes.INTEGER.getType(), "del_flag", "0",QueryRuleEnum.EQ);
        desformSuperQuery.getQueryItems().add(delQueryItem);

        // 填充mog query，对应字段的操作符
        Query query = DesformQueryUtils.fillMongoQuery(desformSuperQuery);

        log.info("mongodb 查询条件，desformCode：{}，query：{}",formKey, query);

        List<DesignFormData> dataList = mongoTemplate.find(query, Document.class, formKey).stream().map(e -> new DesignFormData(formKey, e)).collect(Collectors.toList());
        log.info("---开始节点触发条件，查询结果 size ：{}",dataList.size());
        return dataList;
    }

    /**
     * 发送流程启动信号：useMq 时投递到消息队列，否则直接调用flowable触发
     */
    private void sendStartSignal(String signalName, String userid, BaseMap params,Boolean useMq , String processDefinitionKey) {
        // In serial mode the payload carries the signal name, user, variables and process key,
        // which is enough for the queue consumer to raise the signal later.
        if(useMq){
            BaseMap mqParams = new BaseMap();
            mqParams.put("signalName", signalName);
            mqParams.put("userid", userid);
            mqParams.put("params", params);
            mqParams.put("processDefinitionKey", processDefinitionKey);
            //分发任务
            rabbitMqClient.createQueue(signalName);
            
            try {
                //启动信号名称下的队列监听
                myListenerService.createListener(signalName);
            } catch (Exception e) {
                // A listener creation failure is only logged, and the message is still sent.
                log.warn(e.getMessage());
            }

            log.info(" ---- 调用rabbitMqClient, 将信号插入到MQ队列:{} ---- ", signalName);
            //发送消息
            rabbitMqClient.sendMessage(signalName, mqParams,1000);
        }else {
            log.info(" ---- 调用flowable api触发流程 ---- ");
            // The authenticated user is thread-bound and is set right before signaling, so
            // instances started by this signal record this user as initiator.
            identityService.setAuthenticatedUserId(userid);
            // Every deployed process whose start event subscribes to this signal name is started
            // with these variables.
            runtimeService.signalEventReceived(signalName, params);
        }
    }

    /**
     * 表单数据变化时，按日期字段触发的流程根据数据是否满足触发条件，生成或删除定时作业
     */
    public void syncTimerJobsOnFormChange(String action, String formKey, String dataId) {
        // Only processes that already have timer jobs tied to this form are examined.
        List<ExtActProcess> list = flowTimerJobMapper.selectHasJobProcess(formKey);
        if (ObjectUtils.isNotEmpty(list)) {
            for (ExtActProcess extActProcess : list) {
                String startType = extActProcess.getStartType();
                if (TriggerType.dateFieldEvent.name().equals(startType)) {
                    ExtActProcessNode extActProcessNode = processUtils.getExtActProcessNode(extActProcess.getId(), "start");
                    if (ObjectUtils.isNotEmpty(extActProcessNode)) {
                        String nodeConfig = extActProcessNode.getNodeConfigJson();
                        ChildAttr childAttr = JSON.parseObject(nodeConfig, ChildAttr.class);
                        String triggerField = childAttr.getTriggerField();
                        // Three skip cases: no trigger field set, process disabled (open status
                        // 0), or never deployed.
                        if (oConvertUtils.isEmpty(triggerField)) {
                            // 触发字段未设置，跳过
                        }else if (Integer.valueOf(0).equals(extActProcess.getOpenStatus())) {
                            // 流程未启用
                        }else if (oConvertUtils.isEmpty(extActProcess.getProcessDeployTime())) {
                            //未发布过，不用管
                        }else{
                            String processKey = extActProcess.getProcessKey();
                            log.info("formKey={} , dataId={}",formKey,dataId);
                            DesignFormData designFormData = null;
                            String startCondition = childAttr.getStartCondition();
                            // Checks whether this record still satisfies the start condition. If
                            // not, the record's job for this process and field is removed and the
                            // next process is examined.
                            List<DesignFormData> dateFieldList = queryMatchedFormData(startCondition, formKey, dataId, action);
                            if (CollectionUtils.isEmpty(dateFieldList)) {
                                log.info("按日期字段触发定时任务，数据不符合触发条件！");
                                // 不满足条件，删除已经生成的定时任务
                                Map<String, Object> timerJob = minFlowUtils.findTimerJob(processKey, dataId, triggerField);
                                if (ObjectUtils.isNotEmpty(timerJob)) {
                                    // The job id may come back under an upper- or lower-case
                                    // column key, and either is accepted.
                                    String jobId = oConvertUtils.getString(MapUtil.getStr(timerJob, "ID_"), MapUtil.getStr(timerJob, "id_"));
                                    managementService.deleteTimerJob(jobId);
                                }
                                // Moves on to the next process in the list.
                                continue;
                            } else {
                                designFormData = dateFieldList.get(0);
                            }
                            log.info("minFlowUtils 查询表单数据 = {}", designFormData);

                            // add schedules a new job; delete removes the existing one; any action
                            // containing "update" removes and then reschedules, so a record keeps
                            // at most one job per process. Only "add" is trimmed before comparing.
                            if (StringUtil.isNotEmpty(action)) {
                                if (action.trim().equals("add")) {
                                    minFlowUtils.scheduleTimerJob(designFormData, childAttr, processKey);
                                }
                                if (action.equals("delete")) {
                                    // 删除已有的定时作业
                                    Map<String, Object> timerJob = minFlowUtils.findTimerJob(processKey, dataId, triggerField);
                                    if (ObjectUtils.isNotEmpty(timerJob)) {
                                        String jobId = oConvertUtils.getString(MapUtil.getStr(timerJob, "ID_"), MapUtil.getStr(timerJob, "id_"));
                                        managementService.deleteTimerJob(jobId);
                                    }
                                }
                                if (action.contains("update")) {
                                    // 删除已有的定时作业后重新生成
                                    Map<String, Object> timerJob = minFlowUtils.findTimerJob(processKey, dataId, triggerField);
                                    if (ObjectUtils.isNotEmpty(timerJob)) {
                                        String jobId = oConvertUtils.getString(MapUtil.getStr(timerJob, "ID_"), MapUtil.getStr(timerJob, "id_"));
                                        managementService.deleteTimerJob(jobId);
                                    }

                                    minFlowUtils.scheduleTimerJob(designFormData, childAttr, processKey);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 复制应用下的流程到新应用，返回旧流程ID到新流程ID的映射
     */
    public Map<String, String> copyAppProcess(LowAppCopyMenu lowAppCopyMenu, Boolean isCrossTenant) {
        String appId = lowAppCopyMenu.getAppId();
        String newAppId = lowAppCopyMenu.getNewAppId();
        Map<String, String> formCodeMap = lowAppCopyMenu.getFormCodeMapping();
        // Every process of the source app is copied, and each copy gets a new snowflake id.
        LambdaQueryWrapper<MyExtActProcess> query = new LambdaQueryWrapper<MyExtActProcess>().eq(ExtActProcess::getLowAppId, appId);
        List<MyExtActProcess> processList = this.myExtActProcessMapper.selectList(query);
        // 流程ID映射关系
        Map<String,String> processIdMap = new HashMap();
        if (processList != null && processList.size() > 0) {
            for (MyExtActProcess temp : processList) {
                log.info("复制流程:{}",temp.getProcessName());
                String oldProcessId = temp.getId();
                MyExtActProcess extActProcess = new MyExtActProcess();
                // Properties are copied to a new entity; clearDefaultField then resets it with the
                // new id and target app id.
                BeanUtils.copyProperties(temp, extActProcess);
                String id = IdWorker.getIdStr();
                extActProcess.clearDefaultField(id, newAppId);
                // The empty nodes list and form binding go into buildProcessXml and are only read
                // after it, when nodes and the binding are inserted.
                List<ExtActProcessNode> extActProcessNodes = new ArrayList<ExtActProcessNode>();
                ExtActProcessForm extActProcessForm = new ExtActProcessForm();
                extActProcessForm.setId(IdWorker.getIdStr());
                //流程节点拷贝
                String jsonStr = extActProcess.getProcessJson();
                if (oConvertUtils.isNotEmpty(jsonStr)) {
                    // Each old form code found anywhere in the process JSON is replaced with its
                    // mapped new code; codes with an empty mapping are left as they are.
                    for (String formCode : formCodeMap.keySet()) {
                        if (jsonStr.indexOf(formCode) >= 0) {
                            String newCode = formCodeMap.get(formCode);
                            if (oConvertUtils.isNotEmpty(newCode)) {
                                jsonStr = JsonTextReplacer.replaceCodeInJson(formCode, newCode, jsonStr);
                            }
                        }
                    }
                    // 含这些节点类型时，写入表编码映射 copyTableRels
                    String[] allTypes = new String[]{"data_update", "data_add","message","function"};
                    boolean needTableRefs = false;
                    for (String type : allTypes) {
                        if (jsonStr.indexOf(type) >= 0) {
                            needTableRefs = true;
                        }
                    }
                    if (needTableRefs) {
                        JSONObject node = JSONObject.parseObject(jsonStr);
                        if (node.containsKey("attr")) {
                            JSONObject attr = node.getJSONObject("attr");
                            if (formCodeMap != null) {
                                JSONObject oldRefs = new JSONObject();
                                if (attr.containsKey("copyTableRels")) {
                                    oldRefs = attr.getJSONObject("copyTableRels");
                                }
                                JSONObject copyTableRels = JSONObject.parseObject(JSONObject.toJSONString(formCodeMap));
                                oldRefs.putAll(copyTableRels);
                                attr.put("copyTableRels", oldRefs);
                            }
                        }
                        // Re-serializes with null values kept, so null keys survive the rewrite.
                        jsonStr =  node.toString(SerializerFeature.WriteMapNullValue);
                    }
                    //处理跨租户后的数据模型
                    if (isCrossTenant != null && isCrossTenant.booleanValue()) {
                        jsonStr = JsonTextReplacer.replaceAllRegexes(jsonStr);
                    }
                    extActProcess.setProcessJson(jsonStr);
                }
                // The copy request's tenant overrides the source tenant; when neither is set,
                // String.valueOf yields "null" for the XML builder.
                Integer newTenantId = lowAppCopyMenu.getTenantId();
                if (newTenantId != null) {
                    extActProcess.setTenantId(newTenantId);
                }
                String tenantId = String.valueOf(extActProcess.getTenantId());
                String xml = ProcessXmlBuilder.buildProcessXml(extActProcess,extActProcessForm, extActProcessNodes, tenantId);

                // 新复制的流程默认为禁用
                extActProcess.setProcessStatus(WorkFlowGlobals.Process_Deploy_NO);
                extActProcess.setOpenStatus(Integer.parseInt("0"));
                extActProcess.setProcessXml(xml.getBytes());
                myExtActProcessMapper.insert(extActProcess);

                // Nodes produced by the XML builder are attached to the new process id.
                if (extActProcessNodes.size() > 0) {
                    for (ExtActProcessNode extActProcessNode : extActProcessNodes) {
                        extActProcessNode.setProcessId(id);
                        this.extActProcessNodeMapper.insert(extActProcessNode);
                    }
                }

                //流程授权
                List<ExtActProcessNodeAuth> nodeAuthList = this.myExtActProcessMapper.queryNodeAuthList(oldProcessId);
               if(nodeAuthList!=null && nodeAuthList.size()>0){
                   for (ExtActProcessNodeAuth nodeAuth : nodeAuthList) {
                       if(nodeAuth==null){
                           //如果存在null的项，则继续循环下一条
                           continue;
                       }
                       //记录要修改的编码名称
                       nodeAuth.setProcessId(id);
                       String bizCode = nodeAuth.getFormBizCode();
                       String newBizCode = formCodeMap.get(bizCode);
                       if(newBizCode!=null) {
                           nodeAuth.setFormBizCode(newBizCode);
                       }
                       //重置ID
                       nodeAuth.setId(IdWorker.getIdStr());
                       this.myExtActProcessMapper.addExtActProcessNodeAuth(nodeAuth);
                   }
               }

                // 流程触发条件
                String startType = extActProcess.getStartType();
                // A form binding is saved only when the builder set a table name and the process
                // is not a subEvent. Table "order" with id "99" gives relation code
                // "desform_order_99", or "order_99" for userEvent.
                if (StringUtil.isNotEmpty(extActProcessForm.getFormTableName())&&!TriggerType.subEvent.name().equals(startType)) {
                    String relationCode = "";
                    if (!TriggerType.userEvent.name().equals(startType)) {
                        //表单的触发事件类，需要带上"desform_"标识
                        relationCode += "desform_";
                    }
                    relationCode += extActProcessForm.getFormTableName() + "_" + extActProcess.getId();
                    extActProcessForm.setProcessId(extActProcess.getId());
                    extActProcessForm.setRelationCode(relationCode);
                    extActProcessFormService.save(extActProcessForm);
                }
                //流程id对应关系
                processIdMap.put(temp.getId(),extActProcess.getId());
            }
        }
        // Runs even when no process was copied, in which case it receives an empty map.
        minFlowCopyUtils.replaceProcessIds(newAppId,processIdMap);
        return processIdMap;
    }

    /**
     * 按备份Key备份应用下的流程、表单关联、节点和授权
     */
    public void backupAppProcess(String appId, String backupKey) {
        LambdaQueryWrapper<MyExtActProcess> query = new LambdaQueryWrapper<MyExtActProcess>().eq(ExtActProcess::getLowAppId, appId);
        List<MyExtActProcess> processList = this.myExtActProcessMapper.selectList(query);
        // Every copied identifier (app, process id, key, relation code, table name, biz code) is
        // derived from the original with the same backup key.
        String newAppId = LowAppCopyUtil.getBackupValue(appId,backupKey);
        if (processList != null && processList.size() > 0) {
            for (MyExtActProcess process : processList) {
                String id = process.getId();
                String newProcessId = LowAppCopyUtil.getBackupValue(id, backupKey);
                // The loaded entity is rewritten in place and inserted as a new row; the original
                // row in the database is not changed.
                process.setId(newProcessId);
                String processKey = process.getProcessKey();
                String newProcessKey = LowAppCopyUtil.getBackupValue(processKey, backupKey);
                process.setProcessKey(newProcessKey);
                process.setLowAppId(newAppId);
                this.myExtActProcessMapper.insert(process);
                // Child rows are looked up with the original id captured before the entity was
                // rewritten.
                LambdaQueryWrapper<ExtActProcessForm> formQuery = new LambdaQueryWrapper<ExtActProcessForm>().eq(ExtActProcessForm::getProcessId, id);
                List<ExtActProcessForm> formList = extActProcessFormService.list(formQuery);
                if (formList != null && formList.size() > 0) {
                    for (ExtActProcessForm form : formList) {
                        String code = form.getRelationCode();
                        String newCode = LowAppCopyUtil.getBackupValue(code, backupKey);
                        String tableName = form.getFormTableName();
                        String newTableName = LowAppCopyUtil.getBackupValue(tableName, backupKey);
                        form.setLowAppId(newAppId);
                        form.setProcessId(newProcessId);
                        form.setRelationCode(newCode);
                        form.setFormTableName(newTableName);
                        // Each form binding is saved again under the backup process, app, relation
                        // code and table name, with its id cleared.
                        form.setId(null);
                        extActProcessFormService.save(form);
                    }
                }
                LambdaQueryWrapper<ExtActProcessNode> nodeQuery = new LambdaQueryWrapper<ExtActProcessNode>().eq(ExtActProcessNode::getProcessId, id);
                List<ExtActProcessNode> nodeList = extActProcessNodeMapper.selectList(nodeQuery);
                if (nodeList != null && nodeList.size() > 0) {
                    for (ExtActProcessNode node : nodeList) {
                        node.setProcessId(newProcessId);
                        //主键于这里置为null
                        node.setId(null);
                        this.extActProcessNodeMapper.insert(node);
                    }
                }
                //流程授权
                List<ExtActProcessNodeAuth> nodeAuthList = this.myExtActProcessMapper.queryNodeAuthList(id);
                if(nodeAuthList!=null && nodeAuthList.size()>0){
                   for (ExtActProcessNodeAuth nodeAuth : nodeAuthList) {
                      if(nodeAuth==null){
                          //如果存在null的项，则继续循环下一条
                          continue;
                      }
                      //记录要修改的编码名称
                      nodeAuth.setProcessId(newProcessId);
                      String bizCode = nodeAuth.getFormBizCode();
                      String newBizCode = LowAppCopyUtil.getBackupValue(bizCode,backupKey);
                      nodeAuth.setFormBizCode(newBizCode);
                      //重置ID
                      nodeAuth.setId(IdWorker.getIdStr());
                      this.myExtActProcessMapper.addExtActProcessNodeAuth(nodeAuth);
                   }
               }
            }
        }
    }

    /**
     * 用备份的流程数据覆盖原应用的流程
     */
    public void coverAppProcess(String appId, String backupKey) {
        // appId here is the backup app; the original app id is recovered from it with the backup
        // key.
        String originAppId = LowAppCopyUtil.getOriginValue(appId, backupKey);
        //先删除原流程数据
        LambdaQueryWrapper<MyExtActProcess> deleteProcessQuery = new LambdaQueryWrapper<MyExtActProcess>().eq(ExtActProcess::getLowAppId, originAppId);
        // All processes of the original app are deleted first; their child rows are cleared per
        // restored process inside the loop.
        this.myExtActProcessMapper.delete(deleteProcessQuery);
        LambdaQueryWrapper<MyExtActProcess> query = new LambdaQueryWrapper<MyExtActProcess>().eq(ExtActProcess::getLowAppId, appId);
        List<MyExtActProcess> processList = this.myExtActProcessMapper.selectList(query);
        if (processList != null && processList.size() > 0) {
            for (MyExtActProcess process : processList) {
                String id = process.getId();
                String originProcessId = LowAppCopyUtil.getOriginValue(id, backupKey);
                // Each backup process is inserted under its original id and key, disabled and
                // undeployed, so it must be redeployed after the restore.
                process.setId(originProcessId);
                String processKey = process.getProcessKey();
                String newProcessKey = LowAppCopyUtil.getOriginValue(processKey, backupKey);
                process.setProcessKey(newProcessKey);
                process.setLowAppId(originAppId);
                // 覆盖后的新流程默认为禁用
                process.setProcessStatus(WorkFlowGlobals.Process_Deploy_NO);
                process.setOpenStatus(Integer.parseInt("0"));
                this.myExtActProcessMapper.insert(process);
                // Existing forms of the original id are removed before the backup's forms are
                // saved under it with new ids.
                LambdaQueryWrapper<ExtActProcessForm> deleteFormQuery = new LambdaQueryWrapper<ExtActProcessForm>().eq(ExtActProcessForm::getProcessId, originProcessId);
                this.extActProcessFormService.remove(deleteFormQuery);
                LambdaQueryWrapper<ExtActProcessForm> formQuery = new LambdaQueryWrapper<ExtActProcessForm>().eq(ExtActProcessForm::getProcessId, id);
                List<ExtActProcessForm> formList = extActProcessFormService.list(formQuery);
                if (formList != null && formList.size() > 0) {
                    for (ExtActProcessForm form : formList) {
                        String code = form.getRelationCode();
                        String newCode = LowAppCopyUtil.getOriginValue(code, backupKey);
                        String tableName = form.getFormTableName();
                        String newTableName = LowAppCopyUtil.getOriginValue(tableName, backupKey);
                        form.setLowAppId(originAppId);
                        form.setProcessId(originProcessId);
                        form.setRelationCode(newCode);
                        form.setFormTableName(newTableName);
                        form.setId(IdWorker.getIdStr());
                        extActProcessFormService.save(form);
                    }
                }
                // Nodes follow the same delete-then-insert order, with node ids cleared before
                // insert.
                LambdaQueryWrapper<ExtActProcessNode> deleteNodeQuery = new LambdaQueryWrapper<ExtActProcessNode>().eq(ExtActProcessNode::getProcessId, originProcessId);
                this.extActProcessNodeMapper.delete(deleteNodeQuery);
                LambdaQueryWrapper<ExtActProcessNode> nodeQuery = new LambdaQueryWrapper<ExtActProcessNode>().eq(ExtActProcessNode::getProcessId, id);
                List<ExtActProcessNode> nodeList = extActProcessNodeMapper.selectList(nodeQuery);
                if (nodeList != null && nodeList.size() > 0) {
                    for (ExtActProcessNode node : nodeList) {
                        node.setProcessId(originProcessId);
                        //主键于这里置为null
                        node.setId(null);
                        this.extActProcessNodeMapper.insert(node);
                    }
                }
                //清除原流程授权
                this.myExtActProcessMapper.deleteNodeAuth(originProcessId);
                //授权覆盖
                List<ExtActProcessNodeAuth> nodeAuthList = this.myExtActProcessMapper.queryNodeAuthList(id);
                if (nodeAuthList != null && nodeAuthList.size() > 0) {
                    for (ExtActProcessNodeAuth nodeAuth : nodeAuthList) {
                        if (nodeAuth == null) {
                            //如果存在null的项，则继续循环下一条
                            continue;
                        }
                        //记录要修改的编码名称
                        nodeAuth.setProcessId(originProcessId);
                        String bizCode = nodeAuth.getFormBizCode();
                        String newBizCode = LowAppCopyUtil.getOriginValue(bizCode, backupKey);
                        nodeAuth.setFormBizCode(newBizCode);
                        //重置ID
                        nodeAuth.setId(IdWorker.getIdStr());
                        this.myExtActProcessMapper.addExtActProcessNodeAuth(nodeAuth);
                    }
                }
            }
        }
    }

    /**
     * 删除应用下的流程及其表单关联、节点和授权
     */
    public void deleteAppProcess(String appId) {
        LambdaQueryWrapper<MyExtActProcess> query = new LambdaQueryWrapper<MyExtActProcess>().eq(ExtActProcess::getLowAppId, appId);
        List<MyExtActProcess> processList = this.myExtActProcessMapper.selectList(query);
        if (processList != null && processList.size() > 0) {
            for (MyExtActProcess process : processList) {
                String id = process.getId();
                // Child rows go first (forms, nodes, authorizations) and the process row last, for
                // every process of the app.
                LambdaQueryWrapper<ExtActProcessForm> deleteFormQuery = new LambdaQueryWrapper<ExtActProcessForm>().eq(ExtActProcessForm::getProcessId, id);
                this.extActProcessFormService.remove(deleteFormQuery);
                LambdaQueryWrapper<ExtActProcessNode> deleteNodeQuery = new LambdaQueryWrapper<ExtActProcessNode>().eq(ExtActProcessNode::getProcessId, id);
                this.extActProcessNodeMapper.delete(deleteNodeQuery);
                //清除原流程权限
                this.myExtActProcessMapper.deleteNodeAuth(id);
                this.myExtActProcessMapper.deleteById(id);
            }
        }
    }
}
