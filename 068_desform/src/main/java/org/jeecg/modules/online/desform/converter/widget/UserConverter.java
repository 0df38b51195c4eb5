/*
 * Fills the inherited dictList with the current tenant's users at construction, picking the query
 * by the widget's customReturnField.
 */
package org.jeecg.modules.online.desform.converter.widget;

import java.util.ArrayList;

import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.modules.online.desform.mapper.UserDepartMapper;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

public class UserConverter extends MultiDictConverter {

    public UserConverter(DesformWidget widget) {
        this.model = widget.getKey();
        Integer tenantId = getTenantId();
        UserDepartMapper dao = SpringContextUtils.getBean(UserDepartMapper.class);
        String customReturnField = widget.getOptions().getCustomReturnField();
        // Matched case-insensitively: "ID" and "USERNAME" select different user lookups, and any
        // other value, null included, leaves an empty list.
        if ("ID".equalsIgnoreCase(customReturnField)) {
            this.dictList = dao.queryUserIdInfo(tenantId);
        } else if ("USERNAME".equalsIgnoreCase(customReturnField)) {
            this.dictList = dao.queryUserInfo(tenantId);
        } else {
            this.dictList = new ArrayList<>();
        }
    }
}
