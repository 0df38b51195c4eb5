/*
 * Backs a member-facing API for shop goods, orders, delivery addresses, point and balance ledgers,
 * rental listings and JobJianhua entries, and wraps every answer in a Result. Member-scoped
 * methods first pass the token to ShiroRealm, which returns the HanHaiMember whose id then filters
 * or stamps each query or record. List methods page through MyBatis-Plus lambda queries, built
 * from the page number and size in the request object. Buying with points is the one transactional
 * path: it reads the member balance, deducts it with a conditional update, then saves the order
 * and a ledger entry.
 */
package org.jeecg.job.service.impl;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.config.shiro.ShiroRealm;
import org.jeecg.job.req.PageReqAddress;
import org.jeecg.job.req.PageReqHouse;
import org.jeecg.job.req.PageReqInteger;
import org.jeecg.job.req.PageReqJiangHua;
import org.jeecg.job.req.PageReqOrder;
import org.jeecg.job.req.PageReqPrice;
import org.jeecg.job.req.PageReqShop;
import org.jeecg.job.service.JobShopOrderService;
import org.jeecg.modules.hanhai.hanHaiAddress.entity.HanHaiAddress;
import org.jeecg.modules.hanhai.hanHaiAddress.service.IHanHaiAddressService;
import org.jeecg.modules.hanhai.hanHaiMember.entity.HanHaiMember;
import org.jeecg.modules.hanhai.hanHaiMember.service.IHanHaiMemberService;
import org.jeecg.modules.jobHouse.entity.JobHouse;
import org.jeecg.modules.jobHouse.service.IJobHouseService;
import org.jeecg.modules.jobHouseClass.entity.JobHouseClass;
import org.jeecg.modules.jobHouseClass.service.IJobHouseClassService;
import org.jeecg.modules.jobInteger.entity.JobInteger;
import org.jeecg.modules.jobInteger.service.IJobIntegerService;
import org.jeecg.modules.jobJianhua.entity.JobJianhua;
import org.jeecg.modules.jobJianhua.service.IJobJianhuaService;
import org.jeecg.modules.jobOrder.entity.JobOrder;
import org.jeecg.modules.jobOrder.service.IJobOrderService;
import org.jeecg.modules.jobPrice.entity.JobPrice;
import org.jeecg.modules.jobPrice.service.IJobPriceService;
import org.jeecg.modules.jobShop.entity.JobShop;
import org.jeecg.modules.jobShop.service.IJobShopService;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class JobShopOrderServiceImpl implements JobShopOrderService {

	@Resource
	private IJobShopService shopService;

	/**
	 * Turns a request token into the HanHaiMember; that member's id is the ownership key in every
	 * member-scoped query below.
	 */
	@Resource
	private ShiroRealm shiroRealm;

	@Resource
	private IHanHaiAddressService addressService;

	@Resource
	private IJobOrderService orderService;

	@Resource
	private IJobIntegerService integerService;

	@Resource
	private IJobPriceService priceService;

	@Resource
	private IHanHaiMemberService hanHaiMemberService;

	@Resource
	private IJobJianhuaService jiangHuaService;

	@Resource
	private IJobHouseClassService houseClassService;

	@Resource
	private IJobHouseService houseService;

	@Override
	public Result<?> getShopList(PageReqShop pageReq) {
		// No token and no state filter, so shops whose state is not "1" are listed too, even
		// though neither order method will accept them.
		Page<JobShop> page = shopService.lambdaQuery().page(new Page<>(pageReq.getPageNo(), pageReq.getPageSize()));
		return Result.OK("商品信息查询成功", page);
	}

	@Override
	public Result<?> getShopDetailsById(String token, String id) {
		// Called only for its token check; the returned member is not used, and any member may
		// read any shop by id.
		shiroRealm.checkUserTokenIsEffectHanHaiAccount(token);
		JobShop byId = shopService.getById(id);
		return Result.OK(byId);
	}

	@Override
	public Result<?> getOrderList(String token, PageReqOrder pageReq) {
		HanHaiMember hanHaiMember = shiroRealm.checkUserTokenIsEffectHanHaiAccount(token);
		// Shows only the caller's own orders in the requested state; orders of other members are
		// never matched.
		Page<JobOrder> page = orderService.lambdaQuery().eq(JobOrder::getMemberId, hanHaiMember.getId()).eq(JobOrder::getState, pageReq.getState()).page(new Page<>(pageReq.getPageNo(), pageReq.getPageSize()));
		return Result.OK("订单信息查询成功", page);
	}

	@Override
	public Result<?> getAddressList(String token, PageReqAddress pageReq) {
		HanHaiMember hanHaiMember = shiroRealm.checkUserTokenIsEffectHanHaiAccount(token);
		Page<HanHaiAddress> page = addressService.lambdaQuery().eq(HanHaiAddress::getUid, hanHaiMember.getId()).page(new Page<>(pageReq.getPageNo(), pageReq.getPageSize()));
		return Result.OK("地址信息查询成功", page);
	}

	/**
	 * Runs in one transaction rolled back on any exception, so a failure while saving the order or
	 * ledger entry also undoes the point deduction. The early error returns cause no rollback, but
	 * each comes before or in place of the first write.
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public Result<?> createIntegerOrder(String token, String id) {
		HanHaiMember hanHaiMember = shiroRealm.checkUserTokenIsEffectHanHaiAccount(token);
		// Only a shop with state "1" and this id can be bought; otherwise the method stops before
		// anything is written.
		JobShop byId = shopService.lambdaQuery().eq(JobShop::getState, "1").eq(JobShop::getId, id).one();
		if (byId == null) {
			return Result.error(CommonConstant.SC_INTERNAL_SERVER_ERROR_500, "创建失败,商品不存在");
		}
		// Takes the first of the member's addresses; with no ordering in the query, which one is
		// first depends on the database when the member has several.
		HanHaiAddress address = addressService.lambdaQuery().eq(HanHaiAddress::getUid, hanHaiMember.getId()).list().stream().findFirst().orElse(null);
		if (address == null) {
			return Result.error(CommonConstant.SC_INTERNAL_SERVER_ERROR_500, "地址信息不存在,请填写");
		}
		JobOrder order = new JobOrder();
		order.setCreateTime(new Date());
		order.setTitle("积分订单");
		order.setNum(1);
		order.setPrice(byId.getIntgerPrice());
		order.setAddressId(address.getId());
		order.setAddressText(address.getDetailAddress());
		order.setShopName(byId.getTitle());
		order.setShopImage(byId.getImage());
		order.setPhone(address.getPhone());
		order.setType("0");
		order.setState("1");
		order.setMemberId(hanHaiMember.getId());
		order.setShopId(byId.getId());
		// Proceeds only if balance ≥ price and balance > 0. Example: balance 100, price 30 passes
		// and leaves 70; balance 20, price 30 gives compareTo -1 and falls to the error below;
		// balance 0, price 0 fails the second test.
		if (hanHaiMember.getIntegerPrice().compareTo(byId.getIntgerPrice()) != -1 && hanHaiMember.getIntegerPrice().compareTo(BigDecimal.ZERO) == 1) {
			// 修改会员积分
			BigDecimal oldInteger = hanHaiMember.getIntegerPrice();
			// Conditional update: it only matches while the stored balance still equals the value
			// read above. If a concurrent request has changed it, no row is updated, deducted is
			// false and the order is refused instead of spending points twice.
			boolean deducted = hanHaiMemberService.lambdaUpdate()
					.set(HanHaiMember::getIntegerPrice, oldInteger.subtract(byId.getIntgerPrice()))
					.eq(HanHaiMember::getId, hanHaiMember.getId())
					.eq(HanHaiMember::getIntegerPrice, oldInteger)
					.update();
			if (!deducted) {
				return Result.error("积分订单创建失败");
			}
			// 创建订单
			boolean save = orderService.save(order);
			if (save) {
				// 添加积分消费记录
				JobInteger integer = new JobInteger();
				// The ledger entry records the points spent and, in oldInteger, the balance before
				// deduction (e.g. 30 spent from 100).
				integer.setIntegerVal(byId.getIntgerPrice());
				integer.setCreateTime(new Date());
				integer.setMemberId(hanHaiMember.getId());
				integer.setName("购买" + byId.getTitle() + "消费积分");
				integer.setOldInteger(oldInteger);
				integer.setState("1");
				integer.setType("0");
				integer.setImage(hanHaiMember.getHeadImage());
				integerService.save(integer);
			}
			return Result.OK("积分订单创建成功");
		}
		return Result.error("积分订单创建失败");
	}

	@Override
	public Result<?> createShopOrder(String token, String id) {
		// Unlike the point order, this only records an order: no balance is checked or deducted
		// and no transaction wraps it. It uses the shop's cash price, type "1" and state "0", and
		// returns the saved order to the caller.
		HanHaiMember hanHaiMember = shiroRealm.checkUserTokenIsEffectHanHaiAccount(token);
		JobShop byId = shopService.lambdaQuery().eq(JobShop::getState, "1").eq(JobShop::getId, id).one();
		if (byId == null) {
			return Result.error(CommonConstant.SC_INTERNAL_SERVER_ERROR_500, "创建失败,商品不存在");
		}
		HanHaiAddress address = addressService.lambdaQuery().eq(HanHaiAddress::getUid, hanHaiMember.getId()).list().stream().findFirst().orElse(null);
		if (address == null) {
			return Result.error(CommonConstant.SC_INTERNAL_SERVER_ERROR_500, "地址信息不存在,请填写");
		}
		JobOrder order = new JobOrder();
		order.setCreateTime(new Date());
		order.setTitle("微信订单");
		order.setNum(1);
		order.setPrice(byId.getPrice());
		order.setAddressId(address.getId());
		order.setAddressText(address.getDetailAddress());
		order.setShopName(byId.getTitle());
		order.setShopImage(byId.getImage());
		order.setPhone(address.getPhone());
		order.setType("1");
		order.setState("0");
		order.setMemberId(hanHaiMember.getId());
		order.setShopId(byId.getId());
		orderService.save(order);
		return Result.OK("订单创建成功", order);
	}

	@Override
	public Result<?> getAddressById(String token, String id) {
		HanHaiMember hanHaiMember = shiroRealm.checkUserTokenIsEffectHanHaiAccount(token);
		// Filtering on both id and the caller's uid means an address of another member yields OK
		// with null data rather than that address.
		HanHaiAddress byId = addressService.lambdaQuery()
				.eq(HanHaiAddress::getId, id)
				.eq(HanHaiAddress::getUid, hanHaiMember.getId())
				.one();
		return Result.OK("查询成功", byId);
	}

	@Override
	public Result<?> saveOrUpdateAddress(String token, HanHaiAddress address) {
		HanHaiMember hanHaiMember = shiroRealm.checkUserTokenIsEffectHanHaiAccount(token);
		// An id that exists but belongs to another member is refused. An id with no record, or no
		// id, falls through to saveOrUpdate, which inserts the address.
		if (address.getId() != null) {
			HanHaiAddress existing = addressService.getById(address.getId());
			if (existing != null && !Objects.equals(existing.getUid(), hanHaiMember.getId())) {
				return Result.error(CommonConstant.SC_INTERNAL_SERVER_ERROR_500, "地址信息不存在");
			}
		}
		// Overwrites any uid sent by the client, so an address is always saved under the caller.
		address.setUid(hanHaiMember.getId());
		addressService.saveOrUpdate(address);
		return Result.OK("提交成功");
	}

	@Override
	public Result<?> getIntegerList(String token, PageReqInteger pageReq) {
		HanHaiMember hanHaiMember = shiroRealm.checkUserTokenIsEffectHanHaiAccount(token);
		// The point ledger rows here include the entries written by createIntegerOrder.
		Page<JobInteger> page = integerService.lambdaQuery()
				.eq(JobInteger::getMemberId, hanHaiMember.getId())
				.page(new Page<>(pageReq.getPageNo(), pageReq.getPageSize()));
		return Result.OK("积分流水查询成功", page);
	}

	@Override
	public Result<?> getPriceList(String token, PageReqPrice pageReq) {
		HanHaiMember hanHaiMember = shiroRealm.checkUserTokenIsEffectHanHaiAccount(token);
		// Balance ledger for the caller only; nothing in this class writes to it.
		Page<JobPrice> page = priceService.lambdaQuery()
				.eq(JobPrice::getMemberId, hanHaiMember.getId())
				.page(new Page<>(pageReq.getPageNo(), pageReq.getPageSize()));
		return Result.OK("余额流水查询成功", page);
	}

	@Override
	public Result<?> getHouseClassList(String state) {
		// No token and no paging: returns every house class whose state equals the given value.
		List<JobHouseClass> list = houseClassService.lambdaQuery()
				.eq(JobHouseClass::getState, state)
				.list();
		return Result.OK("查询成功", list);
	}

	@Override
	public Result<?> getHouseList(PageReqHouse pageReq) {
		// Listings of one class, newest first, so the first page holds the most recently created
		// houses.
		Page<JobHouse> page = houseService.lambdaQuery()
				.eq(JobHouse::getClassId, pageReq.getClassId())
				.orderByDesc(JobHouse::getCreateTime)
				.page(new Page<>(pageReq.getPageNo(), pageReq.getPageSize()));
		return Result.OK("租房信息查询成功", page);
	}

	@Override
	public Result<?> getHouseById(String token, String id) {
		shiroRealm.checkUserTokenIsEffectHanHaiAccount(token);
		// The token is checked but not used to filter; an unknown id gives OK with null data.
		return Result.OK("租房信息查询成功", houseService.getById(id));
	}

	@Override
	public Result<?> getJiangHuaList(PageReqJiangHua pageReq) {
		// Not filtered by class or member; every entry is paged newest first.
		Page<JobJianhua> page = jiangHuaService.lambdaQuery()
				.orderByDesc(JobJianhua::getCreateTime)
				.page(new Page<>(pageReq.getPageNo(), pageReq.getPageSize()));

		return Result.OK("租房信息查询成功", page);
	}

	@Override
	public Result<?> getJiangHuaById(String token, String id) {
		shiroRealm.checkUserTokenIsEffectHanHaiAccount(token);
		// As with houses, the token is only checked, and an unknown id gives OK with null data.
		return Result.OK("获取旅游景点详情成功", jiangHuaService.getById(id));
	}
}
