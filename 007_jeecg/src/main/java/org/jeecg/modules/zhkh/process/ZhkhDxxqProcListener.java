/*
 * Callbacks taking a Flowable DelegateExecution that keep a tab_zhkh_dxxq record in step with its
 * process instance. Each callback resolves the record id from the "id" or "online_form_id" process
 * variable, loads the row through TabZhkuDxxqProcMapper, changes some fields and writes the whole
 * entity back with updateById. start links the row to the process instance and publishes its shdw
 * as a process variable. isRoutine and updateReviewStatus set the review status, and both
 * broadcast the record over WebSocket when it is approved. end sets bpmStatus, and
 * getUsersByDepartRole returns candidate user names while storing the role code on the row.
 */
package org.jeecg.modules.zhkh.process;

import cn.hutool.core.bean.BeanUtil;

import com.alibaba.fastjson.JSON;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.flowable.engine.delegate.DelegateExecution;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.modules.extbpm.process.service.IExtActProcessService;
import org.jeecg.modules.message.websocket.WebSocket;
import org.jeecg.modules.system.service.ISysDepartService;
import org.jeecg.modules.xkzd.enums.MessageTypeEnum;
import org.jeecg.modules.zhkh.dto.DxxqMessageDto;
import org.jeecg.modules.zhkh.entity.TabZhkhDxxq;
import org.jeecg.modules.zhkh.mapper.TabZhkuDxxqProcMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@RefreshScope
@Service("zhkhDxxqProcListener")
public class ZhkhDxxqProcListener {
    private static final Logger log = LoggerFactory.getLogger(ZhkhDxxqProcListener.class);
    @Resource
    private TabZhkuDxxqProcMapper tabZhkuDxxqProcMapper;
    @Resource
    private ISysDepartService sysDepartService;
    @Resource
    private ISysBaseAPI sysBaseAPI;
    @Resource
    private WebSocket webSocket;
    @Autowired
    IExtActProcessService extActProcessService;

    private static final String CBBM = "cbbm";
    private static final String SQDW = "sqdw";
    private static final String SHDW = "shdw";

    /**
     * Stores the process instance id and the flow_code variable on the record, and stamps
     * updateTime with the time taken on entry; the read and the write share one transaction.
     */
    @Transactional
    public void start(DelegateExecution execution) {
        Date curTime = new Date();
        String id = getId(execution);
        log.info("apply talk proc start: ID:{}, variables:{}", id, execution.getVariables());
        String applyUserId = execution.getVariable("applyUserId", String.class);
        String processInstanceId = execution.getProcessInstanceId();
        String flowCode = execution.getVariable("flow_code", String.class);
        TabZhkhDxxq xq = tabZhkuDxxqProcMapper.selectById(id);
        xq.setProcessInstId(processInstanceId);
        xq.setFlowCode(flowCode);
        xq.setUpdateTime(curTime);
        tabZhkuDxxqProcMapper.updateById(xq);
        // Copies the record's shdw into the execution so that later expressions in the same
        // process can read it under the name "shdw".
        execution.setVariable( "shdw", xq.getShdw());
    }

    /**
     * 获取业务表单ID
     */
    private String getId(DelegateExecution execution){
        // "id" is checked first, so it wins when both variables are set; isNotBlank also treats an
        // empty or whitespace-only value as missing and falls through to online_form_id.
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
        // A null result is passed on as is; the callers in this class hand it straight to
        // selectById.
        return null;
    }



    /** 流程结束时，更新当前申请流程状态。 */
    public void end(DelegateExecution execution) {
        String id = getId(execution);
        TabZhkhDxxq tabYyptYydj = tabZhkuDxxqProcMapper.selectById(id);
        // Status "4" is written whatever the current bpmStatus is; only this field is changed
        // before updateById.
        tabYyptYydj.setBpmStatus("4");
        tabZhkuDxxqProcMapper.updateById(tabYyptYydj);
    }

