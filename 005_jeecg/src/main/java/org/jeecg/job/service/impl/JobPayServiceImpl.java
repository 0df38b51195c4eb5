/*
 * Creates WeChat pay orders and applies payment callbacks for two kinds of purchase.
 * createPayOrder either records a new real-name check (JobCheck), priced from the "pay" config
 * row, or charges an existing JobOrder; in both cases it hands the record's id to
 * MpWxPayService.createOrder. createWxNotify later takes the out-trade-no from the parsed callback
 * and looks it up first as a JobOrder id, then as a JobCheck id. It moves the match from unpaid to
 * paid, and for a check it also flags the member as paid, so the ids written here are what link
 * the two calls.
 */
package org.jeecg.job.service.impl;

import com.github.binarywang.wxpay.bean.notify.WxPayOrderNotifyResult;

import java.math.BigDecimal;
import java.util.Date;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.config.shiro.ShiroRealm;
import org.jeecg.job.req.RechargeReq;
import org.jeecg.job.service.JobPayService;
import org.jeecg.modules.binyuanConfig.entity.BinyuanConfig;
import org.jeecg.modules.binyuanConfig.service.IBinyuanConfigService;
import org.jeecg.modules.hanhai.hanHaiMember.entity.HanHaiMember;
import org.jeecg.modules.hanhai.hanHaiMember.service.IHanHaiMemberService;
import org.jeecg.modules.jobCar.service.IJobCarService;
import org.jeecg.modules.jobCheck.entity.JobCheck;
import org.jeecg.modules.jobCheck.service.IJobCheckService;
import org.jeecg.modules.jobCheckCar.service.IJobCheckCarService;
import org.jeecg.modules.jobOrder.entity.JobOrder;
import org.jeecg.modules.jobOrder.service.IJobOrderService;
import org.jeecg.modules.pay.MpWxPayService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JobPayServiceImpl implements JobPayService {
    private static final Logger log = LoggerFactory.getLogger(JobPayServiceImpl.class);
    @Autowired
    private MpWxPayService mpWxPayService;
    @Resource
    private ShiroRealm shiroRealm;
    @Resource
    private IBinyuanConfigService configService;
    @Resource
    private IJobCheckService jobCheckService;
    @Resource
    private IHanHaiMemberService hanHaiMemberService;
    @Resource
    private IJobCarService jobCarService;
    @Resource
    private IJobCheckCarService jobCheckCarService;
    @Resource
    private IJobOrderService jobOrderService;

    @Override
    public Result<?> createPayOrder(String token, RechargeReq req) {
        HanHaiMember hanHaiMember = shiroRealm.checkUserTokenIsEffectHanHaiAccount(token);
        BinyuanConfig binyuanConfig = configService.lambdaQuery().eq(BinyuanConfig::getConfigKey, "pay").one();
        String value = binyuanConfig.getValue();
        // The "pay" config value must be an integer string; Integer.parseInt throws
        // NumberFormatException on anything else, such as "9.9".
        Integer price = Integer.parseInt(value);
        Object appOrder=new Object();
        //没有订单id时为实名认证支付
        if(StringUtils.isBlank(req.getId())){
            JobCheck jobCheck = new JobCheck();
            // The current millis with "2023" appended, so 1700000000000 becomes
            // "17000000000002023". It serves as both the JobCheck id and the payment order number.
            String orderId = System.currentTimeMillis()+"2023";
            jobCheck.setId(orderId);
            jobCheck.setName("【点击了实名认证】"+price+"元");
            jobCheck.setCreateTime(new Date());
            jobCheck.setMemberId(hanHaiMember.getId());
            jobCheck.setMemberHeadUrl(hanHaiMember.getHeadImage());
            jobCheck.setYouName(req.getName());
            jobCheck.setCard(req.getCard());
            // State 0 marks the check unpaid; createWxNotify completes only checks still at 0.
            jobCheck.setState(0);
            jobCheckService.save(jobCheck);

            // The config price is passed unchanged as the amount, unlike the order branch, which
            // scales the order price.
            appOrder = mpWxPayService.createOrder(
                    "实名认证",
                    "127.0.0.1",
                    orderId,
                    price,
                    orderId,
                    hanHaiMember.getOfficialOpenid(),
                    "{}"
            );
        }else{
                JobOrder byId = jobOrderService.getById(req.getId());
                if(byId==null){
                    return Result.error(500,"创建失败");
                }
                //订单金额乘以100换算为分
                BigDecimal multiply = byId.getPrice().multiply(new BigDecimal(100).setScale(0, 0));

                String stirng =multiply.toString();  //变为String类型
                Double dou = Double.valueOf(stirng); //Double类型
                // intValue drops any fraction, so 0.015 becomes 1.500 and then 1.
                int aa = dou.intValue();
                appOrder = mpWxPayService.createOrder(
                        "购买"+byId.getTitle(),
                        "127.0.0.1",
                        byId.getId(),
                        aa,
                        byId.getId(),
                        hanHaiMember.getOfficialOpenid(),
                        "{}"
                );
            }
        return Result.OK("创建成功",appOrder);
    }

    @Override
    public Object createWxNotify(String requestBody) {
        WxPayOrderNotifyResult result = mpWxPayService.notify(requestBody);
        log.info(result.toString());
        String outTradeNo = result.getOutTradeNo();
        JobOrder byId = jobOrderService.getById(outTradeNo);
        if(byId!=null){
            // Only an order still at "0" is updated, so a repeated callback for the same order
            // changes nothing.
            if(byId.getState().equals("0")){
                byId.setState("1");
                byId.setUpdateTime(new Date());
                jobOrderService.updateById(byId);
            }
        }else{
            // Ids not found as orders are tried as real-name checks.
            JobCheck byId1 = jobCheckService.getById(outTradeNo);
            if(byId1!=null && byId1.getState()==0){
                    byId1.setState(1);
                    byId1.setUpdateTime(new Date());
                    jobCheckService.updateById(byId1);
                    //修改会员为已支付状态
                HanHaiMember one = hanHaiMemberService.lambdaQuery().eq(HanHaiMember::getId, byId1.getMemberId()).one();
                one.setIsPay(1);
                hanHaiMemberService.updateById(one);
            }
        }

        // Returns null whatever the outcome.
        return null;
    }

}
