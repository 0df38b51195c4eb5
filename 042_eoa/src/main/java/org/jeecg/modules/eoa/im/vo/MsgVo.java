/*
 * Holds one message record as plain fields with no logic of its own; Lombok's @Data supplies the
 * getters, setters, equals, hashCode and toString.
 */
package org.jeecg.modules.eoa.im.vo;

import java.util.Date;

import lombok.Data;

@Data
public class MsgVo {

    private String id;

    private String msgType;

    private Date createTime;

    private Date updateTime;

    private String adminGroup;

    private String status;

    private String remark;

    private String msgForm;

    private String msgTo;

    /**
     * Like every field here, these strings have no defaults, so each stays null until set.
     */
    private String groupId;
    private String username;
    private String avatar;
    private String sign;
    private String groupname;
    private String type;
}
