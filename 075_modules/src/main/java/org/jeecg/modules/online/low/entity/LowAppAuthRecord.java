package org.jeecg.modules.online.low.entity;

import java.io.Serializable;
import java.util.Date;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Data;
import lombok.experimental.Accessors;
import org.springframework.format.annotation.DateTimeFormat;
import org.jeecg.modules.online.low.enums.EasyAuthRecordEnum;

/**
 * Which records of a form a role may read, update or delete (scopeType), over which scope
 * (scopeKey: all, join, own, or an easy-mode key of EasyAuthRecordEnum) and whether the records of
 * subordinates count (subordinate 1).
 */
@Data
@Accessors(chain = true)
@TableName("low_app_auth_record")
public class LowAppAuthRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String appRoleId;
    /** null in easy mode: the row holds for every form of the app. */
    private String designFormCode;
    /** easy or super. */
    private String authMode;
    /** read, update or delete. */
    private String scopeType;
    private String scopeKey;
    private Integer subordinate;
    private String createBy;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;

    /** A member sees all records and edits or deletes his own. */
    public static LowAppAuthRecord createElementAuth(String roleId) {
        return easy(roleId, EasyAuthRecordEnum.RAUM);
    }

    /** A read-only role only reads. */
    public static LowAppAuthRecord createReadOnlyAuth(String roleId) {
        return easy(roleId, EasyAuthRecordEnum.READONLY);
    }

    private static LowAppAuthRecord easy(String roleId, EasyAuthRecordEnum scope) {
        return new LowAppAuthRecord().setAppRoleId(roleId).setAuthMode("easy").setScopeKey(scope.getType()).setSubordinate(0);
    }

    /** Clears the id and the create/update fields, so that an insert makes a new row. */
    public void clearDefaultField() {
        this.id = null;
        this.createBy = null;
        this.createTime = null;
    }
}
