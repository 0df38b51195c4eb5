/*
 * Spring service over seal_user that passes every call straight to SealUserMapper. A user is found
 * either by userId or by userName. updatePassword and updateUserEmail take the update time from
 * the caller instead of setting it themselves.
 */
package org.jeecg.modules.seal.service.impl;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.Date;
import java.util.List;

import org.jeecg.modules.seal.entity.SealUser;
import org.jeecg.modules.seal.mapper.SealUserMapper;
import org.jeecg.modules.seal.service.SealUserService;
import org.springframework.stereotype.Service;

@Service
public class SealUserServiceImpl extends ServiceImpl<SealUserMapper, SealUser> implements SealUserService {

    @Override
    public Integer addUser(SealUser sealUser) {
        return baseMapper.addUser(sealUser);
    }

    @Override
    public SealUser getUserByUserId(String userId) {
        return baseMapper.getUserByUserId(userId);
    }

    @Override
    public SealUser getUserByName(String userName) {
        return baseMapper.getUserByName(userName);
    }

    /**
     * The password is passed to the mapper exactly as received.
     */
    @Override
    public Integer updatePassword(String userId, String password, Date updateTime) {
        return baseMapper.updatePassword(userId, password, updateTime);
    }

    @Override
    public Integer updateUserEmail(String userId, String email, Date updateTime) {
        return baseMapper.updateUserEmail(userId, email, updateTime);
    }

    /**
     * Writes a whole entity; which columns change is set in the mapper.
     */
    @Override
    public Integer updateUser(SealUser sealUser) {
        return baseMapper.updateUser(sealUser);
    }

    /**
     * loginName is the search value, passed to the mapper together with the page.
     */
    @Override
    public List<SealUser> getSealUserBySearch(Page page, String loginName) {
        return baseMapper.getSealUserBySearch(page, loginName);
    }
}
