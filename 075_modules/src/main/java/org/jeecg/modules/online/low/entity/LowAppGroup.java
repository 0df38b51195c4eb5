package org.jeecg.modules.online.low.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 应用分组
 */
@Data
@Accessors(chain = true)
@TableName("low_app_group")
@Schema(description = "low_app_group")
public class LowAppGroup {

    /**主键*/
    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    /** 组名称*/
    private String groupName;

    /** 应用排序字段*/
    private Integer orderNum;

    /** 图标类型*/
    private String iconType;

    /** 应用使用方*/
    private String useScope;

    /** 标星状态*/
    private Integer starStatus;

    /** 添加人*/
    private String createBy;

    /** 添加时间*/
    private Date createTime;

    /** 租户id*/
    private Integer tenantId;

    /** 标星应用排序字段 */
    private Integer starOrderNum;
}
