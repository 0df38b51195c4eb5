/*
 * Fills the inherited dictList with the current tenant's departments when constructed, choosing
 * the query by the widget's customReturnField.
 */
package org.jeecg.modules.online.desform.converter.widget;

import java.util.ArrayList;

import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.modules.online.desform.mapper.UserDepartMapper;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

public class DepartConverter extends MultiDictConverter {

    public DepartConverter(DesformWidget widget) {
        this.model = widget.getKey();
        Integer tenantId = getTenantId();
        UserDepartMapper dao = SpringContextUtils.getBean(UserDepartMapper.class);
        String customReturnField = widget.getOptions().getCustomReturnField();
        // Matched case-insensitively: "ID" and "orgCode" pick different department lookups, and
        // any other value, including null, leaves an empty list.
        if ("ID".equalsIgnoreCase(customReturnField)) {
            this.dictList = dao.queryDepartInfo(tenantId);
        } else if ("orgCode".equalsIgnoreCase(customReturnField)) {
            this.dictList = dao.queryDepartOrgCodeInfo(tenantId);
        } else {
            this.dictList = new ArrayList<>();
        }
    }
}
