package org.jeecg.modules.online.low.service.impl;

import java.util.List;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.low.constant.LowAppConstants;
import org.jeecg.modules.online.low.entity.LowAppAuthOperation;
import org.jeecg.modules.online.low.mapper.LowAppAuthOperationMapper;
import org.jeecg.modules.online.low.service.ILowAppAuthOperationService;
import org.springframework.stereotype.Service;

/**
 * The operation rights of app roles. Easy-mode rows carry the op type "easy"; the rows of a
 * super-mode role carry the kind of operation.
 */
@Service
public class LowAppAuthOperationServiceImpl extends ServiceImpl<LowAppAuthOperationMapper, LowAppAuthOperation> implements ILowAppAuthOperationService {

    /** A role's operation rows of the mode (easy or super), of one form when a form code is given. */
    @Override
    public List<LowAppAuthOperation> queryList(String authMode, String roleId, String designFormCode) {
        LambdaQueryWrapper<LowAppAuthOperation> query = new LambdaQueryWrapper<LowAppAuthOperation>()
                .eq(LowAppAuthOperation::getAppRoleId, roleId)
                .eq(oConvertUtils.isNotEmpty(designFormCode), LowAppAuthOperation::getDesignFormCode, designFormCode);
        if (LowAppConstants.EASY_MODE.equals(authMode)) {
            query.eq(LowAppAuthOperation::getOpType, LowAppConstants.EASY_MODE);
        } else {
            query.and(q -> q.isNull(LowAppAuthOperation::getOpType).or().ne(LowAppAuthOperation::getOpType, LowAppConstants.EASY_MODE));
        }
        return list(query);
    }

    @Override
    public void deleteByRoleId(String roleId) {
        remove(new LambdaQueryWrapper<LowAppAuthOperation>().eq(LowAppAuthOperation::getAppRoleId, roleId));
    }
}
