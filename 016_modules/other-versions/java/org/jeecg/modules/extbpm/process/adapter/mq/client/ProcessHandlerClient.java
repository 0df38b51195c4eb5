/*
 * Starts Flowable processes from outside events (form records being added, updated or deleted,
 * button clicks, users joining or leaving) by checking each matching process's start node and
 * sending a named signal through signalEventReceived. Start conditions are JSON condition groups
 * in the start node config. They are checked either as a compiled Aviator expression over a data
 * map or as a MongoDB query against the form's collection. For form events the signal name is
 * built from the form key, the action, an MD5 of the watched fields and an MD5 of the condition,
 * unless the form link sets its own name. It also keeps Flowable timer jobs for
 * date-field-triggered processes in step with form data, either as a full rebuild for one process
 * key or per record after each form event.
 */
package org.jeecg.modules.extbpm.process.adapter.mq.client;

import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.ArrayUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.googlecode.aviator.AviatorEvaluator;
import com.googlecode.aviator.Expression;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang.StringUtil;
import org.apache.commons.lang3.ObjectUtils;
import org.bson.Document;
import org.flowable.engine.IdentityService;
import org.flowable.engine.ManagementService;
import org.flowable.engine.RepositoryService;
import org.flowable.engine.RuntimeService;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.base.BaseMap;
import org.jeecg.common.desform.vo.DesignFormDataVo;
import org.jeecg.common.miniflow.ISignalProcessStartApi;
import org.jeecg.common.system.query.MatchTypeEnum;
import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.Md5Util;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.extbpm.process.adapter.entity.ChildAttr;
import org.jeecg.modules.extbpm.process.adapter.entity.ConditionGroup;
import org.jeecg.modules.extbpm.process.adapter.enums.StartTypeEnums;
import org.jeecg.modules.extbpm.process.adapter.enums.TriggerActionEnums;
import org.jeecg.modules.extbpm.process.adapter.mapper.FlowTimerJobMapper;
import org.jeecg.modules.extbpm.process.adapter.mq.utils.MinFlowUtils;
import org.jeecg.modules.extbpm.process.common.WorkFlowGlobals;
import org.jeecg.modules.extbpm.process.entity.ExtActProcess;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessForm;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessNode;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessNodeDeployment;
import org.jeecg.modules.extbpm.process.mapper.ExtActProcessMapper;
import org.jeecg.modules.joa.util.ProcessUtils;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.util.DesformQueryUtils;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

/**
 * 客户端调用流程
 */
@Slf4j
@Component("processHandlerClient")
@RequiredArgsConstructor
public class ProcessHandlerClient implements ISignalProcessStartApi {
    /**
     * Flowable runtime, used only in signalEventReceived to broadcast start signals with their
     * process variables.
     */
    private final RuntimeService runtimeService;
    private final ProcessUtils processUtils;
    private final MinFlowUtils minFlowUtils;
    /**
     * Form records are read from MongoDB, with the form key (or formTableCode) used as the
     * collection name in both query helpers.
     */
    private final MongoTemplate mongoTemplate;
    /**
     * Used for bulk deletion of a process's timer jobs by key prefix and for finding the processes
     * that have jobs for a given form.
     */
    private final FlowTimerJobMapper flowTimerJobMapper;
    /**
     * Deletes single Flowable timer jobs by id when a record is deleted or updated.
     */
    private final ManagementService managementService;
    /**
     * Sets the authenticated user on the current thread just before each signal is sent.
     */
    private final IdentityService identityService;
    private final ExtActProcessMapper extActProcessMapper;
    private final RepositoryService repositoryService;

