/*
 * Maps one row of low_app_group_relation, which places an app in a group. orderNum orders apps
 * within that group, so one app can hold different positions in different groups.
 */
package org.jeecg.modules.online.low.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * app应用关联分组
 *
 */
@Data
@Accessors(chain = true)
@TableName("low_app_group_relation")
@Schema(description = "low_app_group_relation")
public class LowAppGroupRelation implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Left null on insert, this id is filled in by MyBatis-Plus.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    /** 分组id */
    private String groupId;

    /** 应用id */
    private String appId;

    /** 应用在分组中排序字段 */
    private Integer orderNum;
}
