/*
 * Loads user value/text pairs for one widget, choosing the query by customReturnField, and
 * converts them with the inherited comma-separated logic. The tenant id is taken from the request
 * only when tenant control is on.
 */
package org.jeecg.modules.online.desform.converter.impl;

import java.util.ArrayList;

import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.modules.online.desform.mapper.UserDepartMapper;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

public class UserDictConverter extends MultiDictConverter {

    public UserDictConverter(DesformWidget widget) {
        this.model = widget.getKey();

        Integer tenantId = this.getTenantId();
        UserDepartMapper userDepartMapper = SpringContextUtils.getBean(UserDepartMapper.class);
        String customReturnField = widget.getOptions().getCustomReturnField();
        // "ID" or "USERNAME" in any case picks user-id or username keyed entries. Anything else
        // leaves an empty list, so values pass through.
        if ("ID".equalsIgnoreCase(customReturnField)) {
            this.dictList = userDepartMapper.queryUserIdInfo(tenantId);
        } else if ("USERNAME".equalsIgnoreCase(customReturnField)) {
            this.dictList = userDepartMapper.queryUserInfo(tenantId);
        } else {
            this.dictList = new ArrayList<>();
        }
    }
}
