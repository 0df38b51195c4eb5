/*
 * Reads scenic score rows through MyBatis-Plus query wrappers. One query returns the template rows
 * for a scenic type with their ids cleared, and the other returns the rows tied to one scenic;
 * both are ordered by sort ascending.
 */
package org.jeecg.modules.lehuo.service.impl;

import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.common.constant.CommonConstant;
import org.jeecg.modules.lehuo.entity.LehuoScenicScore;
import org.jeecg.modules.lehuo.mapper.LehuoScenicScoreMapper;
import org.jeecg.modules.lehuo.service.ILehuoScenicScoreService;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 乐活-景点评价表 服务实现类
 * </p>
 *
 */
@Service
public class LehuoScenicScoreServiceImpl extends ServiceImpl<LehuoScenicScoreMapper, LehuoScenicScore> implements ILehuoScenicScoreService {

	@Override
	public List<LehuoScenicScore> listTempByScenicChannel(String type) {
		LambdaQueryWrapper<LehuoScenicScore> wrapper = new LambdaQueryWrapper<LehuoScenicScore>();
		wrapper.eq(LehuoScenicScore::getScenicType, type);
		wrapper.eq(LehuoScenicScore::getTempFlag, CommonConstant.YES);
		wrapper.orderByAsc(LehuoScenicScore::getSort);
		List<LehuoScenicScore> list = this.list(wrapper);
		if (ObjectUtil.isNotEmpty(list)) {
			for (LehuoScenicScore lehuoScenicScore : list) {
				// Ids are cleared so that, if these rows are sent back to putScores, its empty-id
				// check on the first entry takes the saveBatch path and inserts copies instead of
				// updating the template rows.
				lehuoScenicScore.setId(null);
			}
		}
		return list;
	}

	@Override
	public List<LehuoScenicScore> listByScenicId(String scenicId) {
		LambdaQueryWrapper<LehuoScenicScore> wrapper = new LambdaQueryWrapper<LehuoScenicScore>();
		wrapper.eq(LehuoScenicScore::getScenicId, scenicId);
		wrapper.orderByAsc(LehuoScenicScore::getSort);
		return this.list(wrapper);
	}

}
