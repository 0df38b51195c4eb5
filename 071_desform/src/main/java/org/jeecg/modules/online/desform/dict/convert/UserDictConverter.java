/*
 * A MultiDictConverter over the SYS_USER table, labelled by REALNAME, whose stored value is ID or
 * USERNAME as the widget's custom return field selects.
 */
package org.jeecg.modules.online.desform.dict.convert;

import java.util.Arrays;

import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

/**
 * 用户选择转换器
 */
public class UserDictConverter extends MultiDictConverter {
    public UserDictConverter(DesformWidget model) {
        super(model, "SYS_USER", "REALNAME", Arrays.asList("ID", "USERNAME"));
    }
}
