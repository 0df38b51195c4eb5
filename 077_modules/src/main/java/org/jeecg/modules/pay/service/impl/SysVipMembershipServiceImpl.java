/*
 * Reports per-tenant resource usage, manages each tenant's membership row, and applies VIP limits
 * for SMS sending and refunds. getUseCount fills one view object with counts that come mostly from
 * mapper queries, keyed by the tenant held in TenantContext. getOrInitVipMembership backs the SMS
 * limit check and the SMS counter, creating a default row when the tenant has none.
 * verifyVipIdentity caches a positive VIP result in Redis per tenant. getEndTimeByUserId either
 * checks the membership's validity window or delegates extension-pack refunds to
 * verifyUsedSituation.
 */
package org.jeecg.modules.pay.service.impl;

import cn.hutool.core.collection.CollectionUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.config.TenantContext;
import org.jeecg.common.constant.enums.vip.PayVipResourceEnum;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.SysPayVipVo;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.config.JeecgBaseConfig;
import org.jeecg.config.vo.WeiXinPay;
import org.jeecg.modules.pay.entity.SysVipMembership;
import org.jeecg.modules.pay.mapper.SysVipMembershipMapper;
import org.jeecg.modules.pay.service.ISysVipMembershipService;
import org.jeecg.modules.pay.vo.SysUserVipVo;
import org.jeecg.modules.pay.vo.SysVipMembershipVo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

/**
 * @Description: 会员信息表
 */
@Service
@Slf4j
public class SysVipMembershipServiceImpl extends ServiceImpl<SysVipMembershipMapper, SysVipMembership> implements ISysVipMembershipService {

	@Autowired
	private SysVipMembershipMapper sysVipMembershipMapper;
	@Autowired
	private JeecgBaseConfig jeecgBaseConfig;
	@Autowired
	@Lazy
	private ISysBaseAPI sysBaseAPI;

	@Autowired
	private RedisTemplate redisTemplate;

	// 大屏表/数据源表不存在时只打一次日志、后续直接返回 0L，不再反复触发 DB 异常栈
	private static volatile boolean bigScreenTableAbsent = false;
	/**
	 * Static, so each flag is shared by every instance; once set it stays set until the class is
	 * reloaded, and the matching count method returns 0 without querying.
	 */
	private static volatile boolean bigScreenDbTableAbsent = false;

	@Override
	public SysVipMembershipVo getUseCount(SysVipMembershipVo sysVipMembershipVo, String username, String userId) {
		// 低代码应用
		Integer tenantIdInt = oConvertUtils.getInt(TenantContext.getTenant());
		// Every count below uses the same tenant id taken once from TenantContext, so all fields
		// describe one tenant.
		Long appCount = sysVipMembershipMapper.getLowAppCount(tenantIdInt);
		sysVipMembershipVo.setAppCountUsed(appCount);
		// 应用表单
		Long formCount = sysVipMembershipMapper.getTableCount(tenantIdInt);
		sysVipMembershipVo.setAppTableCountUsed(formCount);
		// 应用流程
		Long flowCount = sysVipMembershipMapper.getProcessCount(tenantIdInt);
		sysVipMembershipVo.setAppFlowCountUsed(flowCount);
		// 大屏已使用数量
		Long bigscreenCount = this.getBigScreenCount(tenantIdInt);
		sysVipMembershipVo.setBigscreenCountUsed(bigscreenCount);
		// 人员
		Long tenantCount = sysVipMembershipMapper.getUserTenantCount(tenantIdInt);
		sysVipMembershipVo.setTenantUserCount(tenantCount);
		// 空间已使用数量
		Long tenantUsedCount = sysVipMembershipMapper.getTenantCount(username);
		sysVipMembershipVo.setTenantCountUsed(tenantUsedCount);
		// 云存储数量 -M
		Long uploadCount = this.getUploadCountByYear(tenantIdInt);
		double uploadSizeYearUsed = 0;
		// A null or zero byte total leaves the value at 0 MB and skips the conversion.
		if (uploadCount != null && uploadCount > 0) {
			uploadSizeYearUsed = oConvertUtils.calculateFileSizeToMb(uploadCount);
		}
		sysVipMembershipVo.setUploadSizeYearUsed(uploadSizeYearUsed);
		// jmreport 报表
		Long jmReportCount = this.getJmReportCount(tenantIdInt);
		sysVipMembershipVo.setJmReportCountUsed(jmReportCount);
		// jmreport Source 数据源
		Long dataSourceCount = this.getJmReportSourceCount(tenantIdInt);
		sysVipMembershipVo.setJmReportSourceCountUsed(dataSourceCount);
		// 大屏数据源
		Long bigScreenDataSourceCount = this.getBigScreenSourceCount(tenantIdInt);
		sysVipMembershipVo.setBigScreenSourceCountUsed(bigScreenDataSourceCount);
		// 可视化拖拽式页面搭建
		Long dragCount = this.getDragPageCount(tenantIdInt);
		sysVipMembershipVo.setMaxDragPageCountUsed(dragCount);
		return sysVipMembershipVo;
	}

