package org.jeecg.modules.eoa.im.vo;

import lombok.Data;

/**
 * createTime is kept as text, and membersNumber is a boxed Long that stays null until set.
 */
@Data
public class ChatUserGroupVo {
    /** 群组 id */
    private String groupId;

    /** 群组名称 */
    private String groupName;

    /** 用户 id */
    private String userId;

    /** 头像链接 */
    private String avatar;

    /** 用户真实姓名 */
    private String realname;

    /** 群组人数 */
    private Long membersNumber;

    /** 会话类型 */
    private String type;

    /** 创建时间 */
    private String createTime;
}
