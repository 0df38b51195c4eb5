/*
 * Deletes and lists the form and view rights rows of app roles with wrappers on the app role id,
 * narrowed to one form when a code is given. It also passes a role id to a mapper query for a list
 * of form codes.
 */
package org.jeecg.modules.online.low.service.impl;

import java.util.List;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.low.entity.LowAppAuthForm;
import org.jeecg.modules.online.low.mapper.LowAppAuthFormMapper;
import org.jeecg.modules.online.low.service.ILowAppAuthFormService;
import org.springframework.stereotype.Service;

/**
 * The form and view rights of app roles.
 */
@Service
public class LowAppAuthFormServiceImpl extends ServiceImpl<LowAppAuthFormMapper, LowAppAuthForm> implements ILowAppAuthFormService {

    @Override
    public void deleteByRoleId(String roleId) {
        // Removes all the role's rows at once; a role with no rows leaves the table as it is.
        remove(new LambdaQueryWrapper<LowAppAuthForm>().eq(LowAppAuthForm::getAppRoleId, roleId));
    }

    /** A role's form and view rows, of one form when a form code is given. */
    @Override
    public List<LowAppAuthForm> queryList(String roleId, String designFormCode) {
        // With a null or empty form code the flag drops the code clause, so all the role's rows of
        // every form come back.
        return list(new LambdaQueryWrapper<LowAppAuthForm>().eq(LowAppAuthForm::getAppRoleId, roleId)
                .eq(oConvertUtils.isNotEmpty(designFormCode), LowAppAuthForm::getDesignFormCode, designFormCode));
    }

    @Override
    public List<String> queryReadFormCodeList(String roleId) {
        // No wrapper is built here, and the role id goes unchanged to the mapper's own query.
        return baseMapper.queryReadFormCodeList(roleId);
    }
}
