/*
 * Keeps the workflow's log rows (ExtActBpmLog) and copy records (ExtActTaskCc) for Flowable
 * processes. The two task-handling methods first turn a task's unnotified node notify configs into
 * copies, then write a log row with the approval opinion. saveTaskHandBpmLog also stores
 * attachments and, when private remarks are given, a private row through saveTaskPrivateLog.
 * taskCc, flowCc and taskCcAgent write one copy per comma-separated user name and pass each copy
 * to notifyCcUser, which emails users who have an address and then posts a system announcement.
 * Where an instance or task may already be gone, lookups fall back to history or to defaults.
 */
package org.jeecg.modules.extbpm.process.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StreamUtils;
import org.flowable.engine.HistoryService;
import org.flowable.engine.RepositoryService;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.TaskService;
import org.flowable.engine.history.HistoricProcessInstance;
import org.flowable.engine.repository.ProcessDefinition;
import org.flowable.engine.runtime.ProcessInstance;
import org.flowable.engine.task.Comment;
import org.flowable.task.api.Task;
import org.flowable.task.api.history.HistoricTaskInstance;
import org.jeecg.common.api.dto.message.BusTemplateMessageDTO;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.constant.enums.EmailTemplateEnum;
import org.jeecg.common.constant.enums.SysAnnmentTypeEnum;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.bpm.util.BpmProcessXmlUtil;
import org.jeecg.modules.extbpm.process.entity.ExtActBpmFile;
import org.jeecg.modules.extbpm.process.entity.ExtActBpmLog;
import org.jeecg.modules.extbpm.process.entity.ExtActCcConfig;
import org.jeecg.modules.extbpm.process.entity.ExtActTaskCc;
import org.jeecg.modules.extbpm.process.entity.ExtActTaskNotification;
import org.jeecg.modules.extbpm.process.mapper.ExtActBpmFileMapper;
import org.jeecg.modules.extbpm.process.mapper.ExtActBpmLogMapper;
import org.jeecg.modules.extbpm.process.mapper.ExtActCc2ConfigMapper;
import org.jeecg.modules.extbpm.process.mapper.ExtActTaskCcMapper;
import org.jeecg.modules.extbpm.process.operator.BpmPrivateType;
import org.jeecg.modules.extbpm.process.service.IExtActBpmLogService;
import org.jeecg.modules.extbpm.util.BpmNotifyUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * 流程日志服务（流程日志、私有意见、抄送通知）
 */
@Slf4j
@Service("extActBpmLogService")
public class ExtActBpmLogServiceImpl extends ServiceImpl<ExtActBpmLogMapper, ExtActBpmLog> implements IExtActBpmLogService {

	@Lazy
	@Autowired
	private ISysBaseAPI sysBaseAPI;
	@Autowired
	private ExtActTaskCcMapper extActTaskCcMapper;
	@Autowired
	private ExtActBpmFileMapper extActBpmFileMapper;
	/**
	 * Reads and updates ExtActCcConfig rows, which are the node notify configs.
	 */
	@Autowired
	private ExtActCc2ConfigMapper extActCcConfigMapper;
	
	@Autowired
	protected RuntimeService runtimeService;
	@Autowired
    protected HistoryService historyService;
	@Autowired
    protected TaskService taskService;
	@Autowired
    protected RepositoryService repositoryService;
	/**
	 * Used only to store the login tokens that go into copy emails.
	 */
	@Autowired
	protected RedisUtil redisUtil;

