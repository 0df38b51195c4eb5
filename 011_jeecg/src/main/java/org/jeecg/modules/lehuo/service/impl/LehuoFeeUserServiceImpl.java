/*
 * Reads member account rows with the MyBatis-Plus defaults, plus a lookup of every account whose
 * user id appears in a given list.
 */
package org.jeecg.modules.lehuo.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.modules.lehuo.entity.FeeUser;
import org.jeecg.modules.lehuo.mapper.LehuoFeeUserMapper;
import org.jeecg.modules.lehuo.service.ILehuoFeeUserService;
import org.springframework.stereotype.Service;

/**
 * @Description: 会员账户
 */
@Service
public class LehuoFeeUserServiceImpl extends ServiceImpl<LehuoFeeUserMapper, FeeUser> implements ILehuoFeeUserService {

	@Override
	public List<FeeUser> listByUserIds(List<String> userIds) {
		LambdaQueryWrapper<FeeUser> wrapper = new LambdaQueryWrapper<>();
		// Builds one IN condition over the given user ids and returns every matching account row.
		wrapper.in(FeeUser::getUserId, userIds);

		return this.list(wrapper);
	}
}
