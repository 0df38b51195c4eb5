/*
 * Reads the give-score rows that belong to one main record, through the mapper's selectByMainId
 * query.
 */
package org.jeecg.modules.lehuo.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.modules.lehuo.entity.LehuoGamePkGiveScore;
import org.jeecg.modules.lehuo.mapper.LehuoGamePkGiveScoreMapper;
import org.jeecg.modules.lehuo.service.ILehuoGamePkGiveScoreService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: 乐活比赛 对抗让杆让分
 */
@Service
public class LehuoGamePkGiveScoreServiceImpl extends ServiceImpl<LehuoGamePkGiveScoreMapper, LehuoGamePkGiveScore> implements ILehuoGamePkGiveScoreService {
	
	@Autowired
	private LehuoGamePkGiveScoreMapper lehuoGamePkGiveScoreMapper;
	
	@Override
	public List<LehuoGamePkGiveScore> selectByMainId(String mainId) {
		// Filtering and ordering are whatever the mapper's query defines; no conditions are added
		// here.
		return lehuoGamePkGiveScoreMapper.selectByMainId(mainId);
	}
}
