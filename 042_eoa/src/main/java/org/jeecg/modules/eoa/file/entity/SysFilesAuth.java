/*
 * Holds one sys_files_auth row, linking a user to a file through fileId and userId with an
 * authority value. Lombok generates the accessors, and MyBatis-Plus assigns the id on insert.
 */
package org.jeecg.modules.eoa.file.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * A user's right on a root folder: owner, admin, editable or readonly.
 */
@Data
@TableName("sys_files_auth")
public class SysFilesAuth implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String fileId;
    private String userId;
    private String authority;
    private Date createTime;
}
