/*
 * Gives the MyBatis-Plus defaults for hole rows plus selectByMainId, which passes the main id
 * straight to the mapper query of the same name, where the filtering is written.
 */
package org.jeecg.modules.lehuo.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.modules.lehuo.entity.LehuoCourseHole;
import org.jeecg.modules.lehuo.mapper.LehuoCourseHoleMapper;
import org.jeecg.modules.lehuo.service.ILehuoCourseHoleService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: 球场果岭
 */
@Service
public class LehuoCourseHoleServiceImpl extends ServiceImpl<LehuoCourseHoleMapper, LehuoCourseHole> implements ILehuoCourseHoleService {
	
	@Autowired
	private LehuoCourseHoleMapper lehuoCourseHoleMapper;
	
	@Override
	public List<LehuoCourseHole> selectByMainId(String mainId) {
		return lehuoCourseHoleMapper.selectByMainId(mainId);
	}
}
