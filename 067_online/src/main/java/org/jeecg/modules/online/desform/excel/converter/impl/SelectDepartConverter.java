/*
 * Department converter: sets model to the widget key and loads the current tenant's department
 * entries into dictList once, so an existing instance does not see later changes.
 */
package org.jeecg.modules.online.desform.excel.converter.impl;

import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.modules.online.desform.mapper.UserDepartMapper;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

/**
 * 部门转换器
 * 
 */
public class SelectDepartConverter extends JeecgBizConvert {
	
	public SelectDepartConverter(DesformWidget widget) {
		this.model = widget.getKey();
		// 获取租户id
		Integer tenantId = getTenantId();
		UserDepartMapper dao = (UserDepartMapper) SpringContextUtils.getBean(UserDepartMapper.class);
		this.dictList = dao.queryDepartInfo(tenantId);
	}

}