	/**
	 * map may be null; its keys ccUserIds, reason and fileList are read as text. The steps run in
	 * this order: config copies, submitted copies, default opinion, public log with attachments,
	 * then the private log.
	 */
	@Override
	public void saveTaskHandBpmLog(String username, Map map, Task task, String processInstanceId, String remarks,String rejectNode,String privateRemarks) {
		//将待办转为已办，添加流程日志
		LoginUser user = sysBaseAPI.getUserByName(username);
		
		//------------------------------------------
		//查询当前任务尚未通知的节点知会配置，并记录抄送
		//------------------------------------------
		LambdaQueryWrapper<ExtActCcConfig> queryWrapperConfig = new LambdaQueryWrapper<ExtActCcConfig>();
		// Matches this task's configs of notify type "task" whose izSignTaskNotified is still 0.
		// Only the three selected columns are filled on the results.
		queryWrapperConfig.eq(ExtActCcConfig::getTaskId, task.getId());
		queryWrapperConfig.eq(ExtActCcConfig::getNotifyType, "task");
		queryWrapperConfig.eq(ExtActCcConfig::getIzSignTaskNotified, 0);
		queryWrapperConfig.select(ExtActCcConfig::getNotifyPerson, ExtActCcConfig::getRemarks,ExtActCcConfig::getId);
		List<ExtActCcConfig> extActCcConfigList =  extActCcConfigMapper.selectList(queryWrapperConfig);
		if(extActCcConfigList!=null && extActCcConfigList.size()>0){
			for(ExtActCcConfig extActCcConfig : extActCcConfigList){
				//如果抄送人不为空则获取提交的抄送人 存起来
				if(oConvertUtils.isNotEmpty(extActCcConfig.getNotifyPerson())){
					log.debug("知会逻辑，获取节点知会配置 taskid={}, ccConfigId={}, ccUserNames = {}", task.getId(), extActCcConfig.getId(), extActCcConfig.getNotifyPerson());
					// Passing the config id ties each copy to the config that caused it, and the
					// config's remarks become the notice title.
					this.taskCc(extActCcConfig.getNotifyPerson(),extActCcConfig.getId(), task, username,extActCcConfig.getRemarks());
					//更新知会记录状态
					ExtActCcConfig updateExtActCcConfig = new ExtActCcConfig();
					updateExtActCcConfig.setStatus("1");
					// The update takes its conditions from the same wrapper, so it sets status "1"
					// on every row those conditions match. izSignTaskNotified stays 0.
					extActCcConfigMapper.update(updateExtActCcConfig , queryWrapperConfig);
				}
			}
		}
		
		//如果提交了抄送人则记录抄送
		String ccUserNames = oConvertUtils.getString(map!=null?map.get("ccUserIds"):null);
		// ccUserIds holds comma-separated user names sent with the task. These copies carry no
		// config id.
		if(oConvertUtils.isNotEmpty(ccUserNames)) {
			this.taskCc(ccUserNames,null, task, username,"流程任务抄送");
		}
		//------------------------------------------
		
		String reason = oConvertUtils.getString(map!=null?map.get("reason"):null);
		
		//1. 未驳回且未填写任何意见时，默认填写同意
		//2. 驳回且未填写审批意见和私有意见时，默认填写退回
		if(oConvertUtils.isEmpty(rejectNode) && oConvertUtils.isEmpty(reason) && oConvertUtils.isEmpty(remarks)&& oConvertUtils.isEmpty(privateRemarks)){
			//同意
			reason = "同意";
		}
		else if(oConvertUtils.isNotEmpty(rejectNode) && oConvertUtils.isEmpty(reason) && oConvertUtils.isEmpty(privateRemarks)){
			//退回
			reason = "退回";
		}
		
		// After the defaults above, reason is empty only when private remarks came without a
		// reason. If remarks are also empty, no public row is written. Example: a reject with only
		// privateRemarks writes just the private row, and a reject with remarks but no reason
		// writes "退回 | remarks".
		if(oConvertUtils.isNotEmpty(reason) || oConvertUtils.isNotEmpty(remarks)){
			
			// Null once the process has ended, which leaves the business key and process name
			// unset on the row.
			ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
			
			ExtActBpmLog bpmlog = new ExtActBpmLog();
			if(processInstance!=null) {
				bpmlog.setBusinessKey(processInstance.getBusinessKey());
				bpmlog.setProcName(processInstance.getName());
			}
			
			// Uses the task's completion time from history, so the row shows when the task was
			// handled. It falls back to now when history has no end time.
			bpmlog.setOpTime(this.getTaskEndTime(task));
			bpmlog.setOpUserId(username);
			if(user!=null) {
				bpmlog.setOpUserName(user.getRealname());
			}
			bpmlog.setProcInstId(processInstanceId);
			
			//驳回说明追加到意见后
			if(oConvertUtils.isNotEmpty(remarks)) {
				reason = reason + " | "+remarks;	
			}
			
				bpmlog.setRemarks(reason);
				bpmlog.setTaskDefKey(task.getTaskDefinitionKey());
				bpmlog.setTaskId(task.getId());
				bpmlog.setTaskName(task.getName());
			// Has to come before saveBpmLogFiles, which links each file to bpmlog's id.
			baseMapper.insert(bpmlog);
			//保存日志附件
			String fileList = oConvertUtils.getString(map!=null?map.get("fileList"):null);
			// fileList is the text of a JSON array; an empty value means no files.
			this.saveBpmLogFiles(bpmlog.getId(),fileList);
		}

		//如果填写了私有意见，则存储私有意见
		if(oConvertUtils.isNotEmpty(privateRemarks)){
			// Finds who last handled the reject target node. The result is null when rejectNode is
			// empty, when the node is not in the process definition, or when no finished task
			// there has an assignee. The definition id is passed as processKey.
			String rejectNodeHandlerUser = getLatestHistoricNodeAssignee(task.getProcessDefinitionId(), task.getProcessInstanceId(), rejectNode);
			// The private row uses the reject node key as privateTaskId and sets no timeout.
			this.saveTaskPrivateLog(username,task,processInstanceId,privateRemarks,rejectNode, BpmPrivateType.REJECT,null,rejectNodeHandlerUser);
		}
	}

