/*
 * Role converter: loads the current tenant's role entries into dictList once at construction;
 * unlike the department and user converters, it takes no widget and sets no model.
 */
package org.jeecg.modules.online.desform.excel.converter.impl;

import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.modules.online.desform.mapper.UserDepartMapper;

/**
 * 角色转换器
 * 
 */
public class SelectRoleConverter extends JeecgBizConvert {

	public SelectRoleConverter() {
		// 获取租户id
		Integer tenantId = getTenantId();
		UserDepartMapper dao = (UserDepartMapper) SpringContextUtils.getBean(UserDepartMapper.class);
		this.dictList = dao.queryRoleInfo(tenantId);
	}

}
