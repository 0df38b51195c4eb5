/*
 * Reads give-stroke rows, either all rows of a main record through the mapper, or the single row
 * of one user within one PK.
 */
package org.jeecg.modules.lehuo.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.modules.lehuo.entity.LehuoGamePkGiveStroke;
import org.jeecg.modules.lehuo.mapper.LehuoGamePkGiveStrokeMapper;
import org.jeecg.modules.lehuo.service.ILehuoGamePkGiveStrokeService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: 乐活比赛 比赛让杆
 */
@Service
public class LehuoGamePkGiveStrokeServiceImpl extends ServiceImpl<LehuoGamePkGiveStrokeMapper, LehuoGamePkGiveStroke> implements ILehuoGamePkGiveStrokeService {

	@Autowired
	private LehuoGamePkGiveStrokeMapper lehuoGamePkGiveStrokeMapper;
	
	@Override
	public List<LehuoGamePkGiveStroke> selectByMainId(String mainId) {
		return lehuoGamePkGiveStrokeMapper.selectByMainId(mainId);
	}

	@Override
	public LehuoGamePkGiveStroke getByPkIdAndUserId(String pkId, String userId) {
		LambdaQueryWrapper<LehuoGamePkGiveStroke> wrapper = new LambdaQueryWrapper<>();
		wrapper.eq(LehuoGamePkGiveStroke::getPkId, pkId);
		wrapper.eq(LehuoGamePkGiveStroke::getUserId, userId);
		// Both conditions are combined with AND. getOne returns null when the user has no
		// give-stroke row in that PK and, by default, throws if more than one row exists.
		return getOne(wrapper);
	}
}