	/**
	 * Writes one row per call, timed now, with the private fields next to the usual process and
	 * task fields. privateType must not be null, because its value is always read.
	 */
	@Override
	public void saveTaskPrivateLog(String username, Task task, String processInstanceId, String remarks ,String privateTaskId,BpmPrivateType privateType,Integer privateHandleTimeout,String privateTaskUserName) {
		ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
		ExtActBpmLog rejectLog = new ExtActBpmLog();
		if(processInstance!=null) {
			rejectLog.setBusinessKey(processInstance.getBusinessKey());
			rejectLog.setProcName(processInstance.getName());
		}
		rejectLog.setOpTime(new Date());
		
		rejectLog.setOpUserId(username);
		// An empty username leaves opUserName unset, and an unknown one is shown as the raw
		// username.
		if(oConvertUtils.isNotEmpty(username)) {
			LoginUser user = sysBaseAPI.getUserByName(username);
			if(user!=null) {
				rejectLog.setOpUserName(user.getRealname());
			}else {
				rejectLog.setOpUserName(username);
			}
		}
		rejectLog.setProcInstId(processInstanceId);
		rejectLog.setRemarks(remarks);
		rejectLog.setTaskId(task.getId());
		rejectLog.setTaskDefKey(task.getTaskDefinitionKey());
		rejectLog.setTaskName(task.getName());

		rejectLog.setPrivateTaskId(privateTaskId);
		rejectLog.setPrivateTaskUsers(privateTaskUserName);
		rejectLog.setPrivateType(privateType.getValue());
		// A null, zero or negative timeout leaves the timeout column unset.
		if(privateHandleTimeout !=null && privateHandleTimeout > 0){
			rejectLog.setPrivateHandleTimeout(privateHandleTimeout);
		}

		baseMapper.insert(rejectLog);
	}

