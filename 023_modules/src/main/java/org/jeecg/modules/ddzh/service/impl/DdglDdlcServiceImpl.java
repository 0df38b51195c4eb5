/*
 * Moves a document's approval status forward when its workflow instance changes, and removes the
 * document rows when an instance is deleted. updateStatus writes the new status, user and time
 * onto the rows that match the process instance id, then reads the row back. Only when the stored
 * status is "5", "6" or "8" does it build a template message with constructMessage and send it
 * through ISysBaseAPI. deleteProc clears the document rows and their linked records for one
 * instance in a single transaction.
 */
package org.jeecg.modules.ddzh.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.Date;

import javax.annotation.Resource;

import org.jeecg.common.api.dto.message.MessageDTO;
import org.jeecg.common.bpm.vo.AgxtProcUpdateVo;
import org.jeecg.common.constant.enums.MessageTypeEnum;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.ddzh.entity.DdglDdlc;
import org.jeecg.modules.ddzh.mapper.DdglDdlcMapper;
import org.jeecg.modules.ddzh.service.DdglDdlcService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * 单据流程服务实现类
 * </p>
 *
 */
@Service
@RefreshScope
public class DdglDdlcServiceImpl extends ServiceImpl<DdglDdlcMapper, DdglDdlc> implements DdglDdlcService {

    private static final Logger log = LoggerFactory.getLogger(DdglDdlcServiceImpl.class);

    @Resource
    private DdglDdlcMapper ddglDdlcMapper;
    @Autowired
    private ISysBaseAPI sysBaseAPI;

    /**
     * 更新单据状态
     */
    @Override
    public void updateStatus(LoginUser loginUser, AgxtProcUpdateVo agxtProcUpdateVo) {
        // One statement sets status, updater and time, keyed on the process instance id. Passing
        // null as the entity to update means only the wrapper's set clauses are written.
        LambdaUpdateWrapper<DdglDdlc> updateWrapper = new LambdaUpdateWrapper<>();
        updateWrapper.
                set(DdglDdlc::getSqBpmStatus, agxtProcUpdateVo.getStatus()).
                set(DdglDdlc::getUpdateBy, loginUser.getUsername()).
                set(DdglDdlc::getUpdateTime, new Date()).
                eq(DdglDdlc::getProcessInstId, agxtProcUpdateVo.getProcId());
        // The row is read back after the update so the notification check sees the stored status.
        // selectOne expects a single row per instance, and MyBatis-Plus throws if several match.
        ddglDdlcMapper.update(null, updateWrapper);

        // 单据查询
        DdglDdlc ddglDdlc = ddglDdlcMapper.selectOne(new LambdaQueryWrapper<DdglDdlc>().eq(DdglDdlc::getProcessInstId, agxtProcUpdateVo.getProcId()));

        // status已办结、退回、撤销时向申请人发送消息
        if(shouldSendNotification(ddglDdlc)){
            // 根据processInstId，查询申请人姓名
            String sqrmc = ddglDdlcMapper.selectSqrByProId(ddglDdlc.getProcessInstId());
            MessageDTO messageDTO = constructMessage(ddglDdlc, sqrmc, loginUser);
            // This replaces the recipient that constructMessage set from getSqrbh, so the message
            // is addressed with the value of getSqrmc.
            messageDTO.setToUser(ddglDdlc.getSqrmc());
            // 发送模板消息
            sysBaseAPI.sendTemplateMessage(messageDTO);
        }
    }

    @Override
    @Transactional
    public void deleteProc(String procId) {
        LambdaQueryWrapper<DdglDdlc> queryWrapper = new LambdaQueryWrapper<DdglDdlc>().eq(DdglDdlc::getProcessInstId, procId);
        // @Transactional makes both deletes one unit: if deleteGllcForDjxx fails, the document
        // rows removed just before are rolled back too.
        ddglDdlcMapper.delete(queryWrapper);
        ddglDdlcMapper.deleteGllcForDjxx(procId);
    }

    /**
     * 判断是否需要向申请人发送消息
     * @param ddglDdlc ddglDdlc
     * @return 是否发消息
     */
    private boolean shouldSendNotification(DdglDdlc ddglDdlc) {
        // Only status "5", "6" and "8" trigger a message. These are the same three cases
        // constructMessage switches on, so a status added here needs a matching case there.
        return ddglDdlc.getSqBpmStatus().equals("5") || ddglDdlc.getSqBpmStatus().equals("6") || ddglDdlc.getSqBpmStatus().equals("8");
    }

    /**
     * 构造消息
     * @param ddglDdlc ddglDdlc
     * @param sqrmc sqrmc
     * @param loginUser loginUser
     * @return messageDTO
     */
    private MessageDTO constructMessage(DdglDdlc ddglDdlc, String sqrmc, LoginUser loginUser) {
        // content stays empty for any other status, which cannot reach this method through
        // updateStatus. Example: status "6" gives agType "notice", content "您有一条督导已退回" and a title
        // of 【, then sqrmc, then that content, then 】.
        String content = "";
        MessageDTO messageDTO = new MessageDTO();
        switch (ddglDdlc.getSqBpmStatus()) {
            case "5":
                content = "您有一条督导已办结";
                messageDTO.setAgType("task");
                break;
            case "6":
                content = "您有一条督导已退回";
                messageDTO.setAgType("notice");
                break;
            case "8":
                content = "您有一条督导已撤销";
                messageDTO.setAgType("notice");
                break;
            default:
                break;
        }

        // 构建消息信息
        messageDTO.setToAll(false);
        messageDTO.setToUser(ddglDdlc.getSqrbh());
        String msgTitle = "【" + sqrmc + content + "】";
        messageDTO.setTitle(msgTitle);
        messageDTO.setType(MessageTypeEnum.XT.getType());
        messageDTO.setIsMarkdown(false);
        messageDTO.setFromUser(loginUser.getUsername());
        messageDTO.setContent(content);
        messageDTO.setSource("szpt");
        messageDTO.setProcInsId(ddglDdlc.getProcessInstId());
        return messageDTO;
    }

}
