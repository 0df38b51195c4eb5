/*
 * Grouping callback that receives a row's data with either a cell object or a string key.
 */
package org.jeecg.modules.jmreport.desreport.render.handler;

import java.util.Map;

import org.jeecg.modules.jmreport.desreport.render.b.b;

/**
 * @Description: 单元格分组接口
 */
public interface GroupHandler {

    /**
     * Optional variant that does nothing unless an implementer overrides it.
     */
    default void handler(Map rowData, b cell) {
    }

    /**
     * The only abstract method, so a lambda implements this variant.
     */
    void handler(Map rowData, String k);
}
