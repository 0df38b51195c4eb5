package org.jeecg.modules.base.entity;

import java.io.Serializable;
import java.util.Date;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

/**
 * The back-office settings of the system: one row (table sys_settings) whose content is the
 * settings as the front end posts them (JSON text).
 */
@Data
@TableName("sys_settings")
public class Settings implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.INPUT)
    private String id;
    private String content;
    private String updateBy;
    private Date updateTime;
}