	@Override
	public Long getLowAppCount(Integer tenantId) {
		return sysVipMembershipMapper.getLowAppCount(tenantId);
	}

	@Override
	public Long getTableCount(Integer tenantId) {
		return sysVipMembershipMapper.getTableCount(tenantId);
	}

	@Override
	public Long getTenantCount(String username) {
		return sysVipMembershipMapper.getTenantCount(username);
	}

	@Override
	public SysVipMembership getUserVipMember(String userId, Integer tenantId) {
		// 会员信息按租户查询，userId 不参与条件
		LambdaQueryWrapper<SysVipMembership> vipQueryWrapper = new LambdaQueryWrapper<>();
		vipQueryWrapper.eq(SysVipMembership::getTenantId, tenantId);
		// Several rows may match one tenant; only the first returned row is used.
		List<SysVipMembership> sysVipMemberships = sysVipMembershipMapper.selectList(vipQueryWrapper);
		if (CollectionUtil.isEmpty(sysVipMemberships)) {
			return null;
		}
		return sysVipMemberships.get(0);
	}

	@Override
	public SysVipMembership getOrInitVipMembership(String userId, Integer tenantId) {
		SysVipMembership entity = this.getUserVipMember(userId, oConvertUtils.getInt(tenantId));
		if (entity != null) {
			return entity;
		}

		// 用户没有vip信息, 初始化
		entity = new SysVipMembership();
		entity.setTenantId(oConvertUtils.getInt(tenantId));
		entity.setUserId(userId);
		// New rows always start as the DEFAULT member type, so checkSmsSendLimit measures them
		// against DEFAULT's SMS cap.
		entity.setMemberType(PayVipResourceEnum.DEFAULT.getCode());
		entity.setSmsCountTotalUsed(PayVipResourceEnum.DEFAULT.getMaxSmsCount()); // 总数量不知道的话, 默认给最小的总数
		// Persisting here means the next call for the same tenant finds this row instead of
		// creating another.
		this.save(entity);
		return entity;
	}

	@Override
	public Long getProcessCount(Integer tenantId) {
		return sysVipMembershipMapper.getProcessCount(tenantId);
	}

	@Override
	public Long getBigScreenCount(Integer tenantId) {
		if (bigScreenTableAbsent) {
			return 0L;
		}
		// Any exception from the query, not only a missing table, sets the flag, and from then on
		// this method reports 0.
		try {
			return sysVipMembershipMapper.getBigScreenCount(tenantId);
		} catch (Exception e) {
			bigScreenTableAbsent = true;
			log.warn("大屏表 jmreport_big_screen 不存在（大屏模块已移除），大屏用量统计按 0 处理，后续不再查询：{}", e.getMessage());
			return 0L;
		}
	}

	@Override
	public Long getDragPageCount(Integer tenantId) {
		return sysVipMembershipMapper.getDragPageCount(tenantId);
	}

	@Override
	public Long getUploadCount(String username) {
		String tenant = oConvertUtils.getString(TenantContext.getTenant());
		return sysVipMembershipMapper.getUploadCount(username,tenant);
	}

	@Override
	public Integer uploadSizeBuy(Integer tenantId) {
		// 获取云存储购买量
		LambdaQueryWrapper<SysVipMembership> queryWrapper = new LambdaQueryWrapper<>();
		queryWrapper.eq(SysVipMembership::getTenantId, tenantId);
		List<SysVipMembership> sysVipMembership = sysVipMembershipMapper.selectList(queryWrapper);
		if (CollectionUtil.isEmpty(sysVipMembership)) {
			return 0;
		}
		// Returns the stored purchase amount of the first row for the tenant, or 0 when the tenant
		// has no row.
		return sysVipMembership.get(0).getUploadSizeBuy();
	}
	
