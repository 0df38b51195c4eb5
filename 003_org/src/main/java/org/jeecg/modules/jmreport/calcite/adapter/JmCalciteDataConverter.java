package org.jeecg.modules.jmreport.calcite.adapter;

import java.util.List;

import org.apache.calcite.rel.type.RelDataType;

/**
 * A file table's column names and types, deduced from its rows, and the rows themselves.
 */
public class JmCalciteDataConverter {

    private final RelDataType relDataType;

    private final List<Object> dataList;

    public JmCalciteDataConverter(RelDataType relDataType, List<Object> dataList) {
        this.relDataType = relDataType;
        this.dataList = dataList;
    }

    public RelDataType getRelDataType() {
        return relDataType;
    }

    public List<Object> getDataList() {
        return dataList;
    }
}
