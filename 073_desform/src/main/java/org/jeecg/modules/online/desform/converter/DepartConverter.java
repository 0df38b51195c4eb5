/*
 * Builds a department lookup list for the current tenant when the converter is created, choosing
 * the mapper query from the widget's custom return field.
 */
package org.jeecg.modules.online.desform.converter;

import java.util.ArrayList;

import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.modules.online.desform.mapper.UserDepartMapper;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

/**
 * 部门组件取值转化器
 */
public class DepartConverter extends ModelListConverter {

    public DepartConverter(DesformWidget widget) {
        this.key = widget.getKey();
        Integer tenant = getTenantId();

        String returnField;
        UserDepartMapper userDepartMapper = SpringContextUtils.getBean(UserDepartMapper.class);
        returnField = widget.getOptions().getCustomReturnField();
        // Matching is case-insensitive; a return field other than ID or orgCode, null included,
        // leaves an empty list, so no department can match.
        if ("ID".equalsIgnoreCase(returnField)) {
            super.models = userDepartMapper.queryDepartInfo(tenant);
        } else if ("orgCode".equalsIgnoreCase(returnField)) {
            super.models = userDepartMapper.queryDepartOrgCodeInfo(tenant);
        } else {
            super.models = new ArrayList<>();
        }
    }
}