	@Override
	public SysPayVipVo verifyVipIdentity() {
		// A missing tenant becomes -1; that value and 0 are both excluded from caching further
		// down.
		Integer tenantId = oConvertUtils.getInt(TenantContext.getTenant(), -1);

		String keyString = String.format("sys:cache:vip:user::%s", tenantId);

		// A cache hit is returned as stored. Only VIP results are ever cached, so non-VIP and
		// limit-disabled results are recomputed on each call.
		if (redisTemplate.hasKey(keyString)) {
			log.info("[VIP Redis] 通过Redis缓存查询用户会员信息，tenantId={}", tenantId);
			return (SysPayVipVo) redisTemplate.opsForValue().get(keyString);
		}

		SysPayVipVo sysPayVipVo = new SysPayVipVo();
		WeiXinPay weiXinPay = jeecgBaseConfig.getWeiXinPay();
		if (weiXinPay != null && weiXinPay.getOpenVipLimit()) {
			// 获取用户vip会员信息
			LambdaQueryWrapper<SysVipMembership> queryVipWrapper = new LambdaQueryWrapper<>();
			queryVipWrapper.select(SysVipMembership::getEndTime, SysVipMembership::getMemberType);
			queryVipWrapper.eq(SysVipMembership::getTenantId, tenantId);
			// Only non-DEFAULT rows whose end time is today or later match, so an expired
			// membership yields an empty list and a non-VIP result.
			queryVipWrapper.ne(SysVipMembership::getMemberType, PayVipResourceEnum.DEFAULT.getCode())
					.ge(SysVipMembership::getEndTime, DateUtils.getLocalDate());
			List<SysVipMembership> vipMemberships = sysVipMembershipMapper.selectList(queryVipWrapper);
			if (CollectionUtil.isEmpty(vipMemberships)
					|| PayVipResourceEnum.DEFAULT.getCode().equals(vipMemberships.get(0).getMemberType())) {
				sysPayVipVo.setIzVip(false);
				sysPayVipVo.setMemberType(PayVipResourceEnum.DEFAULT.getCode());
			} else {
				SysVipMembership sysVipMembership = vipMemberships.get(0);
				sysPayVipVo.setMemberType(sysVipMembership.getMemberType());
				sysPayVipVo.setIzVip(true);

				// 如果不是访客模式，则加入redis缓存，计算时间差
				if (tenantId != -1 && tenantId != 0) {
					long days = DateUtils.calculateDaysDifference(sysVipMembership.getEndTime());
					log.info("[VIP Redis] 通过Redis缓存用户会员信息，tenantId={}，days={}天", tenantId, days);
					// The cache entry lives for the number of days left until the membership's end
					// time, so it expires at about the same point as the membership.
					redisTemplate.opsForValue().set(keyString, sysPayVipVo, days, TimeUnit.DAYS);
				}
			}
		} else {
			// 未开启会员限制时，按会员处理
			sysPayVipVo.setIzVip(true);
			sysPayVipVo.setMemberType(PayVipResourceEnum.DEFAULT.getCode());
		}


		return sysPayVipVo;
	}

	@Override
	public List<SysUserVipVo> getExpireMembers(String nowStr) {
		return sysVipMembershipMapper.getExpireMembers(nowStr);
	}

	/**
	 * 获取用户vip会员，判断是否达到了发送短信的限额
	 *
	 * @param userId
	 * @param tenantId
	 */
	@Override
	public boolean checkSmsSendLimit(String userId, Integer tenantId) {
		WeiXinPay weiXinPay = jeecgBaseConfig.getWeiXinPay();
		// 如果不限制vip会员数量，直接返回未达到发送限制
		if (!weiXinPay.getOpenVipLimit()) {
			return false;
		}

		// 获取用户会员等级
		SysVipMembership entity = this.getOrInitVipMembership(userId, tenantId);

		// A member type with no matching enum entry is treated as under the limit rather than
		// blocking sends.
		PayVipResourceEnum vipEnum = PayVipResourceEnum.valueOfType(entity.getMemberType());
		if (vipEnum == null) {
			log.info("会员信息未找到，数据库code和枚举code不一致");
			return false;
		}

		// 判断用户是否达到了发送短信的限额
		Integer smsYearCount = entity.getSmsCountYearUsed();
		if (smsYearCount == null) {
			smsYearCount = 0;
		}
		// True means the limit is reached. For example, 100 used against a cap of 100 returns
		// true, while 99 returns false.
		return smsYearCount >= vipEnum.getMaxSmsCount();
	}

