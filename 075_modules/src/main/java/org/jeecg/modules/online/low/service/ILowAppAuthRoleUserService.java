package org.jeecg.modules.online.low.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.online.low.entity.LowAppAuthRoleUser;
import org.jeecg.modules.online.low.vo.AuthUserApp;
import org.jeecg.modules.online.low.vo.RoleUserRemoveModel;
import org.jeecg.modules.online.low.vo.RoleUserUpdateModel;

/**
 * @Description: 应用角色关联的用户
 */
public interface ILowAppAuthRoleUserService extends IService<LowAppAuthRoleUser> {

	/**
	 * 保存应用角色关联的用户
	 * @param model
	 */
	void saveAuthRoleUser(RoleUserRemoveModel model);

	/**
	 * 移除角色下相关用户
	 * @param model
	 */
	void removeAuthRoleUser(RoleUserRemoveModel model);

	/**
	 * 移动到其它角色
	 * @param model
	 */
	void updateAuthRoleUser(RoleUserUpdateModel model);

	/**
	 * 查询用户管理的应用列表
	 * @param tenantId
	 * @param userId
	 * @return
	 */
	List<AuthUserApp> selectDepartUserAppList(String tenantId, String userId);

	/**
	 * 离开应用
	 * @param value
	 * @param loginUserId
	 */
	void outOfApp(String value, String loginUserId);

	/**
	 * 查询列表
	 * @param low_app_auth_role_id
	 * @return
	 */
    List<LowAppAuthRoleUser> queryList(String low_app_auth_role_id);

    /**
	 * 过滤重复数据
	 * @param list
	 * @return
	 */
	List<LowAppAuthRoleUser> filterDuplicateData(List<LowAppAuthRoleUser> list);
}
