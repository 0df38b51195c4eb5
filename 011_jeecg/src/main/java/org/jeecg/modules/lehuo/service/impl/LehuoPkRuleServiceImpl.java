/*
 * Reads the rules that belong to one template.
 */
package org.jeecg.modules.lehuo.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.common.constant.CommonConstant;
import org.jeecg.modules.lehuo.entity.LehuoPkRule;
import org.jeecg.modules.lehuo.mapper.LehuoPkRuleMapper;
import org.jeecg.modules.lehuo.service.ILehuoPkRuleService;
import org.springframework.stereotype.Service;

/**
 * @Description: 爱跳舞pk规则
 */
@Service
public class LehuoPkRuleServiceImpl extends ServiceImpl<LehuoPkRuleMapper, LehuoPkRule> implements ILehuoPkRuleService {

	/**
	 * Only rows whose delete flag is NO are returned, ordered by seq ascending, so soft-deleted
	 * rules are hidden and callers get the rest in sequence order.
	 */
	@Override
	public List<LehuoPkRule> listByTempId(String tempId) {
		LambdaQueryWrapper<LehuoPkRule> wrapper = new LambdaQueryWrapper<>();
		wrapper.eq(LehuoPkRule::getTempId, tempId);
		wrapper.eq(LehuoPkRule::getDelFlag, CommonConstant.NO);
		wrapper.orderByAsc(LehuoPkRule::getSeq);
		return list(wrapper);
	}

}
