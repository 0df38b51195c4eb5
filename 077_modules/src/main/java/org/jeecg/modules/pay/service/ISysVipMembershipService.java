package org.jeecg.modules.pay.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.Date;
import java.util.List;

import org.jeecg.common.system.vo.SysPayVipVo;
import org.jeecg.modules.pay.entity.SysVipMembership;
import org.jeecg.modules.pay.vo.SysUserVipVo;
import org.jeecg.modules.pay.vo.SysVipMembershipVo;

/**
 * @Description: 用户VIP信息
 */
public interface ISysVipMembershipService extends IService<SysVipMembership> {

    /**
     * 获取间隔日期内使用数量
     * @param sysVipMembershipVo
     * @param tableName
     * @param tenantId
     * @return SysVipMembershipVo
     */
    public SysVipMembershipVo getUseCount(SysVipMembershipVo sysVipMembershipVo, String tableName, String tenantId);

    /**
     * 获取低代码应用总数
     * @param tenantId
     * @return Long
     */
    public Long getLowAppCount(Integer tenantId);

    /**
     * 获取数据表总数
     * @param tenantId
     * @return Long
     */
    public Long getTableCount(Integer tenantId);

    /**
     * 获取企业数
     * @param username
     * @return Long
     */
    public Long getTenantCount(String username);

    /**
     * 根据id获取VIP信息
     *
     * @param id
     * @return SysVipMembership
     */
    public SysVipMembership getUserVipMember(String id, Integer tenantId);

    /**
     * 根据id获取VIP信息（若无则新增，并返回新增的数据）
     *
     * @param id
     * @return SysVipMembership
     */
    public SysVipMembership getOrInitVipMembership(String id, Integer tenantId);

    /**
     * 获取流程设计总数
     *
     * @return Long
     */
    public Long getProcessCount(Integer tenantId);

    /**
     * 获取大屏总数
     *
     * @return Long
     */
    public Long getBigScreenCount(Integer tenantId);

    /**
     * 获取自定义页面总数
     * @param tenantId
     * @return Long
     */
    public Long getDragPageCount(Integer tenantId);

    /**
     * 获取文件上传总量
     *
     * @return Long
     */
    public Long getUploadCount(String username);

    /**
     * 购买存储空间
     *
     * @param uploadSize
     * @return Integer
     */
    public Integer uploadSizeBuy(Integer uploadSize);

    /**
     * 查询当前用户VIP详细信息
     *
     */
    public SysPayVipVo verifyVipIdentity();

    /**
     * 获取服务到期发送提醒的成员列表
     *
     * @param nowStr
     * @return List<SysUserVipVo>
     */
    public List<SysUserVipVo> getExpireMembers(String nowStr);

    /**
     * 短信发送权限校验
     *
     * @param tenantId
     * @return boolean
     */
    public boolean checkSmsSendLimit(String phone, Integer tenantId);

    /**
     * 短信年度限额计数
     */
    public boolean plusSmsCountYearUsed(String phone, Integer tenantId);

    /**
     * 续费，根据勾选月数增加到期时间
     */
    public SysVipMembership getEndTimeByUserId(Integer tenantId, Date endTime, String memberType, Integer timeType);

    /**
     * 获取年度上传文件总量
     *
     * @param tenantId
     * @return Long
     */
    public Long getUploadCountByYear(Integer tenantId);

    /**
     * 获取积木报表总数
     *
     * @return Long
     */
    public Long getJmReportCount(Integer tenantId);

    /**
     * 获取积木数据源总数
     *
     * @return Long
     */
    public Long getJmReportSourceCount(Integer tenantId);

    /**
     * 获取大屏数据源总数
     *
     * @return Long
     */
    public Long getBigScreenSourceCount(Integer tenantId);

    /**
     * 判断租户是否存在VIP
     *
     * @param username
     * @return Long
     */
    Long izExistTenantCountVip(String username, Integer tenantId);

    /**
     * 获取租户下用户数
     *
     * @param tenantId
     * @return Long
     */
    Long getTenantUserCount(Integer tenantId);
}
