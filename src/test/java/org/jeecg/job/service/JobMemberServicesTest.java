/*
 * Calls the job board's services directly, with tokens from wxLogin in place of HTTP requests.
 * Each test logs in a fresh member with a random openid and creates its own activity, shop item,
 * address or posting, so the tests do not see each other's rows. Results are read back through the
 * MyBatis-Plus services. Failures show up either as a Result carrying a message or, for a token
 * the services do not accept, as a thrown AuthenticationException.
 */
package org.jeecg.job.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.apache.shiro.authc.AuthenticationException;
import org.jeecg.ServerTestBase;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.job.req.BinYuanWxLoginBean;
import org.jeecg.job.req.EnrollReq;
import org.jeecg.job.req.PageReq;
import org.jeecg.job.req.RechargeReq;
import org.jeecg.modules.binyuanActivity.entity.BinyuanActivity;
import org.jeecg.modules.binyuanActivity.service.IBinyuanActivityService;
import org.jeecg.modules.binyuanConfig.entity.BinyuanConfig;
import org.jeecg.modules.binyuanConfig.service.IBinyuanConfigService;
import org.jeecg.modules.binyuanOrder.entity.BinyuanOrder;
import org.jeecg.modules.binyuanOrder.service.IBinyuanOrderService;
import org.jeecg.modules.hanhai.hanHaiAddress.entity.HanHaiAddress;
import org.jeecg.modules.hanhai.hanHaiMember.entity.HanHaiMember;
import org.jeecg.modules.hanhai.hanHaiMember.service.IHanHaiMemberService;
import org.jeecg.modules.jobCheck.entity.JobCheck;
import org.jeecg.modules.jobCheck.service.IJobCheckService;
import org.jeecg.modules.jobInteger.entity.JobInteger;
import org.jeecg.modules.jobInteger.service.IJobIntegerService;
import org.jeecg.modules.jobOrder.entity.JobOrder;
import org.jeecg.modules.jobOrder.service.IJobOrderService;
import org.jeecg.modules.jobRelease.entity.JobRelease;
import org.jeecg.modules.jobShop.entity.JobShop;
import org.jeecg.modules.jobShop.service.IJobShopService;
import org.jeecg.modules.pay.MpWxPayService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The member services of the job board (WeChat official account): log-in and its token,
 * enrolment in an activity, points and WeChat orders, payments and their notifications, postings.
 */
class JobMemberServicesTest extends ServerTestBase {

    @Autowired
    private JobLoginService loginService;
    @Autowired
    private BinYuanMyService myService;
    @Autowired
    private BinYuanIndexService indexService;
    @Autowired
    private JobIndexService jobIndexService;
    @Autowired
    private JobShopOrderService shopOrderService;
    @Autowired
    private JobPayService payService;
    /**
     * markPaid returns an XML payment notification for a given order or check id, which the tests
     * hand to createWxNotify.
     */
    @Autowired
    private MpWxPayService mpWxPayService;
    @Autowired
    private IHanHaiMemberService memberService;
    @Autowired
    private IBinyuanActivityService activityService;
    @Autowired
    private IBinyuanOrderService binyuanOrderService;
    @Autowired
    private IBinyuanConfigService configService;
    @Autowired
    private IJobShopService shopService;
    @Autowired
    private IJobOrderService orderService;
    @Autowired
    private IJobIntegerService integerService;
    @Autowired
    private IJobCheckService checkService;

    /** Logs a new member in (invited by vid) and returns the token. */
    @SuppressWarnings("unchecked")
    private String login(String vid) {
        BinYuanWxLoginBean bean = new BinYuanWxLoginBean();
        // A random openid makes every call create a new member instead of logging in an earlier
        // one.
        bean.setOpenid("o" + UUID.randomUUID());
        bean.setNickName("member");
        // vid is the inviting member's id, and null logs in without an inviter.
        bean.setVid(vid);
        Result<?> result = loginService.wxLogin(bean);
        assertTrue(result.isSuccess(), result.getMessage());
        // After the success check, the result is read as a map holding the token under the key
        // token.
        return (String) ((Map<String, Object>) result.getResult()).get("token");
    }

    /**
     * info resolves a token to its member. A token it does not accept throws
     * AuthenticationException rather than returning a failed Result.
     */
    private HanHaiMember member(String token) {
        return (HanHaiMember) myService.info(token).getResult();
    }

