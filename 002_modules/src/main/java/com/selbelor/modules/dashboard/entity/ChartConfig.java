package com.selbelor.modules.dashboard.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.selbelor.common.system.base.entity.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** 图表配置: how a chart is drawn and which data it shows */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("els_chart_config")
public class ChartConfig extends BaseEntity {

    private static final long serialVersionUID = 1L;

    private String chartName;
    private String chartType;
    private String dataId;
    private String chartOption;
}
