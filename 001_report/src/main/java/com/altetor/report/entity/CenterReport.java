package com.altetor.report.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.util.Date;

/**
 * 总中心上报: one report sent up to the centre, by platform (PlatformTypeEnum code) and business
 * type (BusinessTypeEnum code).
 */
@Data
@TableName("center_report")
public class CenterReport {
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String platformType;
    private Integer businessType;
    private String content;
    private Date createTime;
    private Integer deleteFlag;
}
