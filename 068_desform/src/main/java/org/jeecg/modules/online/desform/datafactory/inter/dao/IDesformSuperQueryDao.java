/*
 * Declares super-query data access on top of IDesformBaseDao, adding a default that gives a
 * SuperQuery a generated id when it has none.
 */
package org.jeecg.modules.online.desform.datafactory.inter.dao;

import com.baomidou.mybatisplus.core.toolkit.IdWorker;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.mongo.model.SuperQuery;

public interface IDesformSuperQueryDao extends IDesformBaseDao<SuperQuery>{
	
	/**
	 * 清除使用默认查询
	 * @param formCode
	 * @param id
	 */
	public void clearSelected(String formCode, String id);
	
	/**
	 * 设置id
	 * @param entity
	 */
	public default void idFormater(SuperQuery entity) {
		if(entity == null) {
			return;
		}
		// An existing id is kept, and an empty one gets a fresh IdWorker string.
		if(oConvertUtils.isEmpty(entity.getId())){
			String standardID = IdWorker.getIdStr();
			entity.setId(standardID);  
		}
	}

}
