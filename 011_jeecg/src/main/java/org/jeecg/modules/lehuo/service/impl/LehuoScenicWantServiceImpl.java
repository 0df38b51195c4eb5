/*
 * Keeps one want row per user and scenic and mirrors that row in the scenic's wantCount. add
 * returns an existing row unchanged, or else inserts one and raises the count. del lowers the
 * count, floored at 0, and then deletes the row. Both reach the scenic through the lazily injected
 * scenic service, whose edit calls back into add and del.
 */
package org.jeecg.modules.lehuo.service.impl;

import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.lehuo.entity.LehuoScenic;
import org.jeecg.modules.lehuo.entity.LehuoScenicWant;
import org.jeecg.modules.lehuo.mapper.LehuoScenicWantMapper;
import org.jeecg.modules.lehuo.service.ILehuoScenicService;
import org.jeecg.modules.lehuo.service.ILehuoScenicWantService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * 乐活-景点-想去 服务实现类
 * </p>
 *
 */
@Service
public class LehuoScenicWantServiceImpl extends ServiceImpl<LehuoScenicWantMapper, LehuoScenicWant> implements ILehuoScenicWantService {
	
	@Autowired
	@Lazy
	ILehuoScenicService lehuoScenicService;

	@Override
	public LehuoScenicWant get(String userId, String scenicId) {
		LambdaQueryWrapper<LehuoScenicWant> wrapper = new LambdaQueryWrapper<LehuoScenicWant>();
		wrapper.eq(LehuoScenicWant::getUserId, userId);
		wrapper.eq(LehuoScenicWant::getScenicId, scenicId);
		// getOne expects at most one match per user and scenic, which add upholds by returning an
		// existing row instead of inserting another.
		return this.getOne(wrapper);
	}

	@Override
	@Transactional
	public LehuoScenicWant add(String userId, String scenicId) {
		LehuoScenicWant old = this.get(userId, scenicId);
		if (ObjectUtil.isNotEmpty(old)) {
			return old;
		}
		LehuoScenicWant info = new LehuoScenicWant();
		info.setScenicId(scenicId);
		info.setUserId(userId);
		this.save(info);
		// The count rises only after the insert and only if the scenic exists; get also loads the
		// scenic's flags for the current login user.
		LehuoScenic scenic = lehuoScenicService.get(scenicId);
		if (ObjectUtil.isNotEmpty(scenic)) {
			Integer count = scenic.getWantCount();
			count ++;
			scenic.setWantCount(count);
			lehuoScenicService.updateById(scenic);
		}
		return info;
	}

	@Override
	@Transactional
	public void del(String userId, String scenicId) {
		LehuoScenicWant old = this.get(userId, scenicId);
		if (ObjectUtil.isNotEmpty(old)) {
			// The count is lowered before the row is removed, and only when a want row existed, so
			// repeated del calls change nothing.
			LehuoScenic scenic = lehuoScenicService.get(scenicId);
			if (ObjectUtil.isNotEmpty(scenic)) {
				Integer count = scenic.getWantCount();
				count --;
				if (count < 0) {
					count = 0;
				}
				scenic.setWantCount(count);
				lehuoScenicService.updateById(scenic);
			}
			this.removeById(old.getId());
		}
	}

}
