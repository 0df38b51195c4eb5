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

/**
 * Whether a role may use an operation (opKey: add, export, ... or a button's key) of a form;
 * opType is "easy" for the app-wide easy-mode rows, else the kind of operation (such as button).
 */
@Data
@Accessors(chain = true)
@TableName("low_app_auth_operation")
public class LowAppAuthOperation implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String appRoleId;
    private String designFormCode;
    private String opKey;
    private String opType;
    /** 1 allowed, 0 not. */
    private Integer opStatus;
    private String createBy;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;

    public LowAppAuthOperation() {
    }

    public LowAppAuthOperation(String appRoleId, String opKey, String opType, Integer opStatus) {
        this.appRoleId = appRoleId;
        this.opKey = opKey;
        this.opType = opType;
        this.opStatus = opStatus;
    }

    /** Clears the id and the create/update fields, so that an insert makes a new row. */
    public void clearDefaultField() {
        this.id = null;
        this.createBy = null;
        this.createTime = null;
    }
}
