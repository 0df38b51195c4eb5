/*
 * Holds a widget's advanced settings: one default-value rule whose DefValType picks among compose,
 * function, JavaScript or linkage filling, with Lombok-generated accessors and no-argument
 * constructors.
 */
package org.jeecg.modules.online.desform.vo.widget.advanced;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class DesformAdvSetting {
    /**
     * Stays null until set, because the no-argument constructor leaves it unassigned.
     */
    private DefVal defaultValue;

    public enum DefValType {
        /**
         * 组合编码填值
         */
        COMPOSE,
        /**
         * 函数调用
         */
        FUNCTION,
        /**
         * js片段
         */
        JAVASCRIPT,
        /**
         * 字段联动填值
         */
        LINKAGE
    }
    @Data
    @NoArgsConstructor
    public static class DefVal {
        private DefValType type;
        private Object value;
        private String format;
        private String valueSplit;
    }
}
