/*
 * One user's setting for one chart, in table els_chart_user_config. ChartConfigVO carries its id,
 * display and sortOrder beside the chart's own fields.
 */
package com.selbelor.modules.dashboard.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.selbelor.common.system.base.entity.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** 图表用户配置: whether and where a user shows a chart */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("els_chart_user_config")
public class ChartUserConfig extends BaseEntity {

    private static final long serialVersionUID = 1L;

    private String userId;
    private String chartId;
    private Integer display;
    private Integer sortOrder;
}
