/*
 * Mapper for the recycle bin, used to find deleted apps and to remove them together with their
 * menus, dictionaries and permission data. The InterceptorIgnore on the interface switches off the
 * tenant condition for every method, so cleanup reaches apps of all tenants. Permission deletes
 * are keyed by role ids from getAppAuthRoleIdList, so those ids must be read before
 * deleteAppAuthRole removes the roles. Likewise, deleteAppDictItem finds items through sys_dict,
 * so it has to run before deleteAppDict. queryDeleteAppList returns only id, app_name and
 * delete_time.
 */
package org.jeecg.modules.online.low.mapper;

import com.baomidou.mybatisplus.annotation.InterceptorIgnore;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.jeecg.modules.online.low.entity.LowApp;
import org.jeecg.modules.online.low.entity.LowAppMenu;

/**
 * 低代码平台-应用信息-回收站
 *
 */
@InterceptorIgnore(tenantLine = "true")
public interface LowAppRecycleMapper {

    /**
     * 无视租户
     * 查询删除的应用信息
     *
     * @return
     */
    @Select("select id, app_name, delete_time from low_app where del_flag = 1")
    List<LowApp> queryDeleteAppList();

    /**
     * 获取授权数据信息
     * @param appId
     * @return
     */
    @Select("select id from low_app_auth_role where app_id = #{appId}")
    List<String> getAppAuthRoleIdList(@Param("appId") String appId);

    /**
     * Removes field permissions for the listed roles. The other role-keyed deletes below take the
     * same list.
     */
    void deleteAuthFormField(@Param("roleIdList") List<String> roleIdList);

    void deleteAuthOperation(@Param("roleIdList") List<String> roleIdList);

    void deleteAuthRecord(@Param("roleIdList") List<String> roleIdList);

    void deleteAuthForm(@Param("roleIdList") List<String> roleIdList);

    /**
     * Membership rows are keyed by app id directly, so this delete does not depend on the role
     * ids.
     */
    @Delete("delete from low_app_auth_role_user where app_id = #{appId}")
    void deleteAppAuthRoleUser(@Param("appId") String appId);

    @Delete("delete from low_app_auth_role where app_id = #{appId}")
    void deleteAppAuthRole(@Param("appId") String appId);

    /**
     * Takes group ids, not an app id, so the caller has to collect the app's groups first.
     */
    void deleteAppGroup(@Param("groupIdList") List<String> groupIdList);

    /**
     * Deletes the app row itself. Children that are found through the app id should be removed
     * before it, while their keys can still be looked up.
     */
    @Delete("delete from low_app where id = #{appId}")
    void deleteApp(@Param("appId") String appId);

    /**
     * 删除应用字典
     *
     * @param appId
     */
    @Delete("delete from sys_dict where low_app_id = #{appId}")
    void deleteAppDict(@Param("appId") String appId);

    /**
     * 删除应用字典值
     *
     * @param appId
     */
    @Delete("delete from sys_dict_item where dict_id in (select id from sys_dict where low_app_id = #{appId})")
    void deleteAppDictItem(@Param("appId") String appId);

    /**
     * 查询应用菜单
     *
     * @param appId
     * @return
     */
    @Select("select * from low_app_menu where app_id = #{appId}")
    List<LowAppMenu> queryAppMenus(@Param("appId") String appId);

    /**
     * 删除应用菜单
     *
     * @param appId
     */
    @Delete("delete from low_app_menu where app_id = #{appId}")
    void deleteAppMenus(@Param("appId") String appId);
}