	/**
	 * task may be null. The instance's active task is then looked up, and the row is still written
	 * without task fields if none is found.
	 */
	@Override
	public void saveTaskLog(String username, Task task, String processInstanceId, String comment) {
		//每次都插入一条新的日志记录
		
		ExtActBpmLog taskLog = new ExtActBpmLog();
		if(oConvertUtils.isEmpty(username)) {
			// Needs a current HTTP request that carries a token. The name found here is also used
			// for the user lookup below.
			username = JwtUtil.getUserNameByToken(SpringContextUtils.getHttpServletRequest());
		}
		ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
		LoginUser user = sysBaseAPI.getUserByName(username);
		if(processInstance!=null) {
			taskLog.setBusinessKey(processInstance.getBusinessKey());
			taskLog.setProcName(processInstance.getName());
		}
		taskLog.setOpTime(new Date());
		taskLog.setOpUserId(username);
		if(user!=null) {
			taskLog.setOpUserName(user.getRealname());
		}
		taskLog.setProcInstId(processInstanceId);
		taskLog.setRemarks(comment);
		//如果task为空，则按照流程实例ID获取活跃任务
		if(task == null){
			// singleResult() 异常时不直接失败，降级尝试取第一条活跃 task
			try {
				// Flowable's singleResult throws when more than one task matches, for example on
				// parallel branches. The fallback then takes the first active task.
				task = taskService.createTaskQuery().processInstanceId(processInstanceId).active().singleResult();
			} catch (Exception ex) {
				log.warn("[saveTaskLog] active task singleResult 异常，降级 listPage 取第一条 procInstId={}, err={}", processInstanceId, ex.getMessage());
				try {
					List<Task> activeTasks = taskService.createTaskQuery().processInstanceId(processInstanceId).active().listPage(0, 1);
					task = (activeTasks == null || activeTasks.isEmpty()) ? null : activeTasks.get(0);
				} catch (Exception ex2) {
					// If both lookups fail, task stays null; the error is logged, not thrown.
					log.warn("[saveTaskLog] active task listPage 也异常 procInstId={}, err={}", processInstanceId, ex2.getMessage());
				}
			}
		}
		if(task!=null) {
			taskLog.setTaskDefKey(task.getTaskDefinitionKey());
			taskLog.setTaskId(task.getId());
			taskLog.setTaskName(task.getName());
		}
		baseMapper.insert(taskLog);
	}
	
	/**
	 * 加签任务处理日志
	 * 1.处理加签前任务的节点知会配置，记录抄送并标记为已通知
	 * 2.记录流程日志
	 */
	@Override
	public void saveAddSignTaskHandBpmLog(String username, String reason,Task task,String beforeSignTaskId, String processInstanceId, String rejectDescription) {
		//将待办转为已办，添加流程日志
		LoginUser user = sysBaseAPI.getUserByName(username);
		
		//------------------------------------------
		//查询加签前任务尚未通知的节点知会配置，并记录抄送
		//------------------------------------------
		LambdaQueryWrapper<ExtActCcConfig> queryWrapperConfig = new LambdaQueryWrapper<ExtActCcConfig>();
		// Configs come from the task before the add-sign (beforeSignTaskId), while the copies and
		// the log describe the current task, which must not be null.
		queryWrapperConfig.eq(ExtActCcConfig::getTaskId, beforeSignTaskId);
		queryWrapperConfig.eq(ExtActCcConfig::getNotifyType, "task");
		queryWrapperConfig.eq(ExtActCcConfig::getIzSignTaskNotified, 0);
		queryWrapperConfig.select(ExtActCcConfig::getNotifyPerson, ExtActCcConfig::getRemarks,ExtActCcConfig::getId);
		List<ExtActCcConfig> extActCcConfigList =  extActCcConfigMapper.selectList(queryWrapperConfig);
		if(extActCcConfigList!=null && extActCcConfigList.size()>0){
			for(ExtActCcConfig extActCcConfig : extActCcConfigList){
				//如果抄送人不为空则获取提交的抄送人 存起来
				if(oConvertUtils.isNotEmpty(extActCcConfig.getNotifyPerson())){
					log.info("知会逻辑，获取节点知会配置 taskid={}, ccConfigId={}, ccUserNames = {}", task.getId(), extActCcConfig.getId(), extActCcConfig.getNotifyPerson());
					this.taskCc(extActCcConfig.getNotifyPerson(),extActCcConfig.getId(), task, username,extActCcConfig.getRemarks());
					//更新知会记录状态
					ExtActCcConfig updateExtActCcConfig = new ExtActCcConfig();
					updateExtActCcConfig.setStatus("1");
					// Setting izSignTaskNotified to 1 keeps these configs out of later queries,
					// because both config queries in this class filter on 0.
					updateExtActCcConfig.setIzSignTaskNotified(1);//标记加签已通知
					extActCcConfigMapper.update(updateExtActCcConfig , queryWrapperConfig);
				}
			}
		}
		//------------------------------------------
		
		ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
		ExtActBpmLog bpmlog = new ExtActBpmLog();
		if(processInstance!=null) {
			bpmlog.setBusinessKey(processInstance.getBusinessKey());
			bpmlog.setProcName(processInstance.getName());
		}
		bpmlog.setOpTime(this.getTaskEndTime(task));
		bpmlog.setOpUserId(username);
		if(user!=null) {
			bpmlog.setOpUserName(user.getRealname());
		}
		bpmlog.setProcInstId(processInstanceId);
		if(oConvertUtils.isNotEmpty(rejectDescription)) {
			// Example: reason "同意" with description "x" becomes "同意       『 x 』". Unlike
			// saveTaskHandBpmLog, this method writes the row even when reason is empty.
			reason = reason + "       "+"『 "+rejectDescription+" 』";
		}
		bpmlog.setRemarks(reason);
		bpmlog.setTaskDefKey(task.getTaskDefinitionKey());
		bpmlog.setTaskId(task.getId());
		bpmlog.setTaskName(task.getName());
		baseMapper.insert(bpmlog);
	}
	
