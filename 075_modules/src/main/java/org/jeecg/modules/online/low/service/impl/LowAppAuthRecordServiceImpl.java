package org.jeecg.modules.online.low.service.impl;

import java.util.List;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.low.entity.LowAppAuthRecord;
import org.jeecg.modules.online.low.mapper.LowAppAuthRecordMapper;
import org.jeecg.modules.online.low.service.ILowAppAuthRecordService;
import org.springframework.stereotype.Service;

/**
 * The record rights of app roles.
 */
@Service
public class LowAppAuthRecordServiceImpl extends ServiceImpl<LowAppAuthRecordMapper, LowAppAuthRecord> implements ILowAppAuthRecordService {

    /** A role's record rows of the mode (easy or super), of one form when a form code is given. */
    @Override
    public List<LowAppAuthRecord> queryList(String authMode, String roleId, String designFormCode) {
        return list(new LambdaQueryWrapper<LowAppAuthRecord>().eq(LowAppAuthRecord::getAppRoleId, roleId)
                .eq(LowAppAuthRecord::getAuthMode, authMode)
                .eq(oConvertUtils.isNotEmpty(designFormCode), LowAppAuthRecord::getDesignFormCode, designFormCode));
    }

    @Override
    public void deleteByRoleId(String roleId) {
        remove(new LambdaQueryWrapper<LowAppAuthRecord>().eq(LowAppAuthRecord::getAppRoleId, roleId));
    }
}
