package org.jeecg.modules.online.low.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.online.low.entity.LowAppAuthOperation;

/**
 * @Description: 应用角色操作权限
 */
public interface ILowAppAuthOperationService extends IService<LowAppAuthOperation> {

	/**
	 * 查询列表
	 * @param design_form_code
	 * @param role_id
	 * @param operation_type
	 * @return
	 */
	List<LowAppAuthOperation> queryList(String design_form_code, String role_id, String operation_type);

	/**
	 * 删除角色相关权限
	 * @param roleId
	 */
	void deleteByRoleId(String roleId);

}
