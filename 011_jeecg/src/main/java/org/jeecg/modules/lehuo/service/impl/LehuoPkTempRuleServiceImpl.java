/*
 * Adds a lookup of records by main id, through a custom mapper query, to the standard service
 * methods.
 */
package org.jeecg.modules.lehuo.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.modules.lehuo.entity.LehuoPkTempRule;
import org.jeecg.modules.lehuo.mapper.LehuoPkTempRuleMapper;
import org.jeecg.modules.lehuo.service.ILehuoPkTempRuleService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LehuoPkTempRuleServiceImpl extends ServiceImpl<LehuoPkTempRuleMapper, LehuoPkTempRule> implements ILehuoPkTempRuleService {
	
	/**
	 * Same mapper type as the base class, injected here to reach its selectByMainId query.
	 */
	@Autowired
	private LehuoPkTempRuleMapper lehuoPkTempRuleMapper;
	
	/**
	 * Returns whatever the mapper query yields for the main id, with no filtering or ordering
	 * added here.
	 */
	@Override
	public List<LehuoPkTempRule> selectByMainId(String mainId) {
		return lehuoPkTempRuleMapper.selectByMainId(mainId);
	}
}