    @Test
    void logInGivesATokenOfTheMemberAndFansAreTheInvitedMembers() {
        String inviter = login(null);
        HanHaiMember me = member(inviter);
        assertEquals("member", me.getNickName());
        // The second member logs in with the first member's id as vid, so fansList of the inviter
        // holds exactly that one member.
        String fan = login(me.getId());

        java.util.List<?> fans = (java.util.List<?>) jobIndexService.fansList(inviter).getResult();
        assertEquals(1, fans.size());
        assertEquals(member(fan).getId(), ((HanHaiMember) fans.get(0)).getId());
        // A token with one character appended and the admin's token both throw, so an admin token
        // does not count as a member token.
        assertThrows(AuthenticationException.class, () -> myService.info(inviter + "x"));
        assertThrows(AuthenticationException.class, () -> myService.info(adminToken()));
    }

    @Test
    void enrolmentIsCheckedAndOrdersTheActivityAtItsPrice() {
        String token = login(null);
        BinyuanActivity activity = new BinyuanActivity();
        activity.setTitle("training");
        activity.setMoney(new BigDecimal("88.00"));
        activityService.save(activity);
        EnrollReq req = new EnrollReq();
        req.setActivityId(activity.getId());
        req.setPayType(1);
        req.setName("Li");

        // The missing phone is reported first, and the same request then succeeds once the phone
        // is set.
        assertEquals("联系电话不能为空", indexService.saveEnroll(token, req).getMessage());
        req.setPhone("13800000000");
        Result<?> done = indexService.saveEnroll(token, req);
        BinyuanOrder order = binyuanOrderService.getById((String) done.getResult());
        // compareTo ignores scale, so 88 equals the stored 88.00. The order's amount is taken from
        // the activity's price.
        assertEquals(0, new BigDecimal("88").compareTo(order.getMoney()));
        // An unknown activity id answers with a not-found message instead of an order.
        req.setActivityId("none");
        assertEquals("该活动不存在", indexService.saveEnroll(token, req).getMessage());
    }

    @Test
    void pointsOrderNeedsAnAddressAndEnoughPointsAndTakesThePoints() {
        String token = login(null);
        HanHaiMember member = member(token);
        // The member gets 50 points and the item costs 30, so one order fits and a second does
        // not.
        member.setIntegerPrice(new BigDecimal("50"));
        memberService.updateById(member);
        JobShop shop = new JobShop();
        shop.setTitle("cup");
        shop.setState("1");
        shop.setIntgerPrice(new BigDecimal("30"));
        shopService.save(shop);

        // Without an address the order is refused before any points move.
        assertEquals("地址信息不存在,请填写", shopOrderService.createIntegerOrder(token, shop.getId()).getMessage());
        HanHaiAddress address = new HanHaiAddress();
        address.setDetailAddress("1 Main St");
        address.setPhone("139");
        assertTrue(shopOrderService.saveOrUpdateAddress(token, address).isSuccess());

        assertTrue(shopOrderService.createIntegerOrder(token, shop.getId()).isSuccess());
        // 50 minus 30 leaves 20 points, and the JobInteger row keeps the balance before the spend,
        // 50.
        assertEquals(0, new BigDecimal("20").compareTo(memberService.getById(member.getId()).getIntegerPrice()));
        JobInteger spent = integerService.lambdaQuery().eq(JobInteger::getMemberId, member.getId()).one();
        assertEquals(0, new BigDecimal("50").compareTo(spent.getOldInteger()));
        JobOrder order = orderService.lambdaQuery().eq(JobOrder::getMemberId, member.getId()).one();
        assertEquals("1 Main St", order.getAddressText());

        // A second order at 30 with 20 left fails, and the member's order count stays at 1, so the
        // failed order wrote no row.
        assertFalse(shopOrderService.createIntegerOrder(token, shop.getId()).isSuccess());
        assertEquals(1, orderService.lambdaQuery().eq(JobOrder::getMemberId, member.getId()).count());
    }

