/*
 * MyBatis-Plus mapper for VIP membership rows, plus the usage counters that quota checks read.
 * Most methods are inline @Select counts scoped by tenant_id, some also by creator username, and
 * many skip rows flagged deleted. In getTableCount and getProcessCount, the la.del_flag = 0 test
 * sits in WHERE, so rows whose low_app is missing are dropped and those left joins act as inner
 * joins. getUploadCount sums file_size, so it returns null rather than zero when no file matches.
 */
package org.jeecg.modules.pay.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.time.LocalDateTime;
import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.jeecg.modules.pay.entity.SysVipMembership;
import org.jeecg.modules.pay.vo.SysUserVipVo;

/**
 * @Description: 用户VIP信息
 */
public interface SysVipMembershipMapper extends BaseMapper<SysVipMembership> {

    /**
     * 低代码应用总数
     * @param tenantId
     * @return Long
     */
    @Select("select count(1) from low_app where tenant_id = #{tenantId} and del_flag = 0")
    public Long getLowAppCount(@Param("tenantId") Integer tenantId);

    /**
     * 数据表总数
     * @param tenantId
     * @return Long
     */
    @Select("select count(1) from design_form df left join low_app la on df.low_app_id = la.id where df.low_app_id is not null and df.tenant_id = #{tenantId} and la.del_flag = 0")
    public Long getTableCount(@Param("tenantId") Integer tenantId);

    /**
     * 流程设计总数
     * @param tenantId
     * @return Long
     */
    @Select("select count(1) from ext_act_process eap left join low_app la on eap.low_app_id = la.id where eap.process_json is not null and eap.tenant_id = #{tenantId} and la.del_flag = 0")
    public Long getProcessCount(@Param("tenantId") Integer tenantId);

    /**
     * 大屏总数
     * @param tenantId
     * @return Long
     */
    @Select("select count(1) from jmreport_big_screen where tenant_id = #{tenantId} and del_flag = 0 and type='3' ")
    public Long getBigScreenCount(@Param("tenantId") Integer tenantId);

    /**
     * 用户数
     */
    @Select("SELECT count(1) FROM sys_user_tenant sut JOIN sys_user su on sut.user_id = su.id and su.del_flag = 0 and su.status = 1 where sut.tenant_id = #{tenantId} and sut.status = '1'")
    public Long getUserTenantCount(@Param("tenantId") Integer tenantId);

    /**
     * 企业数
     */
    @Select("select count(1) from sys_tenant where create_by = #{username} and status = 1 and del_flag = 0")
    public Long getTenantCount(@Param("username") String username);

    /**
     * 自定义页面总数
     * @param tenantId
     * @return Long
     */
    @Select("select count(1) from onl_drag_page where tenant_id = #{tenantId} and low_app_id is not null and type = '1'")
    public Long getDragPageCount(@Param("tenantId") Integer tenantId);

    /**
     * 文件上传总量
     * @param username
     * @param tenantId
     * @return Long
     */
    @Select("select sum(file_size) from sys_files where create_by = #{username} and del_flag = '0' and iz_folder = '0' and tenant_id = #{tenantId}")
    public Long getUploadCount(@Param("username") String username, @Param("tenantId") String tenantId);

    /**
     * 获取服务到期发送提醒的成员列表
     * @param nowStr
     * @return
     */
    public List<SysUserVipVo> getExpireMembers(@Param("nowStr") String nowStr);

    /**
     * Filters by tenant_id only, not by any user id, and returns every membership row of that
     * tenant. Only the listed columns are filled; the other fields of each entity stay unset.
     */
    @Select("select id,end_time,member_type,sms_count_year_used,sms_count_buy,upload_size_buy,user_count_buy,tenant_id from sys_vip_membership where tenant_id = #{tenantId}")
    public List<SysVipMembership> getEndTimeByUserId(@Param("tenantId") Integer tenantId);

    /**
     * Takes LocalDateTime bounds and a String tenantId, as getUploadCount and getJmReportCount do,
     * unlike the Integer tenantId used by the other methods.
     */
    public Long getUploadCountByYear(@Param("startTime") LocalDateTime startTime, @Param("endTime") LocalDateTime endTime, @Param("tenantId") String tenantId);

    /**
     * 积木报表总数
     */
    @Select("select count(1) from jimu_report where tenant_id = #{tenantId} and del_flag = 0")
    public Long getJmReportCount(@Param("tenantId") String tenantId);

    /**
     * 积木报表数据源总数
     */
    @Select("select count(1) from jimu_report_data_source where tenant_id = #{tenantId}")
    public Long getJmReportSourceCount(@Param("tenantId") Integer tenantId);

    /**
     * 大屏数据源总数
     */
    @Select("select count(1) from jmreport_big_screen_db where tenant_id = #{tenantId}")
    public Long getBigScreenSourceCount(@Param("tenantId") Integer tenantId);

    /**
     * Counts tenants with this id created by username whose membership member_type is not
     * 'default', so a result above zero means a non-default membership exists. The inner join
     * leaves out tenants with no membership row, and a null member_type fails the != test, so
     * neither is counted.
     */
    @Select("select count(1) from sys_tenant st inner join sys_vip_membership svm on st.id = svm.tenant_id where st.create_by = #{username} and st.id = #{tenantId} and svm.member_type != 'default'")
    Long izExistTenantCountVip(@Param("username") String username, @Param("tenantId")Integer tenantId);
}
