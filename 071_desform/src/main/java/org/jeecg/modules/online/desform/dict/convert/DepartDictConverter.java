/*
 * A MultiDictConverter over the SYS_DEPART table, labelled by DEPART_NAME, whose stored value is
 * ID or orgCode as the widget's custom return field selects.
 */
package org.jeecg.modules.online.desform.dict.convert;

import java.util.Arrays;

import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

/**
 * 部门选择转换器
 */
public class DepartDictConverter extends MultiDictConverter {
    public DepartDictConverter(DesformWidget model) {
        super(model, "SYS_DEPART","DEPART_NAME", Arrays.asList("ID", "orgCode"));
    }
}
