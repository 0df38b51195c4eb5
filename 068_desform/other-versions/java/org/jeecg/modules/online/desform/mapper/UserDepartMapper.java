/*
 * Tenant-scoped dictionary lookups that each return users, departments or roles as DictModel
 * entries for the given tenantId.
 */
package org.jeecg.modules.online.desform.mapper;

import java.util.List;

import org.jeecg.common.system.vo.DictModel;
import org.springframework.web.bind.annotation.RequestParam;

public interface UserDepartMapper {

    // 查询用户信息
    public List<DictModel> queryUserInfo(@RequestParam("tenantId") Integer tenantId);


    // 查询部门信息
    public List<DictModel> queryDepartInfo(@RequestParam("tenantId") Integer tenantId);


    // 查询角色
    public List<DictModel> queryRoleInfo(@RequestParam("tenantId") Integer tenantId);
}
