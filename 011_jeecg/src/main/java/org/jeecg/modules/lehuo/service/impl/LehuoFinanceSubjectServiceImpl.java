/*
 * Lists finance subjects for a team, optionally limited to one flag value.
 */
package org.jeecg.modules.lehuo.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.Arrays;
import java.util.List;

import org.jeecg.modules.lehuo.entity.LehuoFinanceSubject;
import org.jeecg.modules.lehuo.mapper.LehuoFinanceSubjectMapper;
import org.jeecg.modules.lehuo.service.ILehuoFinanceSubjectService;
import org.springframework.stereotype.Service;

/**
 * @Description: 财务科目
 */
@Service
public class LehuoFinanceSubjectServiceImpl extends ServiceImpl<LehuoFinanceSubjectMapper, LehuoFinanceSubject> implements ILehuoFinanceSubjectService {

	@Override
	public List<LehuoFinanceSubject> listByTeamId(String teamId, Integer flag) {
		LambdaQueryWrapper<LehuoFinanceSubject> wrapper = new LambdaQueryWrapper<>();
		// Matches subjects whose team id is either the given one or the fixed value "1", so rows
		// stored under "1" are returned for every team id asked for.
		wrapper.in(LehuoFinanceSubject::getTeamId, Arrays.asList("1", teamId));
		// A null flag adds no filter and returns subjects of every flag.
		if(flag !=null) {
			wrapper.eq(LehuoFinanceSubject::getFlag, flag);
		}
		return this.list(wrapper);
	}
}
