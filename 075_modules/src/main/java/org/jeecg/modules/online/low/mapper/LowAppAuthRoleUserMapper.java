/*
 * MyBatis-Plus mapper for the links between users and app roles. It lists the authorised users for
 * a filter, and the database type is passed in with that filter. Batch inserts come in two
 * variants, one named for ignoring duplicates and one not. The department and role lookups for a
 * user within an app switch off the automatic tenant condition, while the other queries keep it.
 */
package org.jeecg.modules.online.low.mapper;

import com.baomidou.mybatisplus.annotation.InterceptorIgnore;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.jeecg.modules.online.low.entity.LowAppAuthRoleUser;
import org.jeecg.modules.online.low.vo.AppAuthRoleUser;
import org.jeecg.modules.online.low.vo.AuthUserApp;

/**
 * <p>
 * 应用平台-ZCL-零代码平台<br>应用权限角色成员关系表 Mapper 接口
 * </p>
 *
 */
public interface LowAppAuthRoleUserMapper extends BaseMapper<LowAppAuthRoleUser> {

    /**
     * 获取授权用户列表
     * @param appAuthRoleUser
     * @param dbType
     * @return
     */
    List<AppAuthRoleUser> selectAuthRoleUserList(@Param("appAuthRoleUser") AppAuthRoleUser appAuthRoleUser, @Param("dbType") String dbType);

    /**
     * 批量添加授权用户
     * @param authList
     */
    void saveBatchIgnoreDuplicate(@Param("authList") List<LowAppAuthRoleUser> authList);

    /**
     * 批量添加授权用户
     * @param authList
     */
    void saveBatchNoIgnore(@Param("authList") List<LowAppAuthRoleUser> authList);

    /**
     * 查找当前租户下所有应用被授权记录
     * @param userId
     * @return
     */
    List<AuthUserApp> selectAuthUserAppList(@Param("userId") String userId);

    /**
     * 查询当前用户所有部门的部门编号以及用户上下级编号
     * @param userId
     * @param appId
     * @return
     */
    @InterceptorIgnore(tenantLine = "true")
    List<AuthUserApp> selectDepartUserAppList(@Param("userId") String userId, @Param("appId") String appId);

    /**
     * 查询当前用户所有角色
     * @param userId
     * @param appId
     * @return
     */
    @InterceptorIgnore(tenantLine = "true")
    List<String> selectAuthUserRoleList(@Param("userId") String userId, @Param("appId") String appId);

    /**
     * Returns every membership row of one app with all columns. Unlike the two lookups above, it
     * carries no tenant-ignore annotation.
     */
    @Select("select * from low_app_auth_role_user where app_id=#{appId}")
    List<LowAppAuthRoleUser> queryList(@Param("appId") String appId);
}
