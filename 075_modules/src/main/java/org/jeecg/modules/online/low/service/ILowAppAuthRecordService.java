package org.jeecg.modules.online.low.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.online.low.entity.LowAppAuthRecord;

/**
 * @Description: 记录权限
 */
public interface ILowAppAuthRecordService extends IService<LowAppAuthRecord> {

	/**
	 * 查询列表
	 * @param operation_type
	 * @param design_form_code
	 * @param role_id
	 * @return
	 */
	List<LowAppAuthRecord> queryList(String operation_type, String design_form_code, String role_id);

	/**
	 * 删除角色相关权限
	 * @param roleId
	 */
	void deleteByRoleId(String roleId);

}
