/*
 * Loads department value/text pairs for one widget, choosing the query by the widget's
 * customReturnField, and converts them with the comma-separated logic of MultiDictConverter. The
 * tenant id passed to the query comes from the current request when tenant control is on, and is
 * null otherwise.
 */
package org.jeecg.modules.online.desform.converter.impl;

import java.util.ArrayList;

import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.modules.online.desform.mapper.UserDepartMapper;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

public class DepartDictConverter extends MultiDictConverter {

    public DepartDictConverter(DesformWidget widget) {
        this.model = widget.getKey();

        Integer tenantId = this.getTenantId();
        UserDepartMapper userDepartMapper = SpringContextUtils.getBean(UserDepartMapper.class);
        String customReturnField = widget.getOptions().getCustomReturnField();
        // Case is ignored, so "id" and "orgcode" also match. Any other setting leaves an empty
        // list, so values pass through unconverted.
        if ("ID".equalsIgnoreCase(customReturnField)) {
            this.dictList = userDepartMapper.queryDepartInfo(tenantId);
        } else if ("orgCode".equalsIgnoreCase(customReturnField)) {
            this.dictList = userDepartMapper.queryDepartOrgCodeInfo(tenantId);
        } else {
            this.dictList = new ArrayList<>();
        }
    }
}
