package org.jeecg.modules.online.low.service;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.common.lowapp.model.LowAppFormAuthRecordModel;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.online.low.entity.LowAppAuthRole;
import org.jeecg.modules.online.low.vo.AppAuthRoleInfo;
import org.jeecg.modules.online.low.vo.AppAuthRoleUser;
import org.jeecg.modules.online.low.vo.AuthFormReadInfo;
import org.jeecg.modules.online.low.vo.LowAppFormAuthModel;

/**
 * @Description: 应用角色
 */
public interface ILowAppAuthRoleService extends IService<LowAppAuthRole> {

	/**
	 * 创建默认角色
	 * @param lowAppId
	 * @return
	 */
	String createDefaultRoles(String lowAppId);

	/**
	 * 查询该角色相关权限内容
	 * @param value
	 * @return
	 */
	AppAuthRoleInfo queryRoleInfo(String value);

	/**
	 * 创建角色及其权限
	 * @param model
	 * @return
	 */
	String createAuthRole(AppAuthRoleInfo model);

	/**
	 * 编辑角色
	 * @param model
	 */
	void updateAuthRole(AppAuthRoleInfo model);

	/**
	 * 删除角色
	 * @param value
	 */
	void deleteAuthRole(String value);

	/**
	 * 复制角色
	 * @param sourceId
	 * @param roleName
	 * @return
	 */
	String copyAuthRole(String sourceId, String roleName);
	/**
	 * 查询成员列表
	 * @param ownerApp
	 * @return
	 */
	List<AppAuthRoleUser> selectAuthRoleUserList(AppAuthRoleUser ownerApp);
	/**
	 * 查询应用的阅读权限表单列表，以及能否导出功能
	 * @param lowAppId
	 * @param userId
	 * @return
	 */
	AuthFormReadInfo getMenuReadInfo(String lowAppId, String userId);

	/**
	 * 获取指定表单操作权限列表
	 * @param lowAppId
	 * @param designFormCode
	 * @param userId
	 * @return
	 */
	LowAppFormAuthModel getFormAuth(String lowAppId, String designFormCode, String userId);
	/**
	 * 获取低代码单条记录可读权限
	 * @param lowAppId
	 * @param designFormCode
	 * @param authType
	 * @param userId
	 * @return
	 */
	LowAppFormAuthRecordModel getLowAppReadAuth(String lowAppId, String designFormCode, String authType, String userId);
	
	/**
	 * 获取低代码单条记录可更新权限
	 * @param lowAppId
	 * @param designFormCode
	 * @param authType
	 * @param userId
	 * @return
	 */
	LowAppFormAuthRecordModel getLowAppUpdateAuth(String lowAppId, String designFormCode, String authType, String userId);
	
	/**
	 * 获取低代码单条记录中可见字段
	 * @param lowAppId
	 * @param designFormCode
	 * @param authType
	 * @param userId
	 * @return
	 */
	List<String> getLowAppFormFieldAuth(String lowAppId, String designFormCode, String authType, String userId);	
	
	/**
	 * 获取指定低代码表单的多条记录数据权限及能看到的字段
	 * @param lowAppId
	 * @param designFormCode
	 * @param userId
	 * @return
	 */
	List<JSONObject> getLowAppFormFieldAllAuth(String lowAppId, String designFormCode, String userId);

	/**
	 * 是否有管理员角色
	 * @param ownerApp
	 * @param userId
	 * @return
	 */
    boolean hasAdminAuth(String ownerApp, String userId);

	/**
	 * 是否有礼包管理权限
	 * @param type
	 * @param userId
	 * @return
	 */
	boolean hasPackAuth(Integer type, String userId);

	/**
	 * 将用户添加到管理员角色
	 * @param loginUser
	 * @param ownerApp
	 */
	void addUser2AdminRole(LoginUser loginUser, String ownerApp);

	/**
	 * 获取用户的角色列表
	 * @param appId
	 * @param userId
	 * @return
	 */
	List<LowAppAuthRole> getUserRoleList(String appId, String userId);

}
