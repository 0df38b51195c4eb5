/*
 * Fills the inherited dictList with the current tenant's roles at construction; unlike the other
 * lookups, it takes no widget.
 */
package org.jeecg.modules.online.desform.converter.widget;

import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.modules.online.desform.mapper.UserDepartMapper;

public class RoleConverter extends MultiDictConverter {

    public RoleConverter() {
        Integer tenantId = getTenantId();
        UserDepartMapper dao = SpringContextUtils.getBean(UserDepartMapper.class);
        this.dictList = dao.queryRoleInfo(tenantId);
    }
}
