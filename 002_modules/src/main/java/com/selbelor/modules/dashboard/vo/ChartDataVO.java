package com.selbelor.modules.dashboard.vo;

import com.selbelor.modules.dashboard.entity.ChartData;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** A chart's data query with its answer: a figure, a list of rows or one row. */
@Data
@EqualsAndHashCode(callSuper = true)
public class ChartDataVO extends ChartData {

    private static final long serialVersionUID = 1L;

    private Object resultData;
}
