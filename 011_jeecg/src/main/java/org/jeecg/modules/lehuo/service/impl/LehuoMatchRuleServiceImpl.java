/*
 * Exposes the generic MyBatis-Plus CRUD operations for LehuoMatchRule records as a Spring service,
 * adding no methods beyond those inherited from ServiceImpl.
 */
package org.jeecg.modules.lehuo.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.lehuo.entity.LehuoMatchRule;
import org.jeecg.modules.lehuo.mapper.LehuoMatchRuleMapper;
import org.jeecg.modules.lehuo.service.ILehuoMatchRuleService;
import org.springframework.stereotype.Service;

@Service
public class LehuoMatchRuleServiceImpl extends ServiceImpl<LehuoMatchRuleMapper, LehuoMatchRule> implements ILehuoMatchRuleService {

}
