/*
 * Holds chat log entries together with a total count of logs.
 */
package org.jeecg.modules.eoa.im.vo;

import java.util.List;

import lombok.Data;

@Data
public class ChatSessionVo {

    /** 聊天记录 List */
    public List<ChatLogVo> logVoList;

    /** 聊天记录总数量 */
    public Long sessionTotal;
}
