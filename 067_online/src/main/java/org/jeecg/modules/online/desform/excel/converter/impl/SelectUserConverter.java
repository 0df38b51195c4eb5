/*
 * User converter: sets model to the widget key and loads the current tenant's user entries into
 * dictList once, when the instance is constructed.
 */
package org.jeecg.modules.online.desform.excel.converter.impl;

import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.modules.online.desform.mapper.UserDepartMapper;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

/**
 * 用户转换器
 * 
 */
public class SelectUserConverter extends JeecgBizConvert {

	public SelectUserConverter(DesformWidget widget) {
		this.model = widget.getKey();
		// 获取租户id
		Integer tenantId = getTenantId();
		UserDepartMapper dao = (UserDepartMapper) SpringContextUtils.getBean(UserDepartMapper.class);
		this.dictList = dao.queryUserInfo(tenantId);
	}

}
