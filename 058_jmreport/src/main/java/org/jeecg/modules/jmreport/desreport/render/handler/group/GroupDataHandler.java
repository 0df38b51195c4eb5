package org.jeecg.modules.jmreport.desreport.render.handler.group;

import java.util.Map;

import org.jeecg.modules.jmreport.desreport.render.model.GroupColumn;

/**
 * 转置封装基本类型数据处理
 */
public interface GroupDataHandler {

    /**
     * 基本数据类型封装
     *
     * @param d     源数据
     * @param index 转置坐标下标
     */
    void apply(Map d, String index);

    /**
     * 基本数据类型封装
     *
     * @param d         源数据
     * @param renderCol 分组列信息
     */
    default void applyColumn(Map d, GroupColumn renderCol) {

    }
}
