/*
 * Flowable execution callbacks, registered as the Spring bean XkzdRecordingListener, that keep a
 * tab_xkzd_flw row in step with its process. start records the instance, flow code and WAIT_AUDIT
 * status, and end sets PASS_AUDIT and messages the applicant. Both resolve the row id through
 * getId. getUsersByRole narrows a role's members to the barybh values linked through the Dxxx
 * tables, without calling a remote service.
 */
package org.jeecg.modules.xkzd.process;

import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.flowable.engine.delegate.DelegateExecution;
import org.jeecg.common.api.dto.message.MessageDTO;
import org.jeecg.common.constant.enums.MessageTypeEnum;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.modules.xkzd.entity.TabXkzdFlw;
import org.jeecg.modules.xkzd.enums.BizStatusEnum;
import org.jeecg.modules.xkzd.enums.BizTypeEnum;
import org.jeecg.modules.xkzd.mapper.DxxxMapper;
import org.jeecg.modules.xkzd.mapper.TabXkzdFlwMapper;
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
@Service("XkzdRecordingListener")
public class XkzdRecordListener {

    private static final Logger log = LoggerFactory.getLogger(XkzdRecordListener.class);

    @Autowired
    private TabXkzdFlwMapper tabXkzdFlwMapper;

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
        // The flow_code variable is stored as read, or null if the process lacks it.
        String flowCode = execution.getVariable("flow_code", String.class);
        // Requires an existing row for the resolved id, because selectById returns null otherwise.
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
        // id takes precedence over online_form_id, and blank strings count as absent.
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
        // Only this normal-end callback sets PASS_AUDIT.
        flw.setBizStatus(BizStatusEnum.PASS_AUDIT.getType());
        flw.setDtUpdateTime(new Date());
        tabXkzdFlwMapper.updateById(flw);

        // An unknown bizType gives null, which appears as "null" in the message content.
        String desc = BizTypeEnum.getDesc(flw.getBizType());

        MessageDTO msg = new MessageDTO();
        msg.setType(MessageTypeEnum.XT.getType());
        msg.setTitle("【申请通过】");
        msg.setContent("您的"+desc+"已通过，请知晓。");
        msg.setProcInsId(flw.getProcessInstId());
        msg.setSource("xkzd");
        msg.setAgType("notice");
        msg.setFromUser("system");
        // The notice goes to the applicant held in sqrbh.
        msg.setToUser(flw.getSqrbh());
        sysBaseAPI.sendTemplateMessage(msg);
    }
    /**
     * Records roleCode in shjs, then returns either every member of the role (isAgzx true) or only
     * the members linked to the row's business record.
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

        // The chain runs from flw.bizId to dxbh through getSelectByIdDxbh, then to the barybh list
        // through getZazryList. A missing dxbh ends in an empty list.
        String dxbh = dxxxMapper.getSelectByIdDxbh(flw.getBizId());
        List<String> zazryList = dxxxMapper.getZazryList(dxbh);

        // If either list is empty, a new empty list is returned instead of computing the
        // intersection.
        if (CollectionUtils.isEmpty(zazryList)||CollectionUtils.isEmpty(users)){
            return Lists.newArrayList();
        }

        // Keeps only names found in both lists. For example, users [a, b, c] and barybh [b, d]
        // give [b].
        return ListUtils.intersection(users, zazryList);
    }
}
