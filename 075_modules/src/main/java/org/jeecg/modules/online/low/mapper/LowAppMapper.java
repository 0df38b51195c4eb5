/*
 * MyBatis-Plus mapper for the low_app table, adding queries for label ordering, starred apps, a
 * user's tenants, group ordering, owner details and sharing. Methods marked with InterceptorIgnore
 * run without the automatic tenant condition, so they work on apps from any tenant a user can
 * reach. This covers starring, star ordering and group ordering. getTenantIdByLowId lets a caller
 * find an app's tenant before acting in that tenant. The last method writes to the process table
 * rather than low_app, keyed by the app id.
 */
package org.jeecg.modules.online.low.mapper;

import com.baomidou.mybatisplus.annotation.InterceptorIgnore;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.jeecg.modules.online.low.entity.LowApp;
import org.jeecg.modules.online.low.entity.LowAppGroupRelation;
import org.jeecg.modules.online.low.vo.AppTenant;
import org.jeecg.modules.online.low.vo.LowAppAndOwnerInfo;

/**
 * <p>
 * 应用平台-ZCL-零代码平台<br>应用信息表 Mapper 接口
 * </p>
 *
 */
public interface LowAppMapper extends BaseMapper<LowApp> {

    /**
     * 查询 app_label里面值得 排序字段 最大值，
     *
     * @param label
     * @return
     */
    Integer selectLabelMaxOrderNum(@Param("label") String label);

    /**
     * 无视租户，查询星标应用
     *
     * @param userId
     * @return
     */
    @InterceptorIgnore(tenantLine = "true")
    List<LowApp> queryStarAppList(@Param("userId") String userId);

    /**
     * 查询当前用户绑定租户id和租户名称,排除自己的租户
     *
     * @param userId
     * @return
     */
    List<AppTenant> queryTenantList(@Param("userId") String userId);

    /**
     * 无视租户，按用户查询应用列表
     *
     * @param userId
     * @return
     */
    @InterceptorIgnore(tenantLine = "true")
    List<LowApp> queryAppListByTenant(@Param("userId") String userId);

    /**
     * 无视租户更新应用收藏状态
     */
    @InterceptorIgnore(tenantLine = "true")
    void updateAppStar(@Param("starStatus") Integer starStatus, @Param("id") String id);

    /**
     * 无视租户更新应用星标排序
     */
    @InterceptorIgnore(tenantLine = "true")
    void updateStarOrderNum(@Param("orderNum") Integer orderNum, @Param("id") String id);

    /**
     * 重置分组应用排序
     */
    @InterceptorIgnore(tenantLine = "true")
    void resetGroupAppOrderNum(@Param("groupId") String groupId, @Param("appId") String appId, @Param("orderNum") Integer orderNum);

    /**
     * 查询应用列表信息（带所有者信息）
     *
     * @param lowApp 查询信息
     */
    List<LowAppAndOwnerInfo> getLowAppListWithOwnerInfo(@Param("info") LowAppAndOwnerInfo lowApp);

    /**
     * 根据应用id列表查询分组关系列表
     *
     * @param appIdList 应用id列表
     */
    List<LowAppGroupRelation> queryAppGroupRelations(@Param("groupIdList") List<String> appIdList);

    /**
     * Loads an app by id without the tenant condition, so a shared app can be read from outside
     * its own tenant.
     */
    @InterceptorIgnore(tenantLine = "true")
    LowApp getByIdForShare(@Param("id") String id);

    /**
     * 无视租户查询租户
     *
     * @param id
     * @return
     */
    @Select("select tenant_id from low_app where id = #{appId}")
    @InterceptorIgnore(tenantLine = "true")
    Integer getTenantIdByLowId(@Param("appId") String id);

    /**
     * Sets one deploy time on every process of the app that already has one. Processes that were
     * never deployed keep a null deploy time.
     */
    @Update("update ext_act_process set process_deploy_time = #{deployTime} where low_app_id = #{appId} and process_deploy_time is not null")
    void updateDeployTimeByAppId(@Param("deployTime")Date deployTime, @Param("appId")String appId);
}
