/*
 * Loads the current tenant's role list once, when the converter is created, into the inherited
 * models field; no widget settings are read.
 */
package org.jeecg.modules.online.desform.converter;

import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.modules.online.desform.mapper.UserDepartMapper;

/**
 * 角色选择组件取值转化器
 */
public class RoleConverter extends ModelListConverter {

    public RoleConverter() {
        Integer tenant = getTenantId();
        UserDepartMapper userDepartMapper = SpringContextUtils.getBean(UserDepartMapper.class);
        super.models = userDepartMapper.queryRoleInfo(tenant);
    }
}
