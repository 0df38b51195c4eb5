/*
 * MyBatis-Plus mapper for app permission roles, adding custom queries to the standard CRUD
 * methods. Both custom queries switch off the automatic tenant condition, so they see roles across
 * tenants.
 */
package org.jeecg.modules.online.low.mapper;

import com.baomidou.mybatisplus.annotation.InterceptorIgnore;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.online.low.entity.LowAppAuthRole;

/**
 * <p>
 * 应用平台-ZCL-零代码平台<br>应用/流程权限角色表 Mapper 接口
 * </p>
 *
 */
public interface LowAppAuthRoleMapper extends BaseMapper<LowAppAuthRole> {

    /**
     *  根据角色ID集合查询 （无视租户）；不要排除已经删除的角色！
     * @param idList
     * @return
     */
    @InterceptorIgnore(tenantLine = "true")
    List<LowAppAuthRole> getLowAppAuthRoleList(@Param("idList") List<String> idList);

    /**
     * The automatic tenant condition is off, and the tenant is instead passed in explicitly
     * alongside the user.
     */
    @InterceptorIgnore(tenantLine = "true")
    Integer hasPackAuth(@Param("tenantId")Integer tenantId, @Param("userId")String userId);
}