	/**
	 * 增加发送短信次数
	 *
	 * @param userId
	 * @param tenantId
	 * @return
	 */
	@Override
	public boolean plusSmsCountYearUsed(String userId, Integer tenantId) {
		SysVipMembership entity = this.getOrInitVipMembership(userId, tenantId);

		Integer smsYearCount = entity.getSmsCountYearUsed();
		if (smsYearCount == null) {
			smsYearCount = 0;
		}
		// A fresh entity carries only the id and the new count, so the other fields of the loaded
		// row are not written back. The count is read and then written in two separate steps.
		SysVipMembership updateEntity = new SysVipMembership();
		updateEntity.setId(entity.getId());
		updateEntity.setSmsCountYearUsed(smsYearCount + 1);
		return this.updateById(updateEntity);
	}

	/**
	 *
	 * 管理员后台操作退款时,对于用户会员可做退款判断依据
	 * 规则：会员未过期且支付时间不超过5天；扩展包需未被使用
	 */
	@Override
	public SysVipMembership getEndTimeByUserId(Integer tenantId, Date payTime, String buyType,Integer buyYears) {
		// Only the first returned row is used as the membership being refunded.
		List<SysVipMembership> sysVipMemberships = sysVipMembershipMapper.getEndTimeByUserId(tenantId);
		if (CollectionUtil.isEmpty(sysVipMemberships)) {
			throw new JeecgBootException("退款失败，未找到当前会员信息！");
		}
		SysVipMembership endTimeByUserId = sysVipMemberships.get(0);
		if (PayVipResourceEnum.DEFAULT.getCode().equals(endTimeByUserId.getMemberType())) {
			throw new JeecgBootException("退款失败，您已不是会员！");
		}

		// Extension-pack refunds skip the expiry and five-day checks and are judged only on
		// whether the pack's quota has been used.
		if ("sms".equals(buyType) || "file".equals(buyType) || "userCount".equals(buyType)) {
			this.verifyUsedSituation(endTimeByUserId,buyType,buyYears);
		} else {
			//单独判断会员到期时间（短信、云存储、人员扩展包除外）
			if (null == endTimeByUserId.getEndTime()) {
				throw new JeecgBootException("退款失败，有效期已过！");
			}
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			try {
				// Formatting and then parsing drops the time of day, giving today's midnight, so
				// an end time equal to today's date still passes the next check.
				Date nowTime = format.parse(format.format(new Date()));
				Date endTime = endTimeByUserId.getEndTime();
				if (nowTime.getTime() > endTime.getTime()) {
					throw new JeecgBootException("退款失败，有效期已过！");
				}
				// 5 * 24 * 60 * 60 * 1000 = 432,000,000 ms, which fits in an int. The payment must
				// be no earlier than midnight five days ago; one paid six days ago fails.
				long fiveAfterTime = nowTime.getTime() - (5 * 24 * 60 * 60 * 1000);
				long paysTime = payTime.getTime();
				if (paysTime < fiveAfterTime) {
					throw new JeecgBootException("退款失败，已超过5天！");
				}
			} catch (ParseException e) {
				throw new JeecgBootException("退款失败！");
			}
		}

		return endTimeByUserId;
	}


	//获取当年云存储已使用量
	@Override
	public Long getUploadCountByYear(Integer tenantId) {
		LocalDate currentDate = LocalDate.now();
		// The window runs from January 1 at 00:00 up to the next January 1, excluding that
		// instant, so it covers exactly the current calendar year.
		LocalDateTime startOfCurrentYear = currentDate.withDayOfYear(1).atStartOfDay(); // 当前年的开始（1月1日00:00:00）
		LocalDateTime startOfNextYear = startOfCurrentYear.plusYears(1); // 下一年的开始（不含）
		// The tenant id is passed as a string; a null id becomes the text "null".
		return sysVipMembershipMapper.getUploadCountByYear(startOfCurrentYear,startOfNextYear,String.valueOf(tenantId));
	}


	/**
	 * 获取报表已使用数量
	 * @param tenantId
	 * @return
	 */
	@Override
	public Long getJmReportCount(Integer tenantId){
		// The tenant id is converted to a string before it reaches the mapper.
		return sysVipMembershipMapper.getJmReportCount(oConvertUtils.getString(tenantId));
	}

	/**
	 * 获取报表中心数据源已使用数量
	 * @param tenantId
	 * @return
	 */
	@Override
	public Long getJmReportSourceCount(Integer tenantId){
		return sysVipMembershipMapper.getJmReportSourceCount(tenantId);
	}

