/*
 * Service contract for LehuoPkTemp as a main record with two child lists, LehuoPkTempRule and
 * LehuoPkTempLas, passed together with it to saveMain and updateMain. Deletion takes either one id
 * or a collection of ids.
 */
package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.jeecg.modules.lehuo.entity.LehuoPkTemp;
import org.jeecg.modules.lehuo.entity.LehuoPkTempLas;
import org.jeecg.modules.lehuo.entity.LehuoPkTempRule;

/**
 * @Description: lehuo_pk_temp
 */
public interface ILehuoPkTempService extends IService<LehuoPkTemp> {

	/**
	 * The parameter named lehuoPkRuleList holds LehuoPkTempRule items, not LehuoPkRule, and
	 * lehuoPkLasList holds LehuoPkTempLas.
	 */
	void saveMain(LehuoPkTemp lehuoPkTemp, List<LehuoPkTempRule> lehuoPkRuleList,List<LehuoPkTempLas> lehuoPkLasList) ;
	
	void updateMain(LehuoPkTemp lehuoPkTemp,List<LehuoPkTempRule> lehuoPkRuleList,List<LehuoPkTempLas> lehuoPkLasList);
	
	void delMain (String id);
	
	void delBatchMain (Collection<? extends Serializable> idList);
	
}
