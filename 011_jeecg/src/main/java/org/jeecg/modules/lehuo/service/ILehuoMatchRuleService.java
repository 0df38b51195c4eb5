package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.lehuo.entity.LehuoMatchRule;

/**
 * @Description: lehuo_match_rule
 */
public interface ILehuoMatchRuleService extends IService<LehuoMatchRule> {

}
