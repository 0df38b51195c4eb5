package org.jeecg.modules.eoa.im.vo;

import lombok.Data;

@Data
public class ChatMemberVo {

    /** 用户 id */
    private String id;

    /** 用户登录名 */
    private String username;

    /** 用户真实姓名 */
    private String realname;

    /** 头像链接 */
    private String avatar;

    /** 在线状态 */
    private String status;

    /** 性别 */
    private Integer sex;

    /** 邮箱 */
    private String email;

    /** 手机号 */
    private String phone;

    /** 是否会话消息免打扰 */
    private String izDisturb;

    /** 群员等级 */
    private String groupLevel;

    /** 群组 id */
    private String groupId;

    /** 会话类型 */
    private String type;

    /** 群组名称 */
    private String groupName;
}
