package org.jeecg.modules.online.low.service;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.online.low.entity.LowApp;
import org.jeecg.modules.online.low.entity.LowAppBackup;
import org.jeecg.modules.online.low.vo.LowAppAndOwnerInfo;

/**
 * @Description: 底表
 */
public interface ILowAppService extends IService<LowApp> {

	/**
	 * 创建应用
	 * @param model
	 * @return
	 */
	String createApp(LowApp model);

	/**
	 * 移动到分组中
	 * @param lowApp
	 * @return
	 */
	boolean moveToGroup(LowApp lowApp);

	/**
	 * 复制整个应用
	 * @param jsonObject
	 * @return
	 */
	String copy(String jsonObject);

	/**
	 * 系统租户应用复制
	 * @param jsonObject
	 * @param tenantCover
	 * @param sysTenantCover
	 * @return
	 */
	String copyWithTenantId(String jsonObject, String tenantCover, String sysTenantCover);

	/**
	 * 应用排序
	 * @param jsonObject
	 * @param id
	 */
	void resetAppOrderNum(JSONObject jsonObject, String id);

	/**
	 * 获取当前低代码用户创建的底表列表，以及表单绑定根据底表id统计
	 * @param model
	 * @return
	 */
	List<LowAppAndOwnerInfo> getLowAppListWithOwnerInfo(LowAppAndOwnerInfo model);


	/**
	 * 更改creator用户数据
	 * @param model
	 */
	void changeOwner(LowApp model);

	/**
	 * 查询已经逻辑删除的底表
	 * @return
	 */
    List<LowApp> queryDeleteAppList();

	/**
	 * 彻底删除应用
	 * @param model
	 */
	void deleteLowApp(LowApp model) throws Exception;

	/** 逻辑删除底表
	 * @param model
	 */
	void deleteLowAppLogically(LowApp model) throws Exception;
	
	/**
	 * 备份底表数据
	 * @param lowAppBackup
	 */
	void backupApp(LowAppBackup lowAppBackup);

	/**
	 * 使用备份覆盖当前底表数据
	 * @param lowAppBackup
	 */
	void coverByBackup(LowAppBackup lowAppBackup);
	
	/**
	 * 查询用于分享的底表数据
	 * @param id
	 * @return
	 */
	LowApp getByIdForShare(String id);
	
	/**
	 * 删除某个备份
	 * @param id
	 */
	void deleteBackup(String id);
	
	/**
	 * 通过lowAppId获取表的租户信息
	 * @param dbType 数据库类型
	 * @param dbTableName 表名
	 * @param lowAppId 应用id
	 */
    String getTenantIdByLowId(String dbType, String dbTableName, String lowAppId);
}
