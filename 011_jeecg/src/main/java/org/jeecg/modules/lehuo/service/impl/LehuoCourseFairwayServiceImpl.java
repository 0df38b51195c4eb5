/*
 * Keeps a fairway row and its child hole rows in step. saveMain inserts the fairway and then its
 * holes. updateMain rewrites the fairway, deletes the holes the caller dropped and inserts or
 * updates the rest. The delete methods remove holes before their fairway. Each of these runs in
 * one transaction, so a failing write rolls back the whole change. Holes copy the fairway's id and
 * seq, so the fairway is written first.
 */
package org.jeecg.modules.lehuo.service.impl;

import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import me.zhyd.oauth.utils.StringUtils;

import org.jeecg.common.constant.CommonConstant;
import org.jeecg.modules.lehuo.constant.LehuoConstant;
import org.jeecg.modules.lehuo.entity.LehuoCourseFairway;
import org.jeecg.modules.lehuo.entity.LehuoCourseHole;
import org.jeecg.modules.lehuo.mapper.LehuoCourseFairwayMapper;
import org.jeecg.modules.lehuo.mapper.LehuoCourseHoleMapper;
import org.jeecg.modules.lehuo.service.ILehuoCourseFairwayService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @Description: 球场
 */
@Service
public class LehuoCourseFairwayServiceImpl extends ServiceImpl<LehuoCourseFairwayMapper, LehuoCourseFairway> implements ILehuoCourseFairwayService {

	@Autowired
	private LehuoCourseFairwayMapper lehuoCourseFairwayMapper;
	@Autowired
	private LehuoCourseHoleMapper lehuoCourseHoleMapper;

	@Override
	@Transactional
	public void saveMain(LehuoCourseFairway lehuoCourseFairway, List<LehuoCourseHole> lehuoCourseHoleList) {
		lehuoCourseFairway.setDelFlag(CommonConstant.NO);
		// The insert fills in the fairway id that the loop below copies into each hole.
		lehuoCourseFairwayMapper.insert(lehuoCourseFairway);

		if(lehuoCourseHoleList !=null && lehuoCourseHoleList.size()>0) {
			// Counts holes from 1, so a hole without a sort number gets its list position: the
			// third hole in the list gets sortNo 3.
			Integer index = 0;
			for(LehuoCourseHole entity:lehuoCourseHoleList) {
				//外键设置
				index = index+1;
				entity.setFairwayId(lehuoCourseFairway.getId());
				entity.setFairwaySeq(lehuoCourseFairway.getSeq());
				entity.setDelFlag(CommonConstant.NO);
				entity.setStatus(LehuoConstant.HOLE_STATUS_Normal);
				if(entity.getSortNo() == null) {
					entity.setSortNo(index);
				}

				lehuoCourseHoleMapper.insert(entity);
			}
		}
	}

	@Override
	@Transactional
	public void updateMain(LehuoCourseFairway lehuoCourseFairway,List<LehuoCourseHole> lehuoCourseHoleList) {
		lehuoCourseFairwayMapper.updateById(lehuoCourseFairway);

		//根据holeId 判断是新增还是修改
		List<String> listHoleIds = lehuoCourseHoleList.stream().map(LehuoCourseHole::getId).filter(StringUtils::isNotEmpty).collect(Collectors.toList());

		// Deletes this fairway's stored holes whose id is not in the incoming list. With incoming
		// ids A and B, any other stored hole is removed. If no incoming hole has an id, the notIn
		// condition is skipped and every hole of the fairway is deleted before the new ones are
		// inserted.
		LambdaQueryWrapper<LehuoCourseHole> wrapperDel= new LambdaQueryWrapper<>();
		wrapperDel.eq(LehuoCourseHole::getFairwayId, lehuoCourseFairway.getId());
		wrapperDel.notIn(!listHoleIds.isEmpty(), LehuoCourseHole::getId, listHoleIds);
		lehuoCourseHoleMapper.delete(wrapperDel);
		if(lehuoCourseHoleList !=null && lehuoCourseHoleList.size()>0) {
			for(LehuoCourseHole entity:lehuoCourseHoleList) {
				//外键设置
				entity.setFairwayId(lehuoCourseFairway.getId());
				entity.setFairwaySeq(lehuoCourseFairway.getSeq());
				if(entity.getDelFlag() == null) {
					entity.setDelFlag(CommonConstant.NO);
				}
				if(entity.getSortNo() == null) {
					// Unlike saveMain, a missing sort number falls back to the hole's own seq
					// rather than its list position.
					entity.setSortNo(entity.getSeq());
				}
				if(entity.getStatus() == null) {
					entity.setStatus(LehuoConstant.HOLE_STATUS_Normal);
				}

				// A hole with an id but no stored row is inserted under that id instead of
				// updated.
				if(StringUtils.isNotEmpty(entity.getId())) {
					LehuoCourseHole old = lehuoCourseHoleMapper.selectById(entity.getId());
					if(ObjectUtil.isNotEmpty( old)){
						lehuoCourseHoleMapper.updateById(entity);
					} else {
						lehuoCourseHoleMapper.insert(entity);
					}
				} else {
					lehuoCourseHoleMapper.insert(entity);
				}

			}
		}
	}

	@Override
	@Transactional
	public void delMain(String id) {
		// Holes are removed first, then the fairway, inside one transaction; delBatchMain repeats
		// this for each id.
		lehuoCourseHoleMapper.deleteByMainId(id);
		lehuoCourseFairwayMapper.deleteById(id);
	}

	@Override
	@Transactional
	public void delBatchMain(Collection<? extends Serializable> idList) {
		for(Serializable id:idList) {
			lehuoCourseHoleMapper.deleteByMainId(id.toString());
			lehuoCourseFairwayMapper.deleteById(id);
		}
	}

	@Override
	public List<LehuoCourseFairway> listByCourseId(String courseId) {
		LambdaQueryWrapper<LehuoCourseFairway> wrapper = new LambdaQueryWrapper<>();
		wrapper.eq(LehuoCourseFairway::getCourseId, courseId);
		return list(wrapper);
	}

}
