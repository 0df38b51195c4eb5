/*
 * Maps one row of jmreport_big_screen_category through MyBatis-Plus, with Lombok generating the
 * accessors. Only categoryKey is marked as an Excel column, 15 wide.
 */
package org.jeecg.modules.jmreport.visual.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;

/**
 * 大屏分类: a folder of big screens; "模板库" is the template library.
 */
@Data
@TableName("jmreport_big_screen_category")
public class BigScreenCategory {

    /**
     * ASSIGN_ID has MyBatis-Plus fill in a generated id on insert when the id is unset.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /** 分类名称 */
    @Excel(name = "分类名称", width = 15)
    private String categoryKey;
    /** 删除标志 0正常 */
    private String delFlag;
    private String createBy;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;
    private String updateBy;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;
}
