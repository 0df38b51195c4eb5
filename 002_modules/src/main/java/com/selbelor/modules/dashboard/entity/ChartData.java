package com.selbelor.modules.dashboard.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.selbelor.common.system.base.entity.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** 图表数据SQL: the query (a FreeMarker template) that gives a chart its data, and what shape the answer has (ChartDataTypeEnum) */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("els_chart_data")
public class ChartData extends BaseEntity {

    private static final long serialVersionUID = 1L;

    private String dataCode;
    private String dataName;
    private String dataType;
    private String dataSql;
}