    @Test
    void aMemberWithTwoAddressesOrdersToOneOfThem() {
        String token = login(null);
        // Two addresses are saved for one member. The regex accepts either street, because the
        // test only requires that the order uses one of them.
        for (String street : new String[] {"3 Main St", "4 Main St"}) {
            HanHaiAddress address = new HanHaiAddress();
            address.setDetailAddress(street);
            shopOrderService.saveOrUpdateAddress(token, address);
        }
        JobShop shop = new JobShop();
        shop.setState("1");
        shop.setPrice(new BigDecimal("5"));
        shopService.save(shop);
        // createShopOrder returns the new JobOrder in its Result, and its id is used to reload the
        // stored row.
        JobOrder order = (JobOrder) shopOrderService.createShopOrder(token, shop.getId()).getResult();
        assertTrue(orderService.getById(order.getId()).getAddressText().matches("[34] Main St"));
    }

    @Test
    void anUnknownActivityIsAnError() {
        // activityFindById reports an unknown id with the same message that saveEnroll uses.
        assertEquals("该活动不存在", indexService.activityFindById(login(null), "none").getMessage());
    }

    @Test
    void paidNotificationsMarkTheOrderAndTheRealNameCheckPaid() {
        String token = login(null);
        HanHaiMember member = member(token);
        HanHaiAddress address = new HanHaiAddress();
        address.setDetailAddress("2 Main St");
        shopOrderService.saveOrUpdateAddress(token, address);
        JobShop shop = new JobShop();
        shop.setState("1");
        shop.setPrice(new BigDecimal("12.34"));
        shopService.save(shop);
        JobOrder order = (JobOrder) shopOrderService.createShopOrder(token, shop.getId()).getResult();
        // The pay config row is added only when none exists, so repeated runs against the same
        // database add no duplicates.
        if (configService.lambdaQuery().eq(BinyuanConfig::getConfigKey, "pay").count() == 0) {
            BinyuanConfig pay = new BinyuanConfig();
            pay.setConfigKey("pay");
            pay.setValue("100");
            configService.save(pay);
        }
        RechargeReq pay = new RechargeReq();
        pay.setId(order.getId());
        assertTrue(payService.createPayOrder(token, pay).isSuccess());
        String paid = mpWxPayService.markPaid(order.getId());
        // The notification carries the fee in cents: a price of 12.34 gives 1234.
        assertTrue(paid.contains("<total_fee>1234</total_fee>"), paid);
        // A notification whose fee was changed to 1 throws JeecgBootException and leaves the order
        // at state 0.
        assertThrows(JeecgBootException.class, () -> payService.createWxNotify(paid.replace("<total_fee>1234<", "<total_fee>1<")));
        assertEquals("0", orderService.getById(order.getId()).getState());
        // The unchanged notification moves the order to state 1.
        payService.createWxNotify(paid);
        assertEquals("1", orderService.getById(order.getId()).getState());

        RechargeReq check = new RechargeReq();
        // A request with a name and card but no id creates a JobCheck row for the member. The row
        // stays at state 0, and the member's isPay at 0, until a notification for the check
        // arrives.
        check.setName("Li");
        check.setCard("110101199001011234");
        payService.createPayOrder(token, check);
        JobCheck record = checkService.lambdaQuery().eq(JobCheck::getMemberId, member.getId()).one();
        assertEquals(0, record.getState());
        assertEquals(0, member(token).getIsPay());
        // markPaid is given the check's id, so the same notify path settles a check as well as an
        // order, setting the check state and isPay to 1.
        payService.createWxNotify(mpWxPayService.markPaid(record.getId()));
        assertEquals(1, checkService.getById(record.getId()).getState());
        assertEquals(1, member(token).getIsPay());
    }

    @Test
    void aMemberEditsOnlyTheirOwnPostings() {
        String token = login(null);
        String other = login(null);
        JobRelease release = new JobRelease();
        release.setTitle("driver");
        release.setState("0");
        // Saving a posting with one member's token makes that member's list, filtered by
        // labelClass 0, total 1, while the other member's list stays at 0 at the end.
        indexService.saveJobRelease(token, release);
        PageReq page = new PageReq();
        page.setLabelClass("0");
        Page<?> mine = (Page<?>) indexService.jobReleaseList(token, page).getResult();
        assertEquals(1, mine.getTotal());

        JobRelease edit = new JobRelease();
        edit.setId(release.getId());
        edit.setTitle("cook");
        // The other member's edit answers as if the posting did not exist, and only the owner's
        // edit succeeds.
        assertEquals("该信息不存在", indexService.editJobRelease(other, edit).getMessage());
        assertTrue(indexService.editJobRelease(token, edit).isSuccess());
        assertEquals(0, ((Page<?>) indexService.jobReleaseList(other, page).getResult()).getTotal());
    }
}
