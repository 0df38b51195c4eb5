/*
 * Holds one row of the onl_drag_table_relation table, describing an aggregation over related forms
 * together with its filter, header, formula and validation settings, each kept as a plain string.
 * MyBatis-Plus maps the class by its table name, and the Excel annotations give the column titles,
 * all 15 wide, used when these rows are exported to or imported from a spreadsheet; the audit
 * fields carry no Excel annotation and so get no column.
 */
package org.jeecg.modules.drag.entity;

import com.baomidou.mybatisplus.annotation.TableLogic;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import org.jeecgframework.minidao.annotation.id.IdType;
import org.jeecgframework.minidao.annotation.id.TableId;
import org.jeecgframework.poi.excel.annotation.Excel;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * Lombok generates accessors, equals, hashCode and toString over every field, so adding a field
 * also changes how two instances compare.
 */
@Data
@TableName("onl_drag_table_relation")
public class OnlDragTableRelation implements Serializable {
    /**
     * Kept fixed so serialized instances stay readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;
    /**
     * 主键ID
     */
    @TableId(type = IdType.ID_WORKER)
    private String id;
    /**
     * 名称
     */
    @Excel(name = "聚合表名称", width = 15)
    private String aggregationName;
    /**
     * 描述
     */
    @Excel(name = "聚合表描述", width = 15)
    private String aggregationDesc;
    /**
     * 关联表单
     */
    @Excel(name = "关联表单", width = 15)
    private String relationForms;
    /**
     * 条件组件状态集合
     */
    @Excel(name = "过滤条件", width = 15)
    private String filterCondition;
    /**
     * 表头字段集合
     */
    @Excel(name = "表头字段", width = 15)
    private String headerFields;
    /**
     * 公式字段集合
     */
    @Excel(name = "公式字段", width = 15)
    private String calculateFields;
    /**
     * 校验信息
     */
    @Excel(name = "校验信息", width = 15)
    private String validateInfo;
    /**
     * 删除状态(0-正常,1-已删除)
     */
    @TableLogic
    @Excel(name = "删除状态(0-正常,1-已删除)", width = 15)
    private Integer delFlag;
    /**
     * 应用ID
     */
    @Excel(name = "应用ID", width = 15)
    private String lowAppId;
    /**
     * 租户ID
     */
    @Excel(name = "租户ID", width = 15)
    private Integer tenantId;
    /**
     * 创建人
     */
    private String createBy;
    /**
     * 创建时间
     */
    @DateTimeFormat(pattern = "yyyy-MM-dd")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd")
    private Date createTime;
    /**
     * 更新人
     */
    private String updateBy;
    /**
     * 更新时间
     */
    @DateTimeFormat(pattern = "yyyy-MM-dd")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd")
    private Date updateTime;

}
