/*
 * Bulk process operations keyed by a low-code app id, plus three start and draft entry points that
 * forward to the extension process service. Each batch method loads the ExtActProcess rows whose
 * low app id matches and then handles them one by one. Deletion goes through the process service,
 * closing passes each process key to c, and activation combines a database status update with
 * Flowable's repository. Activation contains each process's failure, while deletion and closing
 * let the first exception end the loop.
 */
package org.jeecg.modules.extbpm.process.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.List;

import org.flowable.engine.RepositoryService;
import org.flowable.engine.repository.ProcessDefinition;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.bpm.api.IBpmBaseExtApi;
import org.jeecg.common.miniflow.ISignalProcessStartApi;
import org.jeecg.modules.extbpm.process.entity.ExtActProcess;
import org.jeecg.modules.extbpm.process.service.IExtActProcessService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * @Description: 流程基础扩展接口实现
 */
@Component("bpmBaseExtApiImpl")
public class BpmBaseExtApiImpl implements IBpmBaseExtApi {

	private static final Logger logger = LoggerFactory.getLogger(BpmBaseExtApiImpl.class);
	@Autowired
	private IExtActProcessService extActProcessService;
	
	@Autowired
    private org.jeecg.modules.bpm.service.a.b actProcessService;
	
	/**
	 * Resolved lazily, so a missing bean shows up as NoSuchBeanDefinitionException at the first
	 * call inside batchActivateProcessByAppId rather than at startup, and that method catches it.
	 */
	@Lazy
	@Autowired
	private ISignalProcessStartApi signalProcessStartApi;

    @Autowired
	protected RepositoryService repositoryService;

    public Result<String> startMutilProcess(String flowCode, String id, String formUrl,
                                            String formUrlMobile, String username, String jsonData) throws Exception {
        return extActProcessService.startMutilProcessReturnResult(flowCode, id, formUrl, formUrlMobile, jsonData, username);
    }

    public Result<String> startDesFormMutilProcess(String flowCode, String id, String formUrl,
                                                   String formUrlMobile, String username, String jsonData) throws Exception {
        return extActProcessService.startDesFormMutilProcessReturnResult(flowCode, id, formUrl, formUrlMobile, jsonData, username);
    }

    public Result<String> saveMutilProcessDraft(String flowCode, String id, String formUrl,
                                                String formUrlMobile, String username, String jsonData) throws Exception {
        return extActProcessService.saveMutilProcessDraftReturnResult(flowCode, id, formUrl, formUrlMobile, username);
    }

	@Override
	public Boolean batchDeleteProcessByAppId(String appId) throws Exception {
		// Loads every column except processXml and processJson, so the records passed to
		// deleteProcess carry neither field.
		LambdaQueryWrapper<ExtActProcess> queryWrapper = new LambdaQueryWrapper<ExtActProcess>()
				.select(ExtActProcess.class, i -> !i.getProperty().equals("processXml") && !i.getProperty().equals("processJson"));
		queryWrapper.eq(ExtActProcess::getLowAppId,appId);
		List<ExtActProcess> processList = extActProcessService.list(queryWrapper);
		// An exception from deleteProcess ends the loop and propagates, leaving later processes in
		// the list untouched.
		for (ExtActProcess process : processList) {
			extActProcessService.deleteProcess(process);
		}
		return true;
	}

	public Boolean batchCloseProcessByAppId(String appId) throws Exception {
		LambdaQueryWrapper<ExtActProcess> queryWrapper = new LambdaQueryWrapper<ExtActProcess>();
		queryWrapper.eq(ExtActProcess::getLowAppId,appId);
		List<ExtActProcess> processList = extActProcessService.list(queryWrapper);
		// Called once per matching row, so rows sharing a process key cause repeated calls, and
		// any exception stops the loop.
		for (ExtActProcess process : processList) {
			actProcessService.c(process.getProcessKey());
		}
		return true;
	}

	/**
	 * 批量发布流程
	 * @param appId 应用id
	 */
	@Override
	public Boolean batchActivateProcessByAppId(String appId) throws Exception {
		LambdaQueryWrapper<ExtActProcess> queryWrapper = new LambdaQueryWrapper<ExtActProcess>();
		queryWrapper.eq(ExtActProcess::getLowAppId,appId);
		List<ExtActProcess> processList = extActProcessService.list(queryWrapper);
		for (ExtActProcess process : processList) {
			try {
				// 1. 保存为激活状态
				ExtActProcess extActProcess = new ExtActProcess();
				extActProcess.setOpenStatus(Integer.parseInt("1"));
				// Updates every row sharing this process key, not only the record found by app id.
				LambdaQueryWrapper<ExtActProcess> updateWrapper = new LambdaQueryWrapper<ExtActProcess>();
				updateWrapper.eq(ExtActProcess::getProcessKey, process.getProcessKey());
				extActProcessService.update(extActProcess, updateWrapper);
				
				//查找判断逻辑是否已经存在流程
				ProcessDefinition processDefinition = repositoryService.createProcessDefinitionQuery().processDefinitionKey(process.getProcessKey()).latestVersion().singleResult();
				// Only the latest deployed version is checked. If it exists, it is reactivated
				// only when suspended, with true also activating its process instances and a null
				// date meaning immediately, and continue skips redeployment and timer resync.
				if(processDefinition!=null) {
					//此流程已经存在，则激活
					boolean rs = repositoryService.isProcessDefinitionSuspended(processDefinition.getId());
					if(rs) {
						repositoryService.activateProcessDefinitionById(processDefinition.getId(),true,null);
					}
					continue;
				}
				
				// 2. 重新部署
				extActProcessService.deployProcess(process);
				// 3. 重新设置定时器启动时间
				try {
					// Only the dateFieldEvent and timerEvent start types resynchronise their jobs;
					// any other value, including null, skips this step.
					String startType = process.getStartType();
					if("dateFieldEvent".equals(startType)){
						signalProcessStartApi.batchSyncDateFieldTriggerProcessJob(process.getProcessKey());
					} else if("timerEvent".equals(startType)) {
						signalProcessStartApi.setTimeTriggerProcessJobStartTime(process.getProcessKey());
					}
				}catch (NoSuchBeanDefinitionException e){
					logger.warn("非敲敲云零代码模式，不需要同步定时！");
				}
			} catch(Exception e) {
				// 不阻断批量操作
				logger.error("【激活应用流程】批量发布流程失败，流程key:{}，流程name:{}", process.getProcessKey(), process.getProcessName(), e);
			}
		}
		// Returns true even when some processes failed, which appear only in the error log.
		return true;
	}
	
}
