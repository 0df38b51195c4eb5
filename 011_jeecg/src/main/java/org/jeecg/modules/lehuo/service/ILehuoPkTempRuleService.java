/*
 * Service contract for LehuoPkTempRule records, adding selectByMainId, which takes a mainId string
 * and returns a list.
 */
package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.lehuo.entity.LehuoPkTempRule;

/**
 * @Description: lehuo_pk_rule
 */
public interface ILehuoPkTempRuleService extends IService<LehuoPkTempRule> {
    List<LehuoPkTempRule> selectByMainId(String mainId);
}
