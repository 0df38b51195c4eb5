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
 * Whether a role may fill (create), see (read) and change (update) a field of a form, each 1 or 0.
 */
@Data
@Accessors(chain = true)
@TableName("low_app_auth_field")
public class LowAppAuthField implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String appRoleId;
    private String designFormCode;
    private String fieldKey;
    private Integer authCreate;
    private Integer authRead;
    private Integer authUpdate;
    private String createBy;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;

    /** Clears the id and the create/update fields, so that an insert makes a new row. */
    public void clearDefaultField() {
        this.id = null;
        this.createBy = null;
        this.createTime = null;
    }
}
