/*
 * Service for FeeUser records over MyBatis-Plus IService, with one batch read that takes a whole
 * list of user ids at once.
 */
package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.lehuo.entity.FeeUser;

/**
 * @Description: lehuo_fee_user
 *
 */
public interface ILehuoFeeUserService extends IService<FeeUser> {

    List<FeeUser> listByUserIds(List<String> userIds);
}
