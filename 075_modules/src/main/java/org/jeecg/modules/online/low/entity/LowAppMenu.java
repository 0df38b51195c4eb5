/*
 * Maps one row of low_app_menu: a menu entry owned by an app through appId and nested under
 * another entry through parentId. It can be tied to a form by desformCode and also carries display
 * flags and audit fields. The Excel annotations name the import and export columns, and the Schema
 * annotations describe the fields in the API docs. Because delFlag carries TableLogic,
 * MyBatis-Plus deletes set the flag instead of removing the row, and its queries skip flagged
 * rows. The transient count and appName fields only hold query results, since MyBatis-Plus does
 * not map transient fields to columns. Create and update times are exchanged as yyyy-MM-dd in
 * GMT+8, which drops the time of day.
 */
package org.jeecg.modules.online.low.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableLogic;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

import org.jeecgframework.poi.excel.annotation.Excel;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * @Description: 表单配置-应用
 */
@Data
@Accessors(chain = true)
@TableName("low_app_menu")
@Schema(description = "low_app_menu")
public class LowAppMenu implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * ID
     */
    @TableId(type = IdType.ASSIGN_ID)
    @Schema(description = "ID")
    private String id;
    /**
     * menuName
     */
    @Excel(name = "menuName", width = 15)
    @Schema(description = "menuName")
    private String menuName;

    /**
     * menuUrl
     */
    @Excel(name = "menuUrl", width = 15)
    @Schema(description = "menuUrl")
    private String menuUrl;

    /**
     * appId
     */
    @Excel(name = "appId", width = 15)
    @Schema(description = "appId")
    private String appId;

    /**
     * type
     */
    @Excel(name = "type", width = 15)
    @Schema(description = "type")
    private String type;

    /**
     * parentId
     */
    @Excel(name = "parentId", width = 15)
    @Schema(description = "parentId")
    private String parentId;

    /**
     * type
     */
    @Excel(name = "iconType", width = 15)
    @Schema(description = "type")
    private String iconType;

    /**
     * orderNum
     */
    @Excel(name = "orderNum", width = 15)
    @Schema(description = "orderNum")
    private Integer orderNum;

    /**
     * desformCode
     */
    @Excel(name = "desformCode", width = 15)
    @Schema(description = "desformCode")
    private String desformCode;

    /**
     * 删除状态
     */
    @TableLogic
    private Integer delFlag;

    /**
     * 创建时间
     */
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd")
    @DateTimeFormat(pattern = "yyyy-MM-dd")
    @Schema(description = "创建时间")
    private Date createTime;

    /**
     * 创建人
     */
    @Schema(description = "创建人")
    private String createBy;

    /**
     * 修改时间
     */
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd")
    @DateTimeFormat(pattern = "yyyy-MM-dd")
    @Schema(description = "修改时间")
    private Date updateTime;

    /**
     * 修改人
     */
    @Schema(description = "修改人")
    private String updateBy;

    /**
     * 是否隐藏菜单
     */
    private Integer hideFlag;

    /**
     * 新增按钮字段
     */
    private String addButtonLabel;

    /**
     * 菜单备注
     */
    private String menuNote;

    /**
     * 任务统计数量 - 仅查询使用
     */
    private transient Long count;

    /**
     * 关联应用名称 - 仅查询使用
     */
    private transient String appName;

    /**
     * Blanks the id and audit fields so this object can be inserted as a new row, where a null id
     * gets a fresh ASSIGN_ID value. appId and parentId are kept, so a caller copying the menu into
     * another app or parent must reset them itself.
     */
    public void clearDefaultField(){
        this.id = null;
        this.createBy = null;
        this.createTime = null;
        this.updateBy = null;
        this.updateTime = null;

    }

}
