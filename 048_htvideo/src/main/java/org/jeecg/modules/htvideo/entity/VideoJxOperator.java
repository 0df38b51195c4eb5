package org.jeecg.modules.htvideo.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * Row of table video_jx_operator: who marked which video as recommended (精选).
 */
@Data
@TableName("video_jx_operator")
public class VideoJxOperator implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.AUTO)
    private Integer opid;
    /** video id */
    private Integer id;
    /** the list filters on column typeId as written */
    @TableField("typeId")
    private Integer typeId;
    private String title;
    private String operator;
    private Date createTime;
}
