/*
 * Maps a row of terminal_login, tying a user name to a log-in type and a feature id, with creator,
 * updater and times. Each field names its upper-case column explicitly.
 */
package org.jeecg.modules.system.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/** A user's terminal log-in: face (1), fingerprint (2) or IC card (3), bound to a feature id. */
@Data
@TableName("terminal_login")
public class TerminalLogin implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId("S_ID")
    private String sid;
    @TableField("USER_NAME")
    private String userName;
    @TableField("LOGIN_TYPE")
    private String loginType;
    @TableField("FEATURE_ID")
    private String featureId;
    @TableField("S_CREATE_USER")
    private String sCreateUser;
    @TableField("S_UPDATE_USER")
    private String sUpdateUser;
    /**
     * Both times go to and from JSON as yyyy-MM-dd HH:mm:ss in GMT+8, whatever the server's zone.
     */
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @TableField("DT_CREATE_TIME")
    private Date dtCreateTime;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @TableField("DT_UPDATE_TIME")
    private Date dtUpdateTime;
}