	/**
	 * 获取大屏数据源已使用数量；大屏模块移除后该表不存在，
	 * 容忍一次异常后短路，避免重复触发大栈日志。
	 * @param tenantId
	 * @return
	 */
	@Override
	public Long getBigScreenSourceCount(Integer tenantId){
		if (bigScreenDbTableAbsent) {
			return 0L;
		}
		try {
			// As with the screen count, any exception sets the flag permanently and returns 0.
			return sysVipMembershipMapper.getBigScreenSourceCount(tenantId);
		} catch (Exception e) {
			bigScreenDbTableAbsent = true;
			log.warn("大屏数据源表 jmreport_big_screen_db 不存在（大屏模块已移除），大屏数据源用量统计按 0 处理，后续不再查询：{}", e.getMessage());
			return 0L;
		}
	}

	/**
	 * 是否存在用户/租户信息
	 * @return
	 */
	@Override
	public Long izExistTenantCountVip(String username, Integer tenantId) {
		return sysVipMembershipMapper.izExistTenantCountVip(username, tenantId);
	}

	/**
	 * 用户当前已使用部分
	 *
	 * @param endTimeByUserId -会员信息
	 * @param buyType -购买类型 sms,file,userCount
	 * @param buyYears -购买年份
	 */
	private void verifyUsedSituation(SysVipMembership endTimeByUserId,String buyType,Integer buyYears) {
		// The member type's own quota plus the purchased amount, minus buyYears, gives the
		// allowance that remains if the refund goes ahead.
		PayVipResourceEnum normalVip = PayVipResourceEnum.valueOfType(endTimeByUserId.getMemberType());
		if ("sms".equals(buyType)) {
			//-判断短信是否已使用
			Integer smsYearUsedCount = oConvertUtils.getInt(endTimeByUserId.getSmsCountYearUsed(),0);
			int maxSmsCount = normalVip.getMaxSmsCount();
			Integer smsCountBuy = oConvertUtils.getInt(endTimeByUserId.getSmsCountBuy(),0);
			// Refunding is refused outright when no SMS pack is recorded.
			if (smsCountBuy <= 0) {
				throw new JeecgBootException("已没有短信扩展包，无法退款！");
			}
			// For example, a cap of 100, 300 bought and buyYears 300 gives 100; 120 used is over
			// 100, so the refund is refused.
			maxSmsCount = maxSmsCount + smsCountBuy - buyYears;
			if (smsYearUsedCount > maxSmsCount) {
				throw new JeecgBootException("短信扩展包已使用，无法退款！");
			}
		}

		if ("file".equals(buyType)) {
			//-判断云存储是否已使用
			Long uploadCountByYear = this.getUploadCountByYear(endTimeByUserId.getTenantId());
			// Uses the same current-year byte total as the usage report, converted to MB, with
			// null treated as 0.
			double uploadYearUsedCount = oConvertUtils.calculateFileSizeToMb(uploadCountByYear==null?0l:uploadCountByYear);
			Integer maxUploadSize = normalVip.getMaxUploadSize();
			int uploadCountBuy = oConvertUtils.getInt(endTimeByUserId.getUploadSizeBuy(), 0);
			if (uploadCountBuy <= 0) {
				throw new JeecgBootException("已没有云存储扩展包，无法退款！");
			}
			// For example, a quota of 1024 plus 2048 bought minus buyYears 2048 gives 1024 MB;
			// 1500 MB used exceeds that and blocks the refund.
			double endUploadCount = maxUploadSize + uploadCountBuy - buyYears;
			if (uploadYearUsedCount > endUploadCount) {
				throw new JeecgBootException("云存储扩展包已使用，无法退款！");
			}
		}

		if ("userCount".equals(buyType)) {
			//-判断人员是否已使用
			int userCountBuy = oConvertUtils.getInt(endTimeByUserId.getUserCountBuy(), 0);
			int maxUserCount = normalVip.getMaxTenantUserCount();
			// The member count is fetched before the pack check, so it is queried even when the
			// refund is then refused for having no pack.
			Long userTenantCount = this.getTenantUserCount(endTimeByUserId.getTenantId());
			if (userCountBuy <= 0) {
				throw new JeecgBootException("已没有人员扩展包，无法退款！");
			}
			// For example, 10 bought plus a quota of 5 minus buyYears 10 gives 5; 6 current users
			// exceed it and the refund fails.
			int refundUserCount = userCountBuy + maxUserCount - buyYears;
			if (userTenantCount > refundUserCount) {
				throw new JeecgBootException("人员扩展包已使用，无法退款！");
			}
		}

	}

	/**
	 * 	获取当前已使用人员总数
	 * @param tenantId
	 * @return
	 */
	@Override
	public Long getTenantUserCount(Integer tenantId){
		return sysVipMembershipMapper.getUserTenantCount(tenantId);
	}
}
