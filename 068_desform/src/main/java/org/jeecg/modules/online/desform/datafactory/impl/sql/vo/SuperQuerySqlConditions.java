/*
 * Holds a query wrapper, parameter values and a user-data SQL fragment, with accessors generated
 * by Lombok @Data.
 */
package org.jeecg.modules.online.desform.datafactory.impl.sql.vo;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.util.Map;

import lombok.Data;

import org.jeecg.modules.online.desform.entity.DesignFormData;

@Data
public class SuperQuerySqlConditions {
	
	private QueryWrapper<DesignFormData> queryWrapper;
	
	private Map<String, Object> valueMap;
	
	private String userDataIdSql;
	
	public void putAllValueMap(Map<String, Object> valueMap) {
		if(valueMap == null) {
			return;
		}
		// The first map is adopted by reference, so later merges write into that caller's map;
		// null input is ignored.
		if(this.valueMap == null) {
			this.valueMap = valueMap;
			return;
		}
		this.valueMap.putAll(valueMap);
	}

}
