package org.jeecg.modules.online.low.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.online.low.entity.LowAppAuthField;

/**
 * @Description: 应用角色表单字段权限
 */
public interface ILowAppAuthFieldService extends IService<LowAppAuthField> {

	/**
	 * 根据角色ID删除相关数据
	 * @param roleId
	 */
	void deleteByRoleId(String roleId);
	
	/**
	 * 查询列表
	 * @param design_form_code
	 * @param role_id
	 * @return
	 */
	List<LowAppAuthField> queryList(String design_form_code,String role_id);
}
