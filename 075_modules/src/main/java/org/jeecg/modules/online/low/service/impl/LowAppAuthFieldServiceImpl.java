/*
 * Deletes and lists the field-rights rows of app roles through MyBatis-Plus wrappers that always
 * filter on the app role id. Listing can also be narrowed to one form by its code.
 */
package org.jeecg.modules.online.low.service.impl;

import java.util.List;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.low.entity.LowAppAuthField;
import org.jeecg.modules.online.low.mapper.LowAppAuthFieldMapper;
import org.jeecg.modules.online.low.service.ILowAppAuthFieldService;
import org.springframework.stereotype.Service;

/**
 * The field rights of app roles.
 */
@Service
public class LowAppAuthFieldServiceImpl extends ServiceImpl<LowAppAuthFieldMapper, LowAppAuthField> implements ILowAppAuthFieldService {

    @Override
    public void deleteByRoleId(String roleId) {
        // Removes every row of the role in one statement; a role with no rows removes nothing.
        remove(new LambdaQueryWrapper<LowAppAuthField>().eq(LowAppAuthField::getAppRoleId, roleId));
    }

    /** A role's field rows, of one form when a form code is given. */
    @Override
    public List<LowAppAuthField> queryList(String roleId, String designFormCode) {
        // The second eq carries a condition flag, so a null or empty form code leaves that clause
        // out: roleId "r1" with code "" lists r1's rows of all forms.
        return list(new LambdaQueryWrapper<LowAppAuthField>().eq(LowAppAuthField::getAppRoleId, roleId)
                .eq(oConvertUtils.isNotEmpty(designFormCode), LowAppAuthField::getDesignFormCode, designFormCode));
    }
}
