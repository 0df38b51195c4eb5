package org.jeecg.modules.online.low.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.low.entity.LowAppAuthRoleUser;
import org.jeecg.modules.online.low.enums.AuthRoleUserTypeEnum;
import org.jeecg.modules.online.low.mapper.LowAppAuthRoleUserMapper;
import org.jeecg.modules.online.low.service.ILowAppAuthRoleUserService;
import org.jeecg.modules.online.low.vo.AuthUserApp;
import org.jeecg.modules.online.low.vo.RoleUserRemoveModel;
import org.jeecg.modules.online.low.vo.RoleUserUpdateModel;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Who holds an app role: users, departments, organisation roles and positions.
 */
@Service
public class LowAppAuthRoleUserServiceImpl extends ServiceImpl<LowAppAuthRoleUserMapper, LowAppAuthRoleUser> implements ILowAppAuthRoleUserService {

    /** Gives the role to each relation of the model; those that hold it already are left as they are. */
    @Override
    public void saveAuthRoleUser(RoleUserRemoveModel model) {
        List<LowAppAuthRoleUser> list = new ArrayList<>();
        for (String relationId : model.getRelationIdList()) {
            LowAppAuthRoleUser roleUser = new LowAppAuthRoleUser(model.getAuthRoleId(), model.getType(), relationId, model.getAppId());
            roleUser.setCreateTime(new Date());
            list.add(roleUser);
        }
        saveBatch(filterDuplicateData(list));
    }

    @Override
    public void removeAuthRoleUser(RoleUserRemoveModel model) {
        remove(new LambdaQueryWrapper<LowAppAuthRoleUser>().eq(LowAppAuthRoleUser::getAppId, model.getAppId())
                .eq(LowAppAuthRoleUser::getAuthRoleId, model.getAuthRoleId())
                .eq(oConvertUtils.isNotEmpty(model.getType()), LowAppAuthRoleUser::getType, model.getType())
                .in(LowAppAuthRoleUser::getRelationId, model.getRelationIdList()));
    }

    /** Moves the relations of the model from all their roles of the app into the roles of authRoleIdList. */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateAuthRoleUser(RoleUserUpdateModel model) {
        List<LowAppAuthRoleUser> list = new ArrayList<>();
        for (RoleUserUpdateModel.RelationUser relation : model.getRelationUserList()) {
            remove(new LambdaQueryWrapper<LowAppAuthRoleUser>().eq(LowAppAuthRoleUser::getAppId, model.getAppId())
                    .eq(LowAppAuthRoleUser::getType, relation.getType()).eq(LowAppAuthRoleUser::getRelationId, relation.getId()));
            for (String roleId : model.getAuthRoleIdList()) {
                LowAppAuthRoleUser roleUser = new LowAppAuthRoleUser(roleId, relation.getType(), relation.getId(), model.getAppId());
                roleUser.setCreateTime(new Date());
                list.add(roleUser);
            }
        }
        saveBatch(list);
    }

    /** The departments of the user through which he holds a role of the app (code = org code, type = department name). */
    @Override
    public List<AuthUserApp> selectDepartUserAppList(String userId, String appId) {
        return baseMapper.selectDepartUserAppList(userId, appId);
    }

    /** The user gives up the roles he holds in the app himself. */
    @Override
    public void outOfApp(String userId, String appId) {
        remove(new LambdaQueryWrapper<LowAppAuthRoleUser>().eq(LowAppAuthRoleUser::getAppId, appId)
                .eq(LowAppAuthRoleUser::getType, AuthRoleUserTypeEnum.USER.getTable()).eq(LowAppAuthRoleUser::getRelationId, userId));
    }

    /** All role holders of an app. */
    @Override
    public List<LowAppAuthRoleUser> queryList(String appId) {
        return baseMapper.queryList(appId);
    }

    /** Drops the rows that repeat another of the list or a stored row (same role, type and relation). */
    @Override
    public List<LowAppAuthRoleUser> filterDuplicateData(List<LowAppAuthRoleUser> list) {
        Set<String> seen = new HashSet<>();
        List<LowAppAuthRoleUser> result = new ArrayList<>();
        for (LowAppAuthRoleUser roleUser : list) {
            String key = roleUser.getAuthRoleId() + "|" + roleUser.getType() + "|" + roleUser.getRelationId();
            boolean stored = count(new LambdaQueryWrapper<LowAppAuthRoleUser>().eq(LowAppAuthRoleUser::getAuthRoleId, roleUser.getAuthRoleId())
                    .eq(LowAppAuthRoleUser::getType, roleUser.getType()).eq(LowAppAuthRoleUser::getRelationId, roleUser.getRelationId())) > 0;
            if (!stored && seen.add(key)) {
                result.add(roleUser);
            }
        }
        return result;
    }
}