	/**
	 * 根据流程流程实例ID，获取ActBpmLog集合
	 */
	@Override
	public List<ExtActBpmLog> getBpmLogsbyProcessId(String processInstanceId) {
		// No order is set, so rows come back in the database's order.
		LambdaQueryWrapper<ExtActBpmLog> queryWrapper = new LambdaQueryWrapper<ExtActBpmLog>();
		queryWrapper.eq(ExtActBpmLog::getProcInstId, processInstanceId);
		return baseMapper.selectList(queryWrapper);
	}
	
	
	
	/**
	 * Each array element is read as an object with fileName, filePath and fileSize, and one
	 * ExtActBpmFile row is written per element.
	 */
	private void saveBpmLogFiles(String bpmLogId, String fileList) {
		if(oConvertUtils.isNotEmpty(fileList)){
			JSONArray arr = JSONArray.parseArray(fileList);
			if (arr != null && arr.size() > 0) {
				for(int i=0;i<arr.size();i++) {
					ExtActBpmFile file = new ExtActBpmFile();
					JSONObject json = arr.getJSONObject(i);
					file.setBpmLogId(bpmLogId);
					file.setFileName(json.getString("fileName"));
					file.setFilePath(json.getString("filePath"));
					file.setFileSize(json.getString("fileSize"));
					extActBpmFileMapper.insert(file);
				}
			}
		}
	}

	/**
	 * 抄送逻辑
	 * @param ccUserNames
	 * @param ccConfigId 可为空，节点配置发起的知会，ID必须不为空
	 * @param task
	 * @param username
	 * @param noticeTitle
	 */
	@Override
	public void taskCc(String ccUserNames, String ccConfigId, Task task, String username, String noticeTitle) {
		if(oConvertUtils.isEmpty(ccUserNames)){
			return;
		}
		// Names are split on commas as given, with no trimming or removal of repeats, so a name
		// listed twice gets two copies and two notices.
		String[] ccUserNameArr = ccUserNames.split(",");
		ExtActTaskCc taskCcEntity = null;
		for (String ccUserName : ccUserNameArr) {
			taskCcEntity = new ExtActTaskCc();
			// 0 marks the copy as unread.
			taskCcEntity.setReadFlag(0);
			taskCcEntity.setProcDefId(task.getProcessDefinitionId());
			taskCcEntity.setProcInstId(task.getProcessInstanceId());
			taskCcEntity.setExecutionId(task.getExecutionId());
			taskCcEntity.setTaskDefKey(task.getTaskDefinitionKey());
			taskCcEntity.setTaskId(task.getId());
			taskCcEntity.setTaskName(task.getName());
			taskCcEntity.setFromUserName(username);
			// Null for copies a user picked by hand; set when a node notify config started the
			// copy.
			taskCcEntity.setCcConfigId(ccConfigId);
			taskCcEntity.setCcUserName(ccUserName);
			if(oConvertUtils.isNotEmpty(noticeTitle)) {
				taskCcEntity.setRemarks(noticeTitle);
			}
			extActTaskCcMapper.insert(taskCcEntity);
			// Runs after the insert so the notice can carry the copy's id, which serves as the
			// announcement's business id and goes into its link.
			this.notifyCcUser(username,taskCcEntity,noticeTitle);
		}
	}

