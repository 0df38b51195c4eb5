package org.jeecg.modules.online.low.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.online.low.entity.LowAppAuthForm;

/**
 * @Description: 应用角色关联菜单表单权限
 */
public interface ILowAppAuthFormService extends IService<LowAppAuthForm> {

	/**
	 * 根据角色ID删除所有相关数据
	 * @param roleId
	 */
	void deleteByRoleId(String roleId);
	
	/**
	 * 查询列表
	 * @param design_form_code
	 * @param low_app_auth_role_id
	 * @return
	 */
	List<LowAppAuthForm> queryList(String design_form_code,String low_app_auth_role_id);
	
	/**
	 * 获取所有有阅读权限的表单列表
	 * @param low_app_auth_role_id
	 * @return
	 */
	List<String> queryReadFormCodeList(String low_app_auth_role_id);
	
}
