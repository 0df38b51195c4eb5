/*
 * Mall user service contract: generic IService CRUD plus a lookup of one user by union id.
 */
package org.jeecg.modules.mall.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.mall.entity.SmartmallUser;

public interface ISmartmallUserService extends IService<SmartmallUser> {

    SmartmallUser getByUnionId(String unionId);
}
