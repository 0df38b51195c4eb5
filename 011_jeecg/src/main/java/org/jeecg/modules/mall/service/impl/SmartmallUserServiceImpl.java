/*
 * Mall user service on the "mall" data source; besides the generic ServiceImpl CRUD it finds one
 * user by the weixin unionid column, which loginUser in the controller relies on.
 */
package org.jeecg.modules.mall.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.modules.mall.entity.SmartmallUser;
import org.jeecg.modules.mall.mapper.SmartmallUserMapper;
import org.jeecg.modules.mall.service.ISmartmallUserService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@DS("mall")
public class SmartmallUserServiceImpl extends ServiceImpl<SmartmallUserMapper, SmartmallUser> implements ISmartmallUserService {
	@Autowired
	ISysBaseAPI sysBaseAPI;

	/**
	 * Matches weixin unionid exactly; getOne returns null when no row matches, and with the
	 * MyBatis-Plus default it throws when more than one row does.
	 */
	@Override
	public SmartmallUser getByUnionId(String unionId) {
		LambdaQueryWrapper<SmartmallUser> wrapper = new LambdaQueryWrapper<>();
		wrapper.eq(SmartmallUser::getWeixinUnionid,unionId);
		return this.getOne(wrapper);
	}
}