    /**
     * 获取例行类型 常规 true 非常规false
     */
    public Boolean isRoutine(DelegateExecution execution){
        String id = getId(execution);
        TabZhkhDxxq tabZhkhDxxq = tabZhkuDxxqProcMapper.selectById(id);
        // The configuration type is found through the record's xqpzid, not through the record id.
        String configurationType = tabZhkuDxxqProcMapper.configurationType(tabZhkhDxxq.getXqpzid());
        // A type of "1" applies the same approval as updateReviewStatus (shzt "2", shsj now,
        // broadcast) and returns true. Any other type sets shzt to "4" with no shsj and no
        // broadcast, and returns false, so the process can branch on the result.
        if(configurationType.equals("1")){
            LocalDateTime now = LocalDateTime.now();
            // Converting LocalDateTime.now() through the system default zone gives back the
            // current instant as a Date, the same value new Date() would give.
            Date date = Date.from(now.atZone(ZoneId.systemDefault()).toInstant());
            tabZhkhDxxq.setShsj(date);
            tabZhkhDxxq.setShzt("2");
            tabZhkuDxxqProcMapper.updateById(tabZhkhDxxq);
            //推送WebSocket消息
            sendMessageToXQZXJL(tabZhkhDxxq);
            return true;
        }else{
            tabZhkhDxxq.setShzt("4");
            tabZhkuDxxqProcMapper.updateById(tabZhkhDxxq);
            return false;
        }
    }

    /**
     * 审批通过时，更新状态为审批通过
     * @param execution
     */
    public void updateReviewStatus(DelegateExecution execution){
        String id = getId(execution);
        TabZhkhDxxq tabZhkhDxxq = tabZhkuDxxqProcMapper.selectById(id);
        LocalDateTime now = LocalDateTime.now();
        Date date = Date.from(now.atZone(ZoneId.systemDefault()).toInstant());
        tabZhkhDxxq.setShsj(date);
        // Approves unconditionally: shzt "2" marks approval per the method's doc, and shsj records
        // its instant before the broadcast.
        tabZhkhDxxq.setShzt("2");
        tabZhkuDxxqProcMapper.updateById(tabZhkhDxxq);
        //推送WebSocket消息
        sendMessageToXQZXJL(tabZhkhDxxq);
    }

    /**
     * 通过WebSocket广播对象需求消息
     * @param tabZhkhDxxq
     */
    private void sendMessageToXQZXJL(TabZhkhDxxq tabZhkhDxxq) {
        DxxqMessageDto dxxqMessageDto = new DxxqMessageDto();
        // BeanUtil.copyProperties fills the DTO's same-named properties from the record; the
        // message type is then set so receivers can tell this kind of message apart.
        BeanUtil.copyProperties(tabZhkhDxxq, dxxqMessageDto);
        dxxqMessageDto.setMessageType(MessageTypeEnum.YJBQ_XQZXLB.getType());
        // The JSON is handed to sendMessageAll; nothing here targets specific users.
        webSocket.sendMessageAll(JSON.toJSONString(dxxqMessageDto));
        log.info("dxxqMessageDto::{}",JSON.toJSONString(dxxqMessageDto));
    }



    public List<String> getUsersByDepartRole(DelegateExecution execution, String shdw, String roleCode) {
        List<String> users = new ArrayList<>();
         // Each comma-separated code is looked up separately and its names are appended in order,
         // so a user holding several of the roles appears more than once. For example, "a,b" with
         // users [u1] and [u1,u2] yields [u1,u1,u2].
         String[] result = roleCode.split(",");
        for(String code : result){
            List<String> userNamesByRoleCode = sysBaseAPI.getUserNamesByRoleCode(code);
            users.addAll(userNamesByRoleCode);

        }
        String id = getId(execution);
        TabZhkhDxxq tabYyptYydj = tabZhkuDxxqProcMapper.selectById(id);
        // The full comma-separated roleCode string, not the single codes, is stored as curRoleCode
        // on the record.
        tabYyptYydj.setCurRoleCode(roleCode);
        tabZhkuDxxqProcMapper.updateById(tabYyptYydj);
        log.info("对象需求流程节点表达式。审核单位ID:{}, 角色编号:{}, users:{}", shdw, roleCode, users);
        return users;
    }


}
