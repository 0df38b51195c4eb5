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
import com.baomidou.mybatisplus.annotation.TableField;
import org.jeecg.modules.online.low.vo.AppAuthRoleInfo;

/**
 * A role of a low-code app: admin, member, read-only or one the app's admins made. Its rights
 * are the record, operation, form and field rows of its id; "easy" mode uses record and
 * operation rows only, "super" all four.
 */
@Data
@Accessors(chain = true)
@TableName("low_app_auth_role")
public class LowAppAuthRole implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String name;
    private String description;
    /** easy or super; none for the admin role. */
    private String authMode;
    private String appId;
    /** admin, element, readonly for the three default roles. */
    private String code;
    private Integer orderNum;
    private Integer tenantId;
    private String createBy;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;
    private String updateBy;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;
    /** How many users, departments, roles or positions the role is given to (role list). */
    @TableField(exist = false)
    private Integer count;

    public LowAppAuthRole() {
    }

    public LowAppAuthRole(String name, String code, String appId) {
        this.name = name;
        this.code = code;
        this.appId = appId;
    }

    public LowAppAuthRole(AppAuthRoleInfo info) {
        this.id = info.getId();
        this.name = info.getName();
        this.description = info.getDescription();
        this.authMode = info.getAuthMode();
        this.appId = info.getAppId();
        this.code = info.getCode();
        this.orderNum = info.getOrderNum();
    }

    /** Clears the id and the create/update fields, so that an insert makes a new row. */
    public void clearDefaultField() {
        this.id = null;
        this.createBy = null;
        this.createTime = null;
        this.updateBy = null;
        this.updateTime = null;
    }
}
