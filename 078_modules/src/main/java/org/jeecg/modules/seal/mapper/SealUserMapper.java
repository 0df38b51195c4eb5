package org.jeecg.modules.seal.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.jeecg.modules.seal.entity.SealUser;

/**
 * @description 用户Mapper
 */
@Mapper
public interface SealUserMapper extends BaseMapper<SealUser> {

    /**
     * 用户注册
     *
     * @param sealUser
     * @return
     */
    Integer addUser(SealUser sealUser);

    /**
     * 根据user_id查询用户信息
     *
     * @param userId
     * @return
     */
    SealUser getUserByUserId(String userId);

    /**
     * 根据user_name查询用户信息
     *
     * @param userName
     * @return
     */
    SealUser getUserByName(String userName);

    /**
     * 更新密码
     *
     * @param userId
     * @param password
     * @param updateTime
     * @return
     */
    Integer updatePassword(String userId, String password, Date updateTime);

    /**
     * 更新邮箱
     *
     * @param userId
     * @param email
     * @param updateTime
     * @return
     */
    Integer updateUserEmail(String userId, String email, Date updateTime);

    /**
     * 更新用户信息
     *
     * @param sealUser
     * @return
     */
    Integer updateUser(SealUser sealUser);

    /**
     * 根据用户名进行模糊查询，若不传入则查询所有
     *
     * @param page
     * @param loginName
     * @return
     */
    List<SealUser> getSealUserBySearch(Page page, String loginName);

}