    /**
     * 同步 日期字段触发的定时任务
     * 注意：仅部署过的流程才生成
     *
     * @param processKey
     */
    public void batchSyncDateFieldTriggerProcessJob(String processKey) {
        ExtActProcess extActProcess = processUtils.getExtActProcessByProcessKey(processKey);
        // A process with no deploy time has never been published, so nothing is deleted or created
        // for it.
        if (oConvertUtils.isEmpty(extActProcess.getProcessDeployTime())) {
            log.warn("流程未发布过，同步生成日期字段的定时作业失败！");
            return;
        }
        try {
            ExtActProcessNode extActProcessNode = processUtils.getExtActProcessNode(extActProcess.getId(), "start");
            String startType = extActProcess.getStartType();
            log.info("流程Key={}", processKey);
            //删除流程定时任务（日期字段触发）
            flowTimerJobMapper.deleteAllTimerJobByProcessKey(processKey + ":");
            // The old jobs were cleared just above, before these checks, so a process whose start
            // node is gone or whose start type is no longer date-field keeps no leftover timer
            // jobs.
            if (extActProcessNode == null) {
                log.warn("流程开始节点无配置，不能生成定时作业配置！");
                return;
            }
            if (extActProcessNode == null || !StartTypeEnums.dateFieldEvent.name().equals(startType)) {
                log.warn("非日期字段触发流程类型，不能生成定时作业配置！");
                return;
            }
            // The start node JSON supplies triggerField, formTableCode and startCondition;
            // formTableCode names the Mongo collection queried below.
            String nodeConfig = extActProcessNode.getNodeConfigJson();
            ChildAttr childAttr = JSON.parseObject(nodeConfig, ChildAttr.class);
            String triggerField = childAttr.getTriggerField();
            String formTableCode = childAttr.getFormTableCode();
            if (oConvertUtils.isEmpty(triggerField)) {
                log.warn("触发字段日期未设置，同步生成日期字段的定时作业失败！");
                return;
            }
            String startCondition = childAttr.getStartCondition();
            // Every record that is not deleted and matches the start condition gets a new timer
            // job. If the condition yields no query object, only the del_flag filter applies.
            List<DesignFormData> list = queryDataByStartCondition(startCondition, formTableCode);
            if (ObjectUtils.isNotEmpty(list)) {
                log.info(">>>检查按日期字段触发流程：【" + extActProcess.getProcessName() + "】，符合条数：" + list.size());
                log.info(">>>检查按日期字段触发流程：【" + extActProcess.getProcessName() + "】，符合数据：" + list.toString());
                for (DesignFormData designFormData : list) {
                    //添加调度配置
                    minFlowUtils.addTimerJob(designFormData, childAttr, processKey);
                }
            }
        } catch (Exception e) {
            // Failures inside the try, such as a malformed node config, are logged and swallowed,
            // so the caller gets no exception from the rebuild.
            log.error(">>>检查按日期字段触发流程：【" + extActProcess.getProcessName() + "】 流程KEY：" + extActProcess.getProcessKey() + "，出现异常：" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Handles a form event: finds every process linked to this form and action, filters them,
     * validates the start condition, and signals each one that passes. After that it updates
     * date-field timer jobs for the record.
     */
    @Override
    public Result signalStartProcess(String action, String dataId, DesignFormDataVo oldFormData, String formKey, String applyUserId) {
        log.info(" 接受表单触发事件 formKey={}，action={}，dataId={},data={}, applyUserId={}", formKey, action, dataId, oldFormData, applyUserId);
        Result result = new Result();
        BaseMap params = new BaseMap();
        // On delete the record is no longer stored, so the id comes from the supplied old data,
        // and the whole old record is passed as the BPM_DELETE_DATA variable.
        if (action.equals("delete") && ObjectUtils.isNotEmpty(oldFormData)){
            log.info(" 接受表单 DesignFormDataVo = {}" ,oldFormData.toString());
            dataId = oldFormData.getId();
            params.put("BPM_DELETE_DATA", JSON.toJSON(oldFormData));
        }
        log.info(" 接受表单 dataId = "+dataId);
        // Form type 2 marks a designed-form record. The URL templates keep their brace and ${...}
        // placeholders unresolved here.
        params.put(WorkFlowGlobals.BPM_DATA_ID, dataId);
        params.put("BPM_FORM_TYPE", "2");
        params.put("BPM_FORM_KEY", formKey);
        String url = "{{DOMAIN_URL}}/desform/detail/" + formKey + "/${BPM_DES_DATA_ID}?token={{TOKEN}}&taskId={{TASKID}}";
        String mobileUrl = "{{DOMAIN_URL}}/desform/detail/" + formKey + "/${BPM_DES_DATA_ID}?token={{TOKEN}}&taskId={{TASKID}}";
        params.put("BPM_FORM_CONTENT_URL", url);
        params.put("BPM_FORM_CONTENT_URL_MOBILE", mobileUrl);
        params.put("applyUserId", applyUserId);
        // Each returned link ties one process to this form; every linked process is handled
        // separately in the loop.
        List<ExtActProcessForm> formList = processUtils.selectProcessFormByActionAndFormCode(action, formKey);
        if (ObjectUtils.isNotEmpty(formList)) {
            log.info("查询匹配到的流程，formList size = " + formList.size() + "，formList 内容 = " + formList.toString());
            for (ExtActProcessForm extActProcessForm : formList) {
                String processId = extActProcessForm.getProcessId();
                ExtActProcess extActProcess = extActProcessMapper.selectById(processId);
                if (ObjectUtils.isEmpty(extActProcess)) {
                    log.error(" 触发流程事件失败，查询不到流程信息! processId = {}", processId);
                    continue;
                }
                // An openStatus of 0 means the process is switched off; a null status is not 0, so
                // it counts as on.
                if (Integer.valueOf(0).equals(extActProcess.getOpenStatus())) {
                    log.warn(" 触发流程事件失败，流程未开启不触发流程! processId = {}", processId);
                    continue;
                }
                String startType = extActProcess.getStartType();
                if (StartTypeEnums.dateFieldEvent.name().equals(startType) || StartTypeEnums.timerEvent.name().equals(startType) || StartTypeEnums.buttonEvent.name().equals(startType)) {
                    //定时的，按钮的，增删改流程不执行
                    log.info(" 定时类流程 添加数据时不执行流程! processId = {}", processId);
                    continue;
                }
                // Reads the deployed copy of the start node, whereas the timer-job paths read
                // ExtActProcessNode.
                ExtActProcessNodeDeployment startNode = processUtils.getExtActProcessNodeDeployment(extActProcess.getId(), "start");
                if (ObjectUtils.isEmpty(startNode)) {
                    log.error(" 触发流程事件失败，startNode获取不到! processId = {}", processId);
                    continue;
                }
                // From here action holds the link's own trigger action. The signal name and checks
                // use it, and syncRegisterDateFieldTriggerProcessJob receives the value left by
                // the last link reached.
                action = extActProcessForm.getTriggerAction();
                // One link with an empty trigger action ends the whole call at once, so the
                // remaining links and the timer-job sync are skipped.
                if (StringUtil.isEmpty(action)) {
                    log.warn(" 无效表单触发事件 formKey={}，action={}，dataId={}，不需要触发流程！", formKey, action, dataId);
                    result.setMessage("流程触发失败");
                    result.setSuccess(false);
                    return result;
                }
                /**
                 * 在这里需要验证触发条件.
                 */
                String signalName = validSignalStartCondition(extActProcessForm, action, startNode, formKey, dataId,oldFormData);
                // A null or empty name means the update or start-condition check failed. The loop
                // continues, so result ends up describing the last process reached, not all of
                // them.
                if (ObjectUtils.isEmpty(signalName)) {
                    log.info(" ################### 表单数据不符合触发流程条件，" + "formKey=" + formKey + "，action=" + action + "，dataId=" + dataId + "！");
                    result.setSuccess(false);
                    result.setMessage("表单数据不符合触发流程条件!");
                    continue;
                }
                // A failed signal for one process is logged and does not stop the other processes
                // from being signalled.
                try {
                    log.info("流程启动信号名称，signalName=" + signalName);
                    signalEventReceived(signalName, applyUserId, params, false);
                    result.setSuccess(true);
                    result.setMessage("启动成功");
                    log.info("流程启动成功 ！");
                } catch (Exception e) {
                    result.setSuccess(false);
                    result.setMessage("流程触发失败");
                    log.error(" 流程触发失败, ERROR: {}", e.getMessage());
                }
            }
            /**
             * 触发，定时作业。
             */
            syncRegisterDateFieldTriggerProcessJob(action, formKey, dataId);
        } else {
            // With no linked process, neither signals nor timer-job sync run.
            log.warn("未查询匹配到的流程，formList size = 0");
        }
        // No success flag is set here; it depends on the loop having reached a check or a signal.
        return result;
    }

    /**
     * 按钮触发
     *
     * @param processId
     * @param dataId
     * @param formKey
     * @param inputParams
     * @param applyUserId
     */
    public Result buttonStartProcess(String processId, String dataId, String formKey, String inputParams, String applyUserId) {
        // Starts one chosen process from a button. It builds variables from the form and the input
        // params, checks the process's start condition against the stored record, then sends the
        // button signal.
        log.info("按钮触发事件 " + "processId=" + processId + "，inputParams=" + inputParams + "，dataId=" + dataId + ",formKey=" + formKey + ", applyUserId=" + applyUserId + "");
        Result result = new Result();
        BaseMap params = new BaseMap();
        // Form variables are set only when a form key is given; without one, the process gets only
        // applyUserId and the input params.
        if (StringUtil.isNotEmpty(formKey)) {
            params.put("BPM_FORM_TYPE", "2");
            params.put(WorkFlowGlobals.BPM_DATA_ID, dataId);
            params.put("BPM_FORM_KEY", formKey);
            String url = "{{DOMAIN_URL}}/desform/detail/" + formKey + "/${BPM_DES_DATA_ID}?token={{TOKEN}}&taskId={{TASKID}}";
            String mobileUrl = "{{DOMAIN_URL}}/desform/detail/" + formKey + "/${BPM_DES_DATA_ID}?token={{TOKEN}}&taskId={{TASKID}}";
            params.put("BPM_FORM_CONTENT_URL", url);
            params.put("BPM_FORM_CONTENT_URL_MOBILE", mobileUrl);
        }
        params.put("applyUserId", applyUserId);
        // inputParams is a JSON array of {field, value} objects, and each becomes a process
        // variable. For example, [{"field":"days","value":3}] sets days to 3.
        if (StringUtil.isNotEmpty(inputParams)) {
            JSONArray paramsArray = JSONObject.parseArray(inputParams);
            for (Object o : paramsArray) {
                // Every array element must be a JSON object; anything else throws a
                // ClassCastException, which is not caught here.
                JSONObject obj = (JSONObject) o;
                String field = obj.getString("field");
                Object value = obj.get("value");
                params.put(field, value);
            }
        }
        /**
         * 1.验证触发条件
         */
        boolean validate = validButtonStartCondition(processId, formKey, dataId);
        // If the process is missing or switched off, no signal is sent and the message reports an
        // unmet condition.
        if (validate) {
            /**
             * 创建流程
             */
            String signalName = "button_signal:" + processId;
            try {
                signalEventReceived(signalName, applyUserId, params, false);
                result.setMessage("启动成功");
            } catch (Exception e) {
                // Signal failures are logged and reported in the result instead of being thrown.
                result.setSuccess(false);
                result.setMessage("流程触发失败");
                log.error(" 流程触发失败, ERROR: {}", e.getMessage());
            }
        } else {
            result.setSuccess(false);
            result.setMessage("流程触发失败,触发条件不满足");
        }
        return result;
    }

    /**
     * 用户加入/离开触发流程
     *
     * @param eventType   1:用户加入;否则为用户离开
     * @param loginUser
     * @param applyUserId
     */
    public Result userStartProcess(Integer eventType, LoginUser loginUser, String applyUserId, String tenantId) {
        // Starts every enabled userEvent process whose start node matches the join or leave event
        // and whose condition holds for the given user.
        log.info("人员触发事件 " + "eventType=" + eventType + "，loginUser=" + loginUser + "， applyUserId=" + applyUserId + "， tenantId=" + tenantId);
        Result result = new Result();
        // Only processes whose start type is userEvent are candidates.
        List<ExtActProcess> processList = processUtils.getExtActProcessByStartType(StartTypeEnums.userEvent.name());
        if (ObjectUtils.isNotEmpty(processList)) {
            for (ExtActProcess extActProcess : processList) {
                if (Integer.valueOf(0).equals(extActProcess.getOpenStatus())) {
                    continue;
                }
                ExtActProcessNode extActProcessNode = processUtils.getExtActProcessNode(extActProcess.getId(), "start");
                if (extActProcessNode == null) {
                    continue;
                }
                String nodeConfig = extActProcessNode.getNodeConfigJson();
                ChildAttr childAttr = JSON.parseObject(nodeConfig, ChildAttr.class);
                Integer selectType = childAttr.getSelectType();
                // The start node's selectType must equal eventType; 1 means join, and any other
                // value is treated as leave when the signal name is built.
                if (eventType.equals(selectType)) {
                    /**
                     * 符合加入或离开，触发流程
                     */
                    /**
                     * 验证触发器条件
                     */
                    String startCondition = childAttr.getStartCondition();
                    if (StringUtil.isNotEmpty(startCondition)) {
                        List<ConditionGroup> groups = JSONObject.parseArray(startCondition, ConditionGroup.class);
                        if (ObjectUtils.isNotEmpty(groups)) {
                            String condition = MinFlowUtils.getCondition(groups);
                            // The user object goes through JSON into a plain map, so the condition
                            // expression can refer to its properties by name.
                            Map<String, Object> params = JSONObject.parseObject(JSONObject.toJSONString(loginUser), Map.class);
                            // The condition groups become an expression string, which is compiled
                            // by Aviator and run against the user map. A false result skips this
                            // process.
                            String expression = MinFlowUtils.replaceCondition(condition, params);
                            Expression compile = AviatorEvaluator.compile(expression);
                            Boolean execute = (Boolean) compile.execute(params);
                            if (!execute) {
                                continue;
                            }
                        }
                    }
                    /**
                     * 创建流程
                     */
                    String signalName = MessageFormat.format("{0}:{1}", selectType.equals(Integer.valueOf(1)) ? "user_signal:add" : "user_signal:leave", extActProcess.getProcessKey());
                    BaseMap params = new BaseMap();
                    // Form type 3 with key sys_user marks the data id as a user id, unlike type 2
                    // used for designed forms.
                    params.put("BPM_FORM_TYPE", "3");
                    params.put("BPM_FORM_KEY", "sys_user");
                    params.put(WorkFlowGlobals.BPM_DATA_ID, loginUser.getId());
                    params.put("applyUserId", applyUserId);
                    try {
                        signalEventReceived(signalName, applyUserId, params, false);
                        result.setMessage("启动成功");
                    } catch (Exception e) {
                        // This failure is recorded in the result but not logged; other processes
                        // in the list are still tried.
                        result.setSuccess(false);
                        result.setMessage("流程触发失败");
                    }
                }
            }
        }
        return result;
    }

    /**
     * 验证 按钮触发条件
     *
     * @param processId
     * @param formKey
     * @param dataId
     * @return
     */
    private boolean validButtonStartCondition(String processId, String formKey, String dataId) {
        // Returns false when the process is missing or switched off.
        ExtActProcess extActProcess = extActProcessMapper.selectById(processId);
        if (ObjectUtils.isEmpty(extActProcess)) {
            return false;
        }
        if (Integer.valueOf(0).equals(extActProcess.getOpenStatus())) {
            return false;
        }
        ExtActProcessNode extActProcessNode = processUtils.getExtActProcessNode(processId, "start");
        // A missing start node, empty condition, empty group list or missing stored record all
        // fall through to true, allowing the button.
        if (ObjectUtils.isNotEmpty(extActProcessNode)) {
            String nodeConfig = extActProcessNode.getNodeConfigJson();
            ChildAttr childAttr = JSON.parseObject(nodeConfig, ChildAttr.class);
            String startCondition = childAttr.getStartCondition();
            if (StringUtil.isNotEmpty(startCondition)) {
                List<ConditionGroup> groups = JSONObject.parseArray(startCondition, ConditionGroup.class);
                if (ObjectUtils.isNotEmpty(groups)) {
                    String condition = MinFlowUtils.getCondition(groups);
                    DesignFormData designFormData = minFlowUtils.getDesignFormData(formKey, dataId);
                    if (ObjectUtils.isNotEmpty(designFormData)) {
                        // The stored record's form data is the variable map for the expression;
                        // the cast expects the expression to evaluate to a Boolean.
                        Map<String, Object> params = designFormData.getDesformData();
                        String expression = MinFlowUtils.replaceCondition(condition, params);
                        Expression compile = AviatorEvaluator.compile(expression);
                        return (Boolean) compile.execute(params);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns the signal name to fire, or null when an update changed none of the watched fields
     * or the record fails the start condition. The default name is formKey:action, for example
     * leave:add.
     */
    private String validSignalStartCondition(ExtActProcessForm extActProcessForm, String action, ExtActProcessNodeDeployment startNode, String formKey, String dataId, DesignFormDataVo oldFormData) {
        String nodeConfig = startNode.getNodeConfigJson();
        String signalName = formKey + ":" + action;//默认格式
        if (StringUtil.isNotEmpty(nodeConfig)) {
            ChildAttr childAttr = null;
            // If parsing fails, the raw config is logged in readable form and execution continues
            // with childAttr still null.
            try {
                childAttr = JSONObject.parseObject(nodeConfig, ChildAttr.class);
            } catch (Exception e) {
                JSONObject object = JSONObject.parseObject(nodeConfig);
                String pretty = JSON.toJSONString(object, SerializerFeature.PrettyFormat,
                        SerializerFeature.WriteMapNullValue,
                        SerializerFeature.WriteDateUseDateFormat);
                log.warn(pretty);
                log.error("解析参数异常::" + e.getMessage(), e);
            }
            DesignFormData dbFormData = null;

            //第一步：如果是修改，校验修改字段
            log.info("===================================开始节点，触发字段变更逻辑===================================Start=================================== >");
            // The field-change check runs only for update-type actions (the action contains the
            // update text) and never for delete.
            if (!TriggerActionEnums.delete.getAction().equals(action) && action.contains(TriggerActionEnums.update.getAction())) {
                //触发字段
                boolean isTrigger = false;
                String[] conditionFields = childAttr.getConditionFields();
                // dbFormData is the stored record, that is the new values, while oldFormData holds
                // the values from before the change.
                dbFormData = minFlowUtils.getDesignFormData(formKey, dataId);
                if (ObjectUtils.isNotEmpty(conditionFields)) {
                    /**
                     * 变化字段释放
                     *
                     * 字段名称逗号分割，MD5加密后为key
                     */
                    String conditionFieldKey = Md5Util.md5Encode(ArrayUtil.join(conditionFields,","),"utf-8");
                    signalName = signalName + ":" + conditionFieldKey;
                    // The first watched field whose new and old values differ sets the trigger. A
                    // record missing on either side gives null for that side, so a field absent
                    // from both counts as unchanged.
                    for (String conditionField : conditionFields) {
                        Object valueNew = null;
                        Object valueOld = null;
                        if (ObjectUtils.isNotEmpty(dbFormData)) {
                            JSONObject jsonObject = dbFormData.getDesformData();
                            valueNew = jsonObject.get(conditionField);
                        }
                        if (ObjectUtils.isNotEmpty(oldFormData)) {
                            JSONObject jsonObject = oldFormData.getDesformData();
                            valueOld = jsonObject.get(conditionField);
                        }
                        if (!oConvertUtils.isEqual(valueNew, valueOld)) {
                            log.info("发现 字段【{}】有更新，valueNew={}，valueOld={}", conditionField, valueNew, valueOld);
                            isTrigger = true;
                            break;
                        }else {
                            log.info("忽略 字段【{}】无更新，valueNew={}，valueOld={}", conditionField, valueNew, valueOld);
                        }
                        //根据新值、老值，判断是否触发条件
                    }
                    // With watched fields but no change, no signal is sent; with no watched
                    // fields, any update goes on to the condition check.
                    if (!isTrigger) {
                        log.info("不满足字段更新触发条件，值对比未更新! ");
                        log.info("===================================开始节点，触发字段变更逻辑===================================End=================================== >");
                        return null;
                    }
                }
            }
            //三、校验触发条件
            log.info("===================================开始节点，触发字段变更逻辑===================================End=================================== >");
            log.info("");
            log.info("===================================开始节点，触发条件逻辑===================================Start=================================== >");
            String startCondition = childAttr.getStartCondition();
            // The start condition is checked by querying storage for this record with the
            // condition items added; an empty result means the record does not match.
            List<DesignFormData> list = queryDataByStartConditionAndFormData(startCondition, formKey, dataId, action);
            if (ObjectUtils.isEmpty(list)) {
                log.info("匹配不到数据，不满足触发条件！ startCondition={}，formKey={}, dataId={}", startCondition, formKey, dataId);
                log.info("===================================开始节点，触发条件逻辑===================================End=================================== >");
                return null;
            }
            log.info("满足触发条件，进入流程触发！ startCondition={}，formKey={}, dataId={}", startCondition, formKey, dataId);
            // The MD5 of the raw condition JSON is appended only when it parses to at least one
            // group, so a full name looks like formKey:action:<fieldsMd5>:<conditionMd5>.
            List<ConditionGroup> groups = JSONObject.parseArray(startCondition, ConditionGroup.class);
            if (ObjectUtils.isNotEmpty(groups)) {
                String conditionKey = Md5Util.md5Encode(startCondition,"utf-8");
                signalName = signalName + ":" + conditionKey;
                log.debug("信号名称, signalName={}",signalName);
            }
            log.info("===================================开始节点，触发条件逻辑===================================End=================================== >");
        }
        //使用流程表单配置的信号名称
        if (ObjectUtils.isNotEmpty(extActProcessForm.getStartSignalName())) {
            signalName = extActProcessForm.getStartSignalName();
        }
        return signalName;
    }

    /**
     * 根据触发条件、表单数据查询 数据
     *
     * @return
     */
    private List<DesignFormData> queryDataByStartConditionAndFormData(String startCondition, String formKey, String dataId, String action) {
        // Turns the condition JSON into a super query, or uses an empty one when that yields
        // nothing.
        DesformSuperQuery desformSuperQuery = minFlowUtils.getDesformSuperQuery(startCondition);
        if (ObjectUtils.isEmpty(desformSuperQuery)) {
            desformSuperQuery = new DesformSuperQuery();
        }
        log.info("---开始节点触发条件，查询规则： {} ", desformSuperQuery.getMatchType());
        log.info("---开始节点触发条件，查询条件： {} ", desformSuperQuery.toString());

        minFlowUtils.replaceStartCondition(formKey, dataId, desformSuperQuery);
        //关联查询当前的数据
        SuperQueryItem superQueryItem = new SuperQueryItem("", "_id", dataId , QueryRuleEnum.EQ);
        desformSuperQuery.getQueryItems().add(superQueryItem);

        Query query = DesformQueryUtils.fillMongoQuery(desformSuperQuery);
        log.info("mongodb 查询条件，desformCode：{}，query：{}", formKey, query);
        // Each raw document from the form-key collection is wrapped as DesignFormData for that
        // form.
        List<DesignFormData> list = mongoTemplate.find(query, Document.class, formKey).stream().map(document -> new DesignFormData(formKey, document)).collect(Collectors.toList());
        log.info("---开始节点触发条件，查询结果 size ：{}", list.size());
        log.info("---开始节点触发条件，查询结果 data ：{}", list.toString());
        return list;
    }

    /**
     * 根据触发条件查询 数据
     *
     * @param startCondition
     * @param formKey
     * @return
     */
    private List<DesignFormData> queryDataByStartCondition(String startCondition, String formKey) {
        // Same parsing as queryDataByStartConditionAndFormData, but the result covers all matching
        // records in the form instead of one.
        DesformSuperQuery desformSuperQuery = minFlowUtils.getDesformSuperQuery(startCondition);
        if (ObjectUtils.isEmpty(desformSuperQuery)) {
            desformSuperQuery = new DesformSuperQuery();
        }
        log.info("---开始节点触发条件，查询规则： {} ", desformSuperQuery.getMatchType());
        log.info("---开始节点触发条件，查询条件： {} ", desformSuperQuery.toString());
        //只查询未删除的数据
        desformSuperQuery.setMatchType(MatchTypeEnum.AND);
        SuperQueryItem delQueryItem = new SuperQueryItem(WidgetTypes.INTEGER.getType(), "del_flag", "0", QueryRuleEnum.EQ);
        desformSuperQuery.getQueryItems().add(delQueryItem);

        Query query = DesformQueryUtils.fillMongoQuery(desformSuperQuery);
        log.info("mongodb 查询条件，desformCode：{}，query：{}", formKey, query);
        List<DesignFormData> list = mongoTemplate.find(query, Document.class, formKey).stream().map(document -> new DesignFormData(formKey, document)).collect(Collectors.toList());
        log.info("---开始节点触发条件，查询结果 size ：{}", list.size());
        log.info("---开始节点触发条件，查询结果 data ：{}", list.toString());
        return list;
    }


    /**
     * Flowable records the authenticated user as the process starter. The broadcast passes params
     * as variables to every signal start event and waiting subscription with this name.
     */
    public void signalEventReceived(String signalName, String userid, BaseMap params, Boolean useMq) {
        log.info(" ---- 调用flowable api触发流程 ---- ");
        identityService.setAuthenticatedUserId(userid);
        runtimeService.signalEventReceived(signalName, params);
    }


    /**
     * 按同步 日期字段触发的定时任务
     * 注意：停用的流程不生成作业
     * 注意：仅部署过的流程才生成
     *
     * @param action
     * @param formKey
     * @param dataId
     */
    public void syncRegisterDateFieldTriggerProcessJob(String action, String formKey, String dataId) {
        // Only processes returned for this form are considered, and of those only date-field
        // processes that have a trigger field, are switched on and have been deployed.
        List<ExtActProcess> list = flowTimerJobMapper.selectHasJobProcess(formKey);
        if (ObjectUtils.isNotEmpty(list)) {
            for (ExtActProcess extActProcess : list) {
                String startType = extActProcess.getStartType();
                if (StartTypeEnums.dateFieldEvent.name().equals(startType)) {
                    ExtActProcessNode extActProcessNode = processUtils.getExtActProcessNode(extActProcess.getId(), "start");
                    String nodeConfig = extActProcessNode.getNodeConfigJson();
                    ChildAttr childAttr = JSON.parseObject(nodeConfig, ChildAttr.class);
                    String triggerField = childAttr.getTriggerField();
                    if (oConvertUtils.isEmpty(triggerField)) {
                        continue;
                    }

                    if (Integer.valueOf(0).equals(extActProcess.getOpenStatus())) {
                        continue;
                    }
                    if (oConvertUtils.isEmpty(extActProcess.getProcessDeployTime())) {
                        continue;
                    }

                    String processKey = extActProcess.getProcessKey();
                    log.info("formKey={} , dataId={}", formKey, dataId);
                    // The stored record is loaded once per process and used by both the add and
                    // update branches.
                    DesignFormData designFormData = minFlowUtils.getDesignFormData(formKey, dataId);
                    log.info("minFlowUtils 查询表单数据 = {}", designFormData);
                    // Action is matched by substring, so a string containing several of add,
                    // delete and update runs each matching branch in that order.
                    if (StringUtil.isNotEmpty(action)) {
                        if (action.contains("add")) {
                            //添加调度配置
                            minFlowUtils.addTimerJob(designFormData, childAttr, processKey);
                        }
                        if (action.contains("delete")) {
                            //删除
                            Map<String, Object> timerJob = minFlowUtils.getTimerJob(processKey, dataId, triggerField);
                            if (ObjectUtils.isNotEmpty(timerJob)) {
                                String jobId = oConvertUtils.getString(MapUtil.getStr(timerJob, "ID_"), MapUtil.getStr(timerJob, "id_"));
                                managementService.deleteTimerJob(jobId);
                            }
                        }
                        // Update removes the record's current job before adding one from the new
                        // data, so a changed date replaces the schedule instead of adding a second
                        // job.
                        if (action.contains("update")) {
                            //先删除旧的定时作业
                            Map<String, Object> timerJob = minFlowUtils.getTimerJob(processKey, dataId, triggerField);
                            if (ObjectUtils.isNotEmpty(timerJob)) {
                                String jobId = oConvertUtils.getString(MapUtil.getStr(timerJob, "ID_"), MapUtil.getStr(timerJob, "id_"));
                                managementService.deleteTimerJob(jobId);
                            }
                            //更新数据添加调度配置
                            minFlowUtils.addTimerJob(designFormData, childAttr, processKey);
                        }
                    }
                }
            }
        }
    }


}
