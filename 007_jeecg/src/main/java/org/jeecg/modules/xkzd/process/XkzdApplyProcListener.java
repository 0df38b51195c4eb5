/*
 * Flowable execution callbacks, registered as the Spring bean xkzdApplyTreatProcListener, that
 * keep a tab_xkzd_flw row in step with its process instance. Each method resolves the row id from
 * process variables through getId, loads the row, changes it and writes it back with updateById.
 * start records the instance id, flow code and WAIT_AUDIT status. getUsersByRole stores the
 * auditing role and picks candidate users, and end marks PASS_AUDIT and notifies the applicant.
 * The row is never created here, so it must exist before start runs.
 */
package org.jeecg.modules.xkzd.process;

import com.gshx.zf.xkzd.fegin.XkzdFeignService;

import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.flowable.engine.delegate.DelegateExecution;
import org.jeecg.common.api.dto.message.MessageDTO;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.constant.enums.MessageTypeEnum;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.modules.xkzd.entity.TabXkzdFlw;
import org.jeecg.modules.xkzd.enums.BizStatusEnum;
import org.jeecg.modules.xkzd.enums.BizTypeEnum;
import org.jeecg.modules.xkzd.mapper.DxxxMapper;
import org.jeecg.modules.xkzd.mapper.TabXkzdFlwMapper;
import org.jeecg.modules.xkzd.mapper.TabXkzdWcjysqMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 流程实例监听
 */
@RefreshScope
@Service("xkzdApplyTreatProcListener")
public class XkzdApplyProcListener {

    private static final Logger log = LoggerFactory.getLogger(XkzdApplyProcListener.class);
    @Autowired
    private TabXkzdFlwMapper tabXkzdFlwMapper;

    @Autowired
    private TabXkzdWcjysqMapper tabXkzdWcjysqMapper;
    @Autowired
    private DxxxMapper dxxxMapper;

    @Resource
    private ISysBaseAPI sysBaseAPI;

    /**
     * 启动流程回调-更新流程实例信息
     */
    @Transactional
    public void start(DelegateExecution execution) {
        Date curTime = new Date();
        String id = getId(execution);
        String processInstanceId = execution.getProcessInstanceId();
        // If flow_code is not set on the process, null is stored.
        String flowCode = execution.getVariable("flow_code", String.class);
        // Requires that getId resolved an id whose row exists, because selectById returns null
        // otherwise.
        TabXkzdFlw flw = tabXkzdFlwMapper.selectById(id);
        flw.setProcessInstId(processInstanceId);
        flw.setFlowCode(flowCode);
        flw.setBizStatus(BizStatusEnum.WAIT_AUDIT.getType());
        flw.setDtUpdateTime(curTime);
        tabXkzdFlwMapper.updateById(flw);
    }

    /**
     * 获取ID
     * 根据onlcoe表单、表单设计器（自定义表单）同时兼容
     * @param execution DelegateExecution
     * @return ID
     */
    private String getId(DelegateExecution execution) {
        // The id variable wins over online_form_id when both are set. Blank values such as "" or "
        // " count as absent and fall through.
        String id = execution.getVariable("id", String.class);
        if(StringUtils.isNotBlank(id)) {
            log.info("获取online表单ID:{}", id);
            return id;
        }
        id = execution.getVariable("online_form_id", String.class);
        if(StringUtils.isNotBlank(id)) {
            log.info("从表单设计器获取online表单ID:{}", id);
            return id;
        }
        log.warn("获取ID失败。");
        return null;
    }

    /**
     * 流程实例[正常]结束
     */
    public void end(DelegateExecution execution) {
        log.info("流程结束:{}", execution);
        String id = getId(execution);
        TabXkzdFlw flw = tabXkzdFlwMapper.selectById(id);
        // Moves the status from WAIT_AUDIT, set by start, to PASS_AUDIT.
        flw.setBizStatus(BizStatusEnum.PASS_AUDIT.getType());
        flw.setDtUpdateTime(new Date());
        tabXkzdFlwMapper.updateById(flw);

        // A bizType outside "1" to "4" gives null, which the content line renders as the text
        // "null".
        String desc = BizTypeEnum.getDesc(flw.getBizType());

        MessageDTO msg = new MessageDTO();
        msg.setType(MessageTypeEnum.XT.getType());
        msg.setTitle("【申请通过】");
        msg.setContent("您的"+desc+"已通过，请知晓。");
        msg.setProcInsId(flw.getProcessInstId());
        msg.setSource("xkzd");
        msg.setAgType("notice");
        msg.setFromUser("system");
        // The recipient is the applicant stored in sqrbh, and the fixed sender id is "system".
        msg.setToUser(flw.getSqrbh());
        sysBaseAPI.sendTemplateMessage(msg);
    }

    /**
     * Stores roleCode in shjs first, so the row shows the role of the latest auditing step. With
     * isAgzx true, all members of the role are returned. Otherwise the remote checkControl call
     * decides from the row id and role, and the local role list goes unused.
     */
    public List<String> getUsersByRole(DelegateExecution execution, String roleCode,boolean isAgzx) {
        String id = getId(execution);
        TabXkzdFlw flw = tabXkzdFlwMapper.selectById(id);
        flw.setShjs(roleCode);
        tabXkzdFlwMapper.updateById(flw);

        List<String> users = sysBaseAPI.getUserNamesByRoleCode(roleCode);
        if (isAgzx){
            return users;
        }

        // Fetched from the Spring context at call time instead of being injected.
        XkzdFeignService xkzdFeignService = SpringContextUtils.getBean(XkzdFeignService.class);
        Result<List<String>> checkControl = xkzdFeignService.checkControl(id, roleCode);
        System.out.println("checkControl.getResult() = " + checkControl.getResult());
        // The cast is unchecked, and the remote result list is returned as is.
        return (List<String>)checkControl.getResult();
    }
}
