/*
 * Declares six tenant-scoped lookups that each return DictModel lists: users, user IDs,
 * departments, department org codes, roles and posts. Each one takes only a tenantId, which the
 * comments describe as optional tenant isolation.
 */
package org.jeecg.modules.online.desform.mapper;

import java.util.List;

import org.jeecg.common.system.vo.DictModel;
import org.springframework.web.bind.annotation.RequestParam;

public interface UserDepartMapper {

	/**
	 * 查询用户信息（可根据租户隔离）
	 */
	List<DictModel> queryUserInfo(@RequestParam("tenantId") Integer tenantId);

    /**
	 * 查询用户id信息（可根据租户隔离）
	 */
	List<DictModel> queryUserIdInfo(@RequestParam("tenantId") Integer tenantId);

	/**
	 * 查询部门信息（可根据租户隔离）
	 */
	List<DictModel> queryDepartInfo(@RequestParam("tenantId") Integer tenantId);

	/**
	 * 查询部门编码信息（可根据租户隔离）
	 */
	List<DictModel> queryDepartOrgCodeInfo(@RequestParam("tenantId") Integer tenantId);

	/**
	 * 查询角色信息（可根据租户隔离）
	 */
	List<DictModel> queryRoleInfo(@RequestParam("tenantId") Integer tenantId);

	/**
	 * 查询岗位信息（可根据租户隔离）
	 */
	List<DictModel> queryDepartPostInfo(@RequestParam("tenantId") Integer tenantId);
}