	/**
	 * 按流程实例进行抄送
	 * @param ccUserNames
	 * @param ccConfigId 可为空，节点配置发起的知会，ID必须不为空
	 * @param processInstanceId
	 * @param username
	 * @param noticeTitle
	 */
	@Override
	public void flowCc(String ccUserNames, String ccConfigId, String processInstanceId, String username, String noticeTitle) {
		// Copies a whole process rather than a task, so no task id, key or name is set.
		if(oConvertUtils.isEmpty(ccUserNames)){
			return;
		}
		String[] ccUserNameArr = ccUserNames.split(",");
		ExtActTaskCc taskCcEntity = null;
		for (String ccUserName : ccUserNameArr) {
			taskCcEntity = new ExtActTaskCc();
			taskCcEntity.setReadFlag(0);
			// Queried again for each name. The instance has to be running, because its definition
			// id is read without a null check.
			ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
			
			taskCcEntity.setProcDefId(processInstance.getProcessDefinitionId());
			taskCcEntity.setProcInstId(processInstanceId);
			// The execution id is set to the process instance id.
			taskCcEntity.setExecutionId(processInstance.getId());
			taskCcEntity.setFromUserName(username);
			taskCcEntity.setCcUserName(ccUserName);
			taskCcEntity.setCcConfigId(ccConfigId);
			if(oConvertUtils.isNotEmpty(noticeTitle)) {
				taskCcEntity.setRemarks(noticeTitle);
			}
			extActTaskCcMapper.insert(taskCcEntity);
			this.notifyCcUser(username,taskCcEntity,noticeTitle);
		}
	}

	/**
	 * 代理任务抄送
	 * @param task
	 * @param ccUserNames
	 * @param username
	 * @param noticeTitle
	 */
	@Override
	public void taskCcAgent(Task task, String ccUserNames, String username, String noticeTitle) {
		// Works like taskCc, except that no config id is set and izAgent is 1, which marks the
		// copy as an agent's.
		if(oConvertUtils.isEmpty(ccUserNames)){
			return;
		}
		String[] ccUserNameArr = ccUserNames.split(",");
		ExtActTaskCc taskCcEntity = null;
		for (String ccUserName : ccUserNameArr) {
			taskCcEntity = new ExtActTaskCc();
			taskCcEntity.setReadFlag(0);
			taskCcEntity.setProcDefId(task.getProcessDefinitionId());
			taskCcEntity.setProcInstId(task.getProcessInstanceId());
			taskCcEntity.setExecutionId(task.getExecutionId());
			taskCcEntity.setTaskDefKey(task.getTaskDefinitionKey());
			taskCcEntity.setTaskId(task.getId());
			taskCcEntity.setTaskName(task.getName());
			taskCcEntity.setFromUserName(username);
			taskCcEntity.setCcUserName(ccUserName);
			if(oConvertUtils.isNotEmpty(noticeTitle)) {
				taskCcEntity.setRemarks(noticeTitle);
			}
			taskCcEntity.setIzAgent(CommonConstant.STATUS_1_INT);
			extActTaskCcMapper.insert(taskCcEntity);
			this.notifyCcUser(username,taskCcEntity,noticeTitle);
		}
	}

