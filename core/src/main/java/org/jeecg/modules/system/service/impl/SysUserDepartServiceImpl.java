/*
 * Stores links between users and departments, and returns the department ids linked to a user,
 * using MyBatis-Plus over the SysUserDepart entity.
 */
package org.jeecg.modules.system.service.impl;

import java.util.List;
import java.util.stream.Collectors;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import org.jeecg.modules.system.entity.SysUserDepart;
import org.jeecg.modules.system.mapper.SysUserDepartMapper;
import org.jeecg.modules.system.service.ISysUserDepartService;
import org.springframework.stereotype.Service;

@Service
public class SysUserDepartServiceImpl extends ServiceImpl<SysUserDepartMapper, SysUserDepart> implements ISysUserDepartService {

    @Override
    public void saveUserDepart(SysUserDepart userDepart) {
        save(userDepart);
    }

    @Override
    public List<String> getUserDepart(String userId) {
        // Loads every link row for the user and keeps only each row's department id, in query
        // order. A user with no links gets an empty list, and duplicate rows give repeated ids.
        return list(Wrappers.lambdaQuery(SysUserDepart.class).eq(SysUserDepart::getUserId, userId))
                .stream().map(SysUserDepart::getDepId).collect(Collectors.toList());
    }
}
