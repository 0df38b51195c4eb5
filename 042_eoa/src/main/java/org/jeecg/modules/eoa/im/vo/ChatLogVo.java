/*
 * Carries one chat row for display: sender, receiver, message body and time, plus session state
 * such as unread count, pinning and do-not-disturb, attachment file details and quoted-message
 * details.
 */
package org.jeecg.modules.eoa.im.vo;

import java.util.Date;

import lombok.Data;

@Data
public class ChatLogVo {
    private String msgFrom;
    private String msgTo;
    private String msgData;
    private Date sendTime;
    private String fromUserName;
    private String fromAvatar;
    /**  会话id*/
    private String id;
    /**状态*/
    private String status;
    /** 对方手机号 */
    private String phone;
    /**  类型  */
    private String type;
    private String msgType;

    /**
     * Boxed types let unreadNum and izTop stay null when a query leaves them unset.
     */
    private Long unreadNum;
    /** 是否置顶 */
    private Integer izTop;

    /** 用户主键userId*/
    private String userId;

    /**文件名称*/
    private String fileName;
    /**文件大小*/
    private String fileSize;
    /**能否下载*/
    private String enableDown;
    /**能否修改*/
    private String enableUpdat;
    /**文件id*/
    private String filedId;
    /**文件后缀类型*/
    private String fileType;

    /** 是否免打扰 */
    private String izDisturb;

    /**引用消息id*/
    private String referenceMsgId;
    /**引用消息的用户名称*/
    private String realname;
    /**引用消息的内容*/
    private String indexName;


}
