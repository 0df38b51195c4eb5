/*
 * Builds a user lookup list for the current tenant when the converter is created, picking the
 * mapper query from the widget's custom return field.
 */
package org.jeecg.modules.online.desform.converter;

import java.util.ArrayList;

import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.modules.online.desform.mapper.UserDepartMapper;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

/**
 * 用户选择组件取值转化器
 */
public class UserConverter extends ModelListConverter {

    public UserConverter(DesformWidget widget) {
        this.key = widget.getKey();
        Integer tenantId = getTenantId();
        String returnField;
        UserDepartMapper userDepartMapper = SpringContextUtils.getBean(UserDepartMapper.class);
        returnField = widget.getOptions().getCustomReturnField();
        // Matched case-insensitively; ID and USERNAME each select their own mapper query, and any
        // other value, null included, leaves an empty list so no user can match.
        if ("ID".equalsIgnoreCase(returnField)) {
            super.models = userDepartMapper.queryUserIdInfo(tenantId);
        } else if ("USERNAME".equalsIgnoreCase(returnField)) {
            super.models = userDepartMapper.queryUserInfo(tenantId);
        } else {
            super.models = new ArrayList<>();
        }
    }
}
