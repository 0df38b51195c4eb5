/*
 * Service contract for LehuoPkRule records, adding one list query that takes a pkTempId string.
 */
package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.lehuo.entity.LehuoPkRule;

/**
 * @Description: PK规则
 */
public interface ILehuoPkRuleService extends IService<LehuoPkRule> {
    List<LehuoPkRule> listByTempId(String pkTempId);
}
