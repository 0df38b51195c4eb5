/*
 * Updates and deletes approval process records looked up by process instance id, and notifies the
 * applicant on some status changes. updateStatus writes the new status, operator and time, then
 * re-reads the row. When shouldSendNotification accepts the row, it builds a MessageDTO with
 * constructMessage and sends it through ISysBaseAPI. deleteProc removes the record and its linked
 * data in one transaction.
 */
package org.jeecg.modules.agxt.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;

import java.util.Date;

import org.jeecg.common.api.dto.message.MessageDTO;
import org.jeecg.common.bpm.vo.AgxtProcUpdateVo;
import org.jeecg.common.constant.enums.MessageTypeEnum;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.agxt.entity.TabAgxtSqlcProc;
import org.jeecg.modules.agxt.enums.SqlcTypeEnum;
import org.jeecg.modules.agxt.mapper.TabAgxtSqLcProcMapper;
import org.jeecg.modules.agxt.service.AgxtProcService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AgxtProcServiceImpl implements AgxtProcService {

    @Autowired
    private TabAgxtSqLcProcMapper tabAgxtSqLcProcMapper;
    @Autowired
    private ISysBaseAPI sysBaseAPI;

    @Override
    public void updateStatus(LoginUser loginUser, AgxtProcUpdateVo agxtProcUpdateVo) {
        // 更新流程状态
        LambdaUpdateWrapper<TabAgxtSqlcProc> updateWrapper = new LambdaUpdateWrapper<>();
        updateWrapper.set(TabAgxtSqlcProc::getSqBpmStatus, agxtProcUpdateVo.getStatus())
                .set(TabAgxtSqlcProc::getUpdateBy, loginUser.getUsername())
                .set(TabAgxtSqlcProc::getUpdateTime, new Date())
                .eq(TabAgxtSqlcProc::getProcessInstId, agxtProcUpdateVo.getProcId());
        // A null entity means only the set clauses of the wrapper are written, to every row whose
        // processInstId matches.
        tabAgxtSqLcProcMapper.update(null, updateWrapper);
        // 使用更新后的对象
        TabAgxtSqlcProc tabAgxtSqlcProc = tabAgxtSqLcProcMapper.selectOne(
                new LambdaQueryWrapper<TabAgxtSqlcProc>()
                        .eq(TabAgxtSqlcProc::getProcessInstId, agxtProcUpdateVo.getProcId())
        );
        // 判断是否需要发送消息
        if (shouldSendNotification(tabAgxtSqlcProc)) {
            // The applicant name fetched here only feeds the message title.
            String sqrmc = tabAgxtSqLcProcMapper.selectSqrByProId(tabAgxtSqlcProc.getProcessInstId());
            MessageDTO messageDTO = constructMessage(tabAgxtSqlcProc, sqrmc, loginUser);
            sysBaseAPI.sendTemplateMessage(messageDTO);
        }
    }

    @Override
    @Transactional
    public void deleteProc(String procId) {
        LambdaQueryWrapper<TabAgxtSqlcProc> queryWrapper = new LambdaQueryWrapper<TabAgxtSqlcProc>()
                .eq(TabAgxtSqlcProc::getProcessInstId, procId);
        tabAgxtSqLcProcMapper.delete(queryWrapper);

        // Runs in the same transaction as the delete above, so a runtime exception here rolls both
        // back.
        tabAgxtSqLcProcMapper.deleteGllcForDjxx(procId);
    }

    private boolean shouldSendNotification(TabAgxtSqlcProc tabAgxtSqlcProc) {
        // Status 2 and 3 always notify; status 6 notifies only with bpmType 06, so status 6 with
        // bpmType 05 sends nothing. A null status throws here.
        return tabAgxtSqlcProc.getSqBpmStatus().equals("2") || tabAgxtSqlcProc.getSqBpmStatus().equals("3") ||
                (tabAgxtSqlcProc.getSqBpmStatus().equals("6") && tabAgxtSqlcProc.getBpmType().equals("06"));
    }

    private MessageDTO constructMessage(TabAgxtSqlcProc tabAgxtSqlcProc, String sqrmc, LoginUser loginUser) {
        // bpmType is mapped to its label through SqlcTypeEnum, and the label becomes the part
        // after 的 in the title.
        String value = SqlcTypeEnum.getValue(tabAgxtSqlcProc.getBpmType());
        String content = "";
        MessageDTO messageDTO = new MessageDTO();
        switch (tabAgxtSqlcProc.getSqBpmStatus()) {
            case "2":
                content = "您的申请已退回";
                messageDTO.setAgType("notice");
                break;
            case "3":
                content = "您的申请已撤回";
                messageDTO.setAgType("notice");
                break;
            case "6":
                if(tabAgxtSqlcProc.getBpmType().equals("06")){
                    content = "案卷已出库，请及时移交给接收单位并上传接收回执材料。";
                    // Type 06 at status 6 is tagged task, while returned and withdrawn notices are
                    // tagged notice.
                    messageDTO.setAgType("task");
                }
                // Any other case leaves content empty and agType unset, though
                // shouldSendNotification never lets such a record reach this method.
                break;
            default:
                break;
        }
        messageDTO.setToAll(false);
        // The recipient is the applicant id stored on the record, not the operator, who appears as
        // fromUser.
        messageDTO.setToUser(tabAgxtSqlcProc.getSqrbh());
        String msgTitle = "【" + sqrmc + "的" + value + "】";
        messageDTO.setTitle(msgTitle);
        messageDTO.setType(MessageTypeEnum.XT.getType());
        messageDTO.setIsMarkdown(false);
        messageDTO.setFromUser(loginUser.getUsername());
        messageDTO.setContent(content);
        // Source agxt together with agType notice is the pair SocketHandler.messageHandler checks
        // before rewriting a message.
        messageDTO.setSource("agxt");
        messageDTO.setProcInsId(tabAgxtSqlcProc.getProcessInstId());

        return messageDTO;
    }

}