	/**
	 * 通知抄送人
	 * @param username
	 * @param taskCcEntity
	 * @param noticeTitle
	 */
	private void notifyCcUser(String username,ExtActTaskCc taskCcEntity,String noticeTitle) {
		// Default title, used for the email subject, the remark and the announcement.
		if(oConvertUtils.isEmpty(noticeTitle)){
			noticeTitle = "流程抄送任务";
		}
		// A user who cannot be found gets no email but still gets the announcement.
		LoginUser user = sysBaseAPI.getUserByName(taskCcEntity.getCcUserName());
		String processDefinitionName = null;
		// Takes the process name from the running instance and falls back to history. The name
		// stays null when neither is found.
		ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(taskCcEntity.getProcInstId()).singleResult();
		if(processInstance!=null) {
			processDefinitionName = processInstance.getProcessDefinitionName();
		}else {
			HistoricProcessInstance historicProcessInstance = historyService.createHistoricProcessInstanceQuery().processInstanceId(taskCcEntity.getProcInstId()).singleResult();
			if(historicProcessInstance!=null) {
				processDefinitionName = historicProcessInstance.getProcessDefinitionName();
			}
		}
		
		// Email goes out only when the recipient has an address. Any failure here is logged and
		// does not stop the announcement below.
		if(user!=null && user.getEmail()!=null) {
			//1.邮件通知
			log.info("--------抄送，推送邮件通知----------");
			try {
				JSONObject mp = new JSONObject();
				mp.put("bpm_name", processDefinitionName);
				mp.put("bpm_task", taskCcEntity.getTaskName());
				mp.put("remark", noticeTitle);
				mp.put("datetime", DateUtils.formatDateTime());

				ExtActTaskNotification extActTaskNotification= new ExtActTaskNotification();
				extActTaskNotification.setProcInstId(taskCcEntity.getProcInstId());
				extActTaskNotification.setTaskId(taskCcEntity.getTaskId());
				String msgAbstract = BpmNotifyUtil.buildCcMessage(processInstance, taskCcEntity);

				// Issues a login token for the recipient, which is built into the email body
				// together with the summary.
				String emailLoginToken = this.createEmailLoginToken(user.getUsername(), user.getPassword());
				mp.put("url", BpmNotifyUtil.buildEmailBody(mp, emailLoginToken, msgAbstract));

				sysBaseAPI.sendHtmlTemplateEmail(user.getEmail(), noticeTitle, EmailTemplateEnum.BPM_CC_EMAIL,mp);
			} catch (Exception e) {
				e.printStackTrace();
				log.error("--------邮件通知异常----------",e.getMessage());
			}
		}
		
		//2.系统公告通知
		log.info("--------抄送，推送系统公告通知----------");
		// The announcement is sent whether or not an email went out.
		Map mp = new HashMap();
		mp.put("bpm_name", processDefinitionName);
		mp.put("bpm_task", taskCcEntity.getTaskName());
		mp.put("remark", noticeTitle);
		mp.put("datetime", DateUtils.formatDateTime());

		mp.put("msg_abstract", BpmNotifyUtil.buildCcMessage(processInstance, taskCcEntity));
		// The link is added only while the process instance is still running.
		if(processInstance!=null) {
			mp.put("url", BpmNotifyUtil.buildTaskUrl(processInstance.getId(),taskCcEntity.getId(),taskCcEntity.getTaskDefKey()));
		}
		// The sender is the acting user and the receiver is the copied user; the template is
		// "bpm_cc", the type is BPM_VIEW and the business id is the copy's id.
		BusTemplateMessageDTO message = new BusTemplateMessageDTO(username,taskCcEntity.getCcUserName(),  "流程抄送提醒", mp,"bpm_cc",SysAnnmentTypeEnum.BPM_VIEW.getType(),taskCcEntity.getId());
		sysBaseAPI.sendBusTemplateAnnouncement(message);
	}

	/**
	 * 创建登录邮件 token
	 * @param username
	 * @param password
	 * @return token
	 */
	private String createEmailLoginToken(String username, String password) {
		//签发token并设置缓存有效时间
		String token = JwtUtil.sign(username, password);
		// Stores the token under a prefixed key with the token itself as the value, then gives
		// that key an expiry.
		redisUtil.set("prefix_user_token:" + token, token);
		redisUtil.expire("prefix_user_token:" + token, 302400L);
		return token;
	}

	/**
	 * Returns the full text of the last comment in the list Flowable gives for the task. Returns
	 * null when there is no comment or the lookup fails.
	 */
	@Override
	public String getTaskLastComment(String taskId) {
		try {
			// 获取该任务的所有审批意见
			List<Comment> comments = taskService.getTaskComments(taskId);

			// 处理无审批意见的情况
			if (comments == null || comments.isEmpty()) {
				log.debug("=====taskId={} 暂无审批意见=====", taskId);
				return null;
			}

			// 取最后一条意见（索引为size()-1，即倒数第一个）
			int lastCommentIndex = comments.size() - 1;
			if (lastCommentIndex < 0) {
				log.debug("=====taskId={} 暂无审批意见=====", taskId);
				return null;
			}
			Comment lastComment = comments.get(lastCommentIndex);

			// 提取意见关键信息
			String commentFullMsg = lastComment.getFullMessage();  // 审批意见内容
			String commentUserId = lastComment.getUserId();        // 审批人ID
			Date commentTime = lastComment.getTime();              // 审批时间

			// 打印日志辅助排查（含审批人、审批时间等，不影响功能）
			log.debug("=====taskId={} 的最后一条审批意见：审批人ID={}，审批时间={}，审批内容={}=====",
					taskId, commentUserId, DateUtils.formatDate(commentTime, "yyyy-MM-dd HH:mm:ss"), commentFullMsg);

			return commentFullMsg;
		} catch (Exception e) {
		log.error("获取任务审批意见失败，taskId={}", taskId, e);
		return null;
		}
	}

	/**
	 * 按流程定义的xml文件和节点编码进行判断
	 * @param processDefinitionKey 流程定义id
	 * @param taskKey userTask的Id
	 * @return 判断结果
	 */
	private boolean containsTaskKey(String processDefinitionKey, String taskKey) {
		// Reads the deployed BPMN XML of the definition with this id and checks it for a task with
		// the given key. This runs outside the caller's try, so its failures reach the caller.
		ProcessDefinition pd = repositoryService.getProcessDefinition(processDefinitionKey);
		InputStream resourceAsStream = repositoryService.getResourceAsStream(pd.getDeploymentId(), pd.getResourceName());
		String xmlString = StreamUtils.InputStreamTOString(resourceAsStream);
		return BpmProcessXmlUtil.containsTask(xmlString, taskKey);
	}

	/**
	 * 历史查询：通过流程实例ID和节点编码，获取最后一次完成该节点的任务的处理人
	 * @param processKey 流程定义id
	 * @param processInstanceId 流程实例ID
	 * @param taskDefinitionKey 节点编码
	 * @return 最后一次处理人的用户名，无记录则返回null
	 */
	public String getLatestHistoricNodeAssignee(String processKey,String processInstanceId, String taskDefinitionKey) {
		// 1. 校验核心参数（避免空指针，提前返回）
		if (oConvertUtils.isEmpty(processInstanceId) || oConvertUtils.isEmpty(taskDefinitionKey)) {
			return null;
		}

		// A key that is not in this definition returns null before any history query.
		boolean containNode = this.containsTaskKey(processKey, taskDefinitionKey);

		if (!containNode) {
			return null;
		}

		// 同一节点可能有多条已完成的历史任务，取列表按完成时间倒序处理
		try {
			// Finished tasks of this node, newest completion first.
			List<HistoricTaskInstance> historicTaskInstances = historyService.createHistoricTaskInstanceQuery()
					.processInstanceId(processInstanceId)    // 限定当前流程
					.taskDefinitionKey(taskDefinitionKey)    // 限定指定节点
					.finished()                              // 只查已完成的任务
					.orderByHistoricTaskInstanceEndTime()    // 按任务完成时间排序
					.desc()                                  // 降序 → 第一个就是最后一次处理
					.list();
			if (historicTaskInstances == null || historicTaskInstances.isEmpty()) {
				return null;
			}
			// 返回第一条有 assignee 的记录；没有则返回 null
			for (HistoricTaskInstance h : historicTaskInstances) {
				// Skips tasks without an assignee, so the newest task that has one gives the
				// result.
				if (oConvertUtils.isNotEmpty(h.getAssignee())) {
					return h.getAssignee();
				}
			}
			return null;
		} catch (Exception e) {
			log.warn("[getLatestHistoricNodeAssignee] 查询历史办理人异常 procInstId={} nodeKey={} err={}",
					processInstanceId, taskDefinitionKey, e.getMessage());
			return null;
		}
	}

	/**
	 * 取任务的实际完成时间（endTime），查询不到或失败时兜底用 new Date()。
	 */
	private Date getTaskEndTime(Task task) {
		// A task completed before this call has its end time in history. Otherwise, or if the
		// query fails, the current time is used.
		if (task != null) {
			try {
				HistoricTaskInstance histTask = historyService.createHistoricTaskInstanceQuery().taskId(task.getId()).singleResult();
				if (histTask != null && histTask.getEndTime() != null) {
					return histTask.getEndTime();
				}
			} catch (Exception e) {
				log.warn("[getTaskEndTime] 获取历史任务endTime失败 taskId={}, err={}", task.getId(), e.getMessage());
			}
		}
		return new Date();
	}
}
