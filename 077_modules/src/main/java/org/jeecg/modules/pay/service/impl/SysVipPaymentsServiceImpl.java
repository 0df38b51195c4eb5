/*
 * Settles WeChat Pay purchases of tenant VIP time and add-on quotas: SMS count, upload size and
 * user count. Callbacks for success and failure first look up a payment row by order number, then
 * read the order parameters that were cached in Redis under "pay_" plus that number. From these
 * they insert a payment row, extend the membership end date or raise a quota counter, and push a
 * WebSocket message to a channel of the form userId_suffix. Payment status "3" means paid, "4"
 * failed and "5" refunded. Refunds reverse the effect, and getPayStatus asks WeChat Pay for an
 * order's state directly.
 */
package org.jeecg.modules.pay.service.impl;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.RandomUtil;

import com.alibaba.fastjson.JSONObject;
import com.aliyuncs.exceptions.ClientException;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import javax.annotation.Resource;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.constant.enums.DySmsEnum;
import org.jeecg.common.constant.enums.vip.PayVipResourceEnum;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.system.vo.UserAccountInfo;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.DySmsHelper;
import org.jeecg.common.util.Md5Util;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.config.JeecgBaseConfig;
import org.jeecg.config.vo.WeiXinPay;
import org.jeecg.modules.pay.entity.SysVipMembership;
import org.jeecg.modules.pay.entity.SysVipPayments;
import org.jeecg.modules.pay.mapper.SysVipMembershipMapper;
import org.jeecg.modules.pay.mapper.SysVipPaymentsMapper;
import org.jeecg.modules.pay.service.ISysVipPaymentsService;
import org.jeecg.modules.pay.util.WeiXinPayUtil;
import org.jeecg.modules.pay.vo.SysPaymentsUserVo;
import org.jeecg.modules.pay.vo.WeChatPayStatusVo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Service implementation whose callback paths share two stores: the payments and memberships
 * tables, and the Redis order cache written elsewhere before payment.
 */
@Slf4j
@Service
public class SysVipPaymentsServiceImpl extends ServiceImpl<SysVipPaymentsMapper, SysVipPayments> implements ISysVipPaymentsService {
    @Autowired
    private SysVipPaymentsMapper sysVipPaymentsMapper;
    @Autowired
    private SysVipMembershipMapper sysVipMembershipMapper;
    @Autowired
    private ISysBaseAPI sysBaseApi;
    /**
     * Supplies the WeiXinPay merchant settings (app id, merchant id, API key) that getPayStatus
     * signs with.
     */
    @Resource
    private JeecgBaseConfig jeecgBaseConfig;
    /**
     * Reads and removes the cached order parameters stored under "pay_" plus the order number.
     */
    @Autowired
    private RedisUtil redisUtil;

    /**
     * Inserts a paid or failed row for a VIP purchase and returns it with its generated id. The
     * resultCode argument goes into the return-code column and returnCode into the return-message
     * column.
     */
    public SysVipPayments savePayMessage(String payNo,String buyYears, String tenantId, String resultCode, String returnCode, String transactionId, BigDecimal totalAmount, String userId, String username,String status) {
        if(oConvertUtils.isEmpty(tenantId)){
            throw new JeecgBootException("当前租户为空，无法保存支付信息！");
        }
        SysVipPayments sysVipPayments = new SysVipPayments();
        sysVipPayments.setPayNo(payNo);
        sysVipPayments.setPayStatus(status);
        sysVipPayments.setPayType("weixinpay");
        sysVipPayments.setBuyType("vip");
        // Integer.valueOf throws NumberFormatException for a null or non-numeric buyYears, so
        // nothing is inserted in that case.
        sysVipPayments.setBuyYears(Integer.valueOf(buyYears));
        sysVipPayments.setPayTime(new Date());
        sysVipPayments.setUserId(userId);
        sysVipPayments.setTenantId(oConvertUtils.getInt(tenantId));
        sysVipPayments.setReturnCode(resultCode);
        sysVipPayments.setReturnMsg(returnCode);
        sysVipPayments.setTransNo(transactionId);
        sysVipPayments.setTotalAmount(totalAmount);
        sysVipPayments.setTransFinishTime(new Date());
        sysVipPayments.setCreateTime(new Date());
        sysVipPayments.setCreateBy(username);
        sysVipPaymentsMapper.insert(sysVipPayments);
        return sysVipPayments;
    }

    /**
     * Success callback; a callback whose payment row already exists is only acknowledged, never
     * applied twice.
     */
    @Override
    public void updatePayStatusCompleted(String outTradeNo, String resultCode, String returnCode, String transactionId, String totalFee,String attach) {
        // 1、检查支付订单表
        LambdaQueryWrapper<SysVipPayments> query = new LambdaQueryWrapper<>();
        query.eq(SysVipPayments::getPayNo, outTradeNo);
        SysVipPayments sysVipPayments = sysVipPaymentsMapper.selectOne(query);
        // 取得缓存参数
        Object payData = redisUtil.get("pay_"+outTradeNo);
        if(null == payData){
            log.error("支付失败，该订单已失效！");
            return;
        }
        JSONObject jsonObject = JSONObject.parseObject(payData.toString());
        if(null!=sysVipPayments){
            String[] userIds = new String[]{sysVipPayments.getUserId()+"_"+attach};
            // Status "3" means this order was already settled, so only a "hasBeenProcessed" notice
            // goes out. A row with any other status gets no further action here.
            if("3".equals(sysVipPayments.getPayStatus())){
                // 订单已处理，发送通知
                sysBaseApi.sendWebSocketMsg(userIds, "hasBeenProcessed");
                return;
            }
        }else{
            String buyType = jsonObject.getString("buyType");
            // 注册vip 流程
            if("vip".equals(buyType)){
                String token = jsonObject.getString("token");
                String tenantId = jsonObject.getString("tenantId");
                String username = JwtUtil.getUsername(token);
                String payCount = jsonObject.getString("payCount");
                // 根据用户名获取用户ID
                String userId = getUserIdByUsername(username);
                if(oConvertUtils.isNotEmpty(userId)){
                    // On this path the channel suffix is the MD5 of the cached token, not the
                    // attach value passed in.
                    String[] userIds = new String[]{userId+"_"+Md5Util.md5Encode(token, "UTF-8")};
                    // totalFee arrives in fen, so "9900" becomes 99 yuan. Dividing by 100 always
                    // terminates, so the unscaled divide cannot throw. createOrUpdateVipMember
                    // receives the raw fen string and converts it again.
                    BigDecimal bigDecimal = new BigDecimal(totalFee);
                    // 分转元
                    BigDecimal divide = bigDecimal.divide(new BigDecimal(100));
                    // 3、保存支付记录
                    SysVipPayments vipPayments = savePayMessage(outTradeNo,payCount,tenantId, resultCode, returnCode, transactionId, divide, userId, username,"3");
                    // 4、查询会员关系表,保存会员关系表
                    createOrUpdateVipMember(vipPayments,bigDecimal.toPlainString());
                    // 5、发送成功的通知
                    sysBaseApi.sendWebSocketMsg(userIds, "paySuccess");
                }else{
                    log.error("支付失败，获取用户信息失败,订单号："+outTradeNo);
                }
            }else{
                // Add-on purchases need payNo in the cached data, because saveExtendPayments takes
                // the order number from there.
                if(jsonObject.containsKey("payNo")){
                    this.addExtendPayments(jsonObject, "paySuccess", resultCode, returnCode, transactionId);
                }else{
                    log.error("支付失败，未找到订单号，请联系管理员,订单号："+outTradeNo);
                }
            }
        }
    }

    /**
     * 回调加时
     * @param sysVipPayments
     * @param userIds
     */
    private void callBackExtendPay(SysVipPayments sysVipPayments, String[] userIds) {
        // 加时支付
        LambdaQueryWrapper<SysVipMembership> query = new LambdaQueryWrapper<>();
        // Adds the bought quantity, which is held in buyYears, to the tenant's first membership
        // row. For example, smsCountBuy 100 plus a 50 purchase stores 150, and a null counter
        // starts from the 0 fallback. If the tenant has no membership, nothing is updated and no
        // notice is sent.
        query.eq(SysVipMembership::getTenantId, sysVipPayments.getTenantId());
        List<SysVipMembership> sysVipMemberships = sysVipMembershipMapper.selectList(query);
        if(CollectionUtil.isNotEmpty(sysVipMemberships)){
            SysVipMembership ship = sysVipMemberships.get(0);
            // Only the id and one counter are set, so with MyBatis-Plus's default of skipping null
            // fields, updateById changes just that column. An unrecognised buyType updates
            // nothing.
            SysVipMembership vipMembership = new SysVipMembership();
            vipMembership.setId(ship.getId());
            if("sms".equals(sysVipPayments.getBuyType())){
                int count = oConvertUtils.getInt(ship.getSmsCountBuy(),0) + sysVipPayments.getBuyYears();
                vipMembership.setSmsCountBuy(count);
            } else if("file".equals(sysVipPayments.getBuyType())){
                int count = oConvertUtils.getInt(ship.getUploadSizeBuy(),0) + sysVipPayments.getBuyYears();
                vipMembership.setUploadSizeBuy(count);
            } else if("userCount".equals(sysVipPayments.getBuyType())){
                int count = oConvertUtils.getInt(ship.getUserCountBuy(),0) + sysVipPayments.getBuyYears();
                vipMembership.setUserCountBuy(count);
            }
            sysVipMembershipMapper.updateById(vipMembership);
            sysBaseApi.sendWebSocketMsg(userIds, "paySuccess");
        }
    }

    @Override
    public void updatePayStatusFail(String outTradeNo, String resultCode, String returnCode, String transactionId, String attach) {
        LambdaQueryWrapper<SysVipPayments> query = new LambdaQueryWrapper<>();
        query.eq(SysVipPayments::getPayNo, outTradeNo);
        SysVipPayments sysVipPayments = sysVipPaymentsMapper.selectOne(query);
        if(null!=sysVipPayments){
            // Partial entity: only the status, return fields, transaction id and finish time are
            // overwritten.
            SysVipPayments payments = new SysVipPayments();
            payments.setPayStatus("4");
            payments.setId(sysVipPayments.getId());
            payments.setReturnCode(resultCode);
            payments.setReturnMsg(returnCode);
            payments.setTransNo(transactionId);
            payments.setTransFinishTime(new Date());
            sysVipPaymentsMapper.updateById(payments);
            String[] userIds = new String[]{sysVipPayments.getUserId()+"_"+attach};
            sysBaseApi.sendWebSocketMsg(userIds, "payFail");
        }else{
            // 取得缓存参数
            Object payData = redisUtil.get("pay_"+outTradeNo);
            if(ObjectUtil.isNotEmpty(payData)){
                JSONObject jsonObject = JSONObject.parseObject(payData.toString());
                // 注册vip 流程
                String buyType = jsonObject.getString("buyType");
                if("vip".equals(buyType)){
                    String token = jsonObject.getString("token");
                    String tenantId = jsonObject.getString("tenantId");
                    String username = JwtUtil.getUsername(token);
                    String payCount = jsonObject.getString("payCount");
                    // 根据用户名获取用户ID
                    String userId = getUserIdByUsername(username);
                    if(oConvertUtils.isNotEmpty(userId)){
                        // 3、保存支付记录
                        savePayMessage(outTradeNo,payCount,tenantId, resultCode, returnCode, transactionId, new BigDecimal(0), userId, username,"4");
                        String[] userIds = new String[]{userId+"_"+attach};
                        // 4、发送失败的通知
                        sysBaseApi.sendWebSocketMsg(userIds, "payFail");
                    }else{
                        log.error("支付失败，获取用户信息失败,订单号："+outTradeNo);
                    }
                }else{
                    // Add-on orders go through addExtendPayments, which on "payFail" inserts a
                    // failed row and sends the failure notice.
                    this.addExtendPayments(jsonObject, "payFail", resultCode, returnCode, transactionId);
                }
                // Removes the cached parameters once the failure is handled. The success path
                // leaves them in place.
                redisUtil.removeAll("pay_"+outTradeNo);
            }else{
                // Reached when there is neither a payment row nor cached parameters for this order
                // number.
                log.error("支付失败，未找到订单号，请联系管理员,订单号："+outTradeNo);
            }
        }
    }

    /**
     * 主动查询支付结果
     * @param orderNo
     * @return
     */
    @Override
    public WeChatPayStatusVo getPayStatus(String orderNo) {
        // 商户
        WeiXinPay weiXinPay = jeecgBaseConfig.getWeiXinPay();
        // A TreeMap keeps keys in ascending order, which is the order the request signature is
        // computed over.
        SortedMap<String,String> paramMap = new TreeMap<>();
        paramMap.put("appid",weiXinPay.getAppId());
        paramMap.put("mch_id",weiXinPay.getMchId());
        paramMap.put("out_trade_no",orderNo);
        // A fresh 32-character nonce makes each query request distinct.
        paramMap.put("nonce_str", RandomUtil.randomString(32));
        // 签名
        String sign = WeiXinPayUtil.createSign("UTF-8", paramMap, weiXinPay.getApiKey());
        // The sign is added only after it has been computed, so it is not part of its own input.
        paramMap.put("sign",sign);
        // 格式转换
        String requestXML = WeiXinPayUtil.getRequestXml(paramMap);
        // 发送请求
        String result = WeiXinPayUtil.postData("https://api.mch.weixin.qq.com/pay/orderquery",requestXML,  null);
        // 将返回的数据转成 map
        Map<String, String> map = WeiXinPayUtil.xmlToMap(result);
        // Copies the response with trimmed values, turning nulls into "". A null parse result
        // leaves the map empty, and the signature check then decides the outcome.
        SortedMap<Object, Object> packageParams = new TreeMap<Object, Object>();
        if(null!=map){
            String parameter ;
            String parameterValue ;
            for (Iterator it = map.keySet().iterator(); it.hasNext();) {
                parameter = (String) it.next();
                parameterValue = map.get(parameter);
                String v = "";
                if (null != parameterValue) {
                    v = parameterValue.trim();
                }
                packageParams.put(parameter, v);
            }
        }
        // 返回状态码
        String resultCode = (String) packageParams.get("result_code");
        WeChatPayStatusVo weChatPayStatusVo = new WeChatPayStatusVo();
        // 签名正确
        if (WeiXinPayUtil.isTenPaySign("UTF-8", packageParams,  weiXinPay.getApiKey())){
            if ("SUCCESS".equals(resultCode)) {
                String tradeState = (String) packageParams.get("trade_state");
                String tradeStateDesc = (String) packageParams.get("trade_state_desc");
                weChatPayStatusVo.setTradeState(tradeState);
                weChatPayStatusVo.setTradeStateDesc(tradeStateDesc);
            } else { // 支付失败
                String returnMsg = (String) packageParams.get("return_msg");
                weChatPayStatusVo.setReturnMsg(returnMsg);
            }
        } else {
            weChatPayStatusVo.setReturnMsg("签名错误");
        }
        return weChatPayStatusVo;
    }
    /**
     * 创建或更新会员
     *
     * @param sysVipPayments
     * @param totalFee
     */
    private void createOrUpdateVipMember(SysVipPayments sysVipPayments,String totalFee) {
        // Checks the paid amount against the VIP price, then extends or creates the tenant's
        // membership and sends an SMS.
        String userId = sysVipPayments.getUserId();
        Integer buyYears= sysVipPayments.getBuyYears();
        // 按购买年限计算总价
        BigDecimal bigDecimal = new BigDecimal(buyYears);
        // Expected total is years times the NORMAL_VIP unit price, with the discount applied
        // unless it is 0 or 1. For example, a price of 100, a discount of 0.8 and 2 years give
        // 160.
        BigDecimal decimal = bigDecimal.multiply(PayVipResourceEnum.NORMAL_VIP.getPrice());
        // 折扣为 0 或 1 时不打折
        if(0.0 == PayVipResourceEnum.NORMAL_VIP.getDiscount() ||
                1.0 == PayVipResourceEnum.NORMAL_VIP.getDiscount() ){
        }else{
            // 按折扣计算总价
            BigDecimal price = decimal.multiply(BigDecimal.valueOf(PayVipResourceEnum.NORMAL_VIP.getDiscount()));
            decimal = price;
        }
        // 实付金额（分转元）
        BigDecimal totalFeeDecimal = new BigDecimal(totalFee).divide(new BigDecimal(100));
        // compareTo ignores scale, so 160.0 matches 160. On a match, the stored buyYears is kept.
        if(decimal.compareTo(totalFeeDecimal) == 0){
        }else{
            // 查询总价对应的年限
            boolean matched = false;
            // Otherwise tries 1 to 3 years and takes the first whose discounted price equals the
            // amount paid. With the numbers above, a payment of 80 gives 1 year.
            for (int i = 1; i < 4; i++) {
                BigDecimal price = new BigDecimal(i).multiply(PayVipResourceEnum.NORMAL_VIP.getPrice());
                if(0.0 != PayVipResourceEnum.NORMAL_VIP.getDiscount() &&
                        1.0 != PayVipResourceEnum.NORMAL_VIP.getDiscount()){
                    price = price.multiply(BigDecimal.valueOf(PayVipResourceEnum.NORMAL_VIP.getDiscount()));
                }
                if(totalFeeDecimal.compareTo(price) == 0){
                    buyYears=i;
                    matched = true;
                    break;
                }
            }
            // With no match, the method returns before any membership change or SMS, and the
            // payment row stays in place.
            if(!matched){
                log.error("支付金额与会员价格不符，订单号："+sysVipPayments.getPayNo());
                return;
            }
        }
        LambdaQueryWrapper<SysVipMembership> query = new LambdaQueryWrapper<>();
        query.eq(SysVipMembership::getTenantId, sysVipPayments.getTenantId());
        // Each tenant's membership is taken as the first row returned for that tenant.
        List<SysVipMembership> shipList = sysVipMembershipMapper.selectList(query);
        SysVipMembership vipMembership = new SysVipMembership();
        vipMembership.setTenantId(sysVipPayments.getTenantId());
        Calendar cal = Calendar.getInstance();
        // 加时
        if(CollectionUtil.isNotEmpty(shipList)){
            SysVipMembership ship = shipList.get(0);
            Date endTime = ship.getEndTime();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date nowDate = new Date();
            try {
                // Formatting and re-parsing with the same pattern truncates today to midnight. If
                // parsing fails, the current instant is used instead.
                nowDate = dateFormat.parse(dateFormat.format(new Date()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // An expired membership is extended from today, not from its old end date. For
            // example, one that ended last month and buys 1 year ends one year from today.
            if(nowDate.getTime() > endTime.getTime()){
                endTime = nowDate;
            }
            cal.setTime(endTime);
            cal.add(Calendar.YEAR, buyYears); // 加时
            vipMembership.setId(ship.getId());
            vipMembership.setEndTime(cal.getTime());
            vipMembership.setMemberType(PayVipResourceEnum.NORMAL_VIP.getCode());
            // The update keeps the existing start time and user and refreshes only the end time
            // and member type.
            sysVipMembershipMapper.updateById(vipMembership);
        }else{
            // A new membership starts now, belongs to the paying user and ends buyYears later.
            Date date = new Date();
            cal.setTime(date);
            cal.add(Calendar.YEAR, buyYears);
            vipMembership.setUserId(userId);
            vipMembership.setMemberType(PayVipResourceEnum.NORMAL_VIP.getCode());
            vipMembership.setStartTime(date);
            vipMembership.setEndTime(cal.getTime());
            sysVipMembershipMapper.insert(vipMembership);
        }
        // 发送短信
        sendSmsByUserId(sysVipPayments.getUserId(),vipMembership.getEndTime(),totalFee);
    }
    /**
     * 发送短信
     * @param userId
     * @param endTime
     * @param totalFee
     */
    private void sendSmsByUserId(String userId,Date endTime,String totalFee){
        // Notifies the payer by SMS of the amount and new end date. The user looked up must exist
        // and have a phone number.
        LoginUser loginUser = sysBaseApi.getUserById(userId);
        // 元
        BigDecimal divide = new BigDecimal(totalFee).divide(new BigDecimal(100));
        JSONObject param = new JSONObject();
        // Uses the real name, with the phone number passed as the fallback for getString.
        param.put("realname", oConvertUtils.getString(loginUser.getRealname(),loginUser.getPhone()));
        param.put("money",divide.toPlainString()+"元");
        param.put("endTime",DateUtils.formatDate(endTime,"yyyy年MM月dd日"));
        try {
            DySmsHelper.sendSms(loginUser.getPhone(), param, DySmsEnum.PAY_SUCCESS_NOTICE_CODE);
        } catch (ClientException e) {
            log.error("短信接口未配置，请联系管理员！");
        }
    }

    @Override
    public void updatePayStatusRefund(String id,String refundId,Integer buyYears,SysVipMembership sysVipMembership,String buyType) {
        SysVipPayments sysVipPayments = new SysVipPayments();
        sysVipPayments.setId(id);
        sysVipPayments.setPayStatus("5");
        sysVipPayments.setRefundId(refundId);
        sysVipPaymentsMapper.updateById(sysVipPayments);
        // 加时支付
        if("sms".equals(buyType) || "file".equals(buyType) || "userCount".equals(buyType)){
            updateBuyExtend(buyType,buyYears,sysVipMembership);
            return;
        }
        Date endTime = sysVipMembership.getEndTime();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(endTime);
        // 结束时间回退购买的年限
        calendar.add(Calendar.YEAR, - buyYears);
        SysVipMembership vipPayments = new SysVipMembership();
        vipPayments.setId(sysVipMembership.getId());
        vipPayments.setEndTime(calendar.getTime());
        try {
            String yyyyMMdd = DateUtils.getDate("yyyyMMdd");
            Date date = DateUtils.parseDate(yyyyMMdd, "yyyyMMdd");
            long nowTime = date.getTime();
            long time = calendar.getTime().getTime();
            // If the rolled-back end is at or before today's midnight, the tenant drops to the
            // DEFAULT member type. For example, an end date 6 months away with 1 year refunded now
            // lies in the past.
            if(time <= nowTime){
                vipPayments.setMemberType(PayVipResourceEnum.DEFAULT.getCode());
            }
            sysVipMembershipMapper.updateById(vipPayments);
        } catch (ParseException e) {
            log.error("日期格式化失败");
        }
    }

    /**
     * Inserts an add-on payment from the cached order parameters; the quantity bought is stored in
     * the buyYears column.
     */
    public void saveExtendPayments(JSONObject jsonObject, String resultCode, String returnCode, String transactionId, String userId, String[] userIds,String payStatus,String username){
        String tenantId = jsonObject.getString("tenantId");
        String buyType = jsonObject.getString("buyType");
        // fastjson's getIntValue gives 0 when payCount is absent, so a missing quantity adds
        // nothing.
        int buyValue = jsonObject.getIntValue("payCount");
        BigDecimal price = jsonObject.getBigDecimal("payPrice");
        String payNo = jsonObject.getString("payNo");
        SysVipPayments sysVipPayments = new SysVipPayments();
        sysVipPayments.setTotalAmount(price);
        sysVipPayments.setPayNo(payNo);
        sysVipPayments.setBuyYears(buyValue);
        // 失败
        String payFail = "4";
        // Any payStatus other than "paySuccess" is stored as failure "4".
        if("paySuccess".equals(payStatus)){
            // 支付成功
            payFail = "3";
        }
        sysVipPayments.setPayStatus(payFail);
        sysVipPayments.setPayType("weixinpay");
        sysVipPayments.setBuyType(buyType);
        sysVipPayments.setPayTime(new Date());
        sysVipPayments.setUserId(userId);
        // A missing tenantId in the cache makes Integer.valueOf throw before the insert.
        sysVipPayments.setTenantId(Integer.valueOf(tenantId));
        sysVipPayments.setReturnCode(resultCode);
        sysVipPayments.setReturnMsg(returnCode);
        sysVipPayments.setTransNo(transactionId);
        sysVipPayments.setTransFinishTime(new Date());
        sysVipPayments.setCreateBy(username);
        sysVipPayments.setCreateTime(new Date());
        sysVipPaymentsMapper.insert(sysVipPayments);
        // On success, callBackExtendPay both raises the counter and sends the success notice, but
        // only if a membership exists.
        if("paySuccess".equals(payStatus)){
            // 加时支付  发送通知
            callBackExtendPay(sysVipPayments, userIds);
        }else{
            // 发送失败的通知
            sysBaseApi.sendWebSocketMsg(userIds, "payFail");
        }
    }

    /**
     * Lowers an add-on counter by the refunded quantity only when enough remains. For example, 120
     * minus 50 stores 70, while 30 minus 50 leaves the counter unchanged without any log. The
     * counter must be non-null because it is unboxed for the comparison.
     */
    private void updateBuyExtend(String buyType,Integer buyYears,SysVipMembership sysVipMembership){
        SysVipMembership membership = new SysVipMembership();
        membership.setId(sysVipMembership.getId());
        if("sms".equals(buyType)){
            // 短信扣减
            Integer smsCountBuy = sysVipMembership.getSmsCountBuy();
            if(smsCountBuy >= buyYears){
                membership.setSmsCountBuy(smsCountBuy - buyYears);
                sysVipMembershipMapper.updateById(membership);
            }
        } else if("file".equals(buyType)){
            // 上传文件大小扣减
            Integer uploadSizeBuy = sysVipMembership.getUploadSizeBuy();
            if(uploadSizeBuy >= buyYears){
                membership.setUploadSizeBuy(uploadSizeBuy - buyYears);
                sysVipMembershipMapper.updateById(membership);
            }
        } else if("userCount".equals(buyType)){
            // 用户数量扣减
            Integer userCountBuy = sysVipMembership.getUserCountBuy();
            if(userCountBuy >= buyYears){
                membership.setUserCountBuy(userCountBuy - buyYears);
                sysVipMembershipMapper.updateById(membership);
            }
        }
    }

    @Override
    public IPage<SysPaymentsUserVo> pagePaymentsList(Page<SysPaymentsUserVo> page, SysPaymentsUserVo sysPaymentsUserVo,String startTime,String entTime) {
        // Delegates paging with the filter object and the start and end time strings straight to
        // the mapper query.
        return sysVipPaymentsMapper.pagePaymentsList(page, sysPaymentsUserVo,startTime,entTime);
    }

    /**
     * 增加额外支付记录
     *
     * @param jsonObject
     */
    private void addExtendPayments(JSONObject jsonObject,String payStatus,String resultCode, String returnCode, String transactionId) {
        // An empty cache object does nothing. The user comes from the token's username, and the
        // first matching account is taken.
        if (!CollectionUtils.isEmpty(jsonObject)) {
            String token = jsonObject.getString("token");
            String username = JwtUtil.getUsername(token);
            List<UserAccountInfo> userAccountInfos = sysBaseApi.queryUserByNames(new String[]{username});
            if (!CollectionUtils.isEmpty(userAccountInfos)) {
                String userId = userAccountInfos.get(0).getId();
                // Channel id is the user id plus the MD5 of the token, matching the success path
                // for VIP orders.
                String[] userIds = new String[]{userId + "_" + Md5Util.md5Encode(token, "UTF-8")};
                saveExtendPayments(jsonObject, resultCode, returnCode, transactionId, userId, userIds, payStatus, username);
            } else {
                // Without a matching account, no row is inserted and no notification is sent.
                log.error("支付信息未找到：");
            }
        }
    }

    @Override
    public Long izHaveBuyAuth(Integer tenantId, String userId) {
        // Passes the tenant and user ids to the mapper and returns its Long result unchanged.
        return sysVipPaymentsMapper.izHaveBuyAuth(tenantId,userId);
    }

    /**
     * Returns the first matching account's id, or "" when none is found; callers check the result
     * with isNotEmpty.
     */
    private String getUserIdByUsername(String username){
        List<UserAccountInfo> userAccountInfos = sysBaseApi.queryUserByNames(new String[]{username});
        if(!CollectionUtils.isEmpty(userAccountInfos)){
            return userAccountInfos.get(0).getId();
        }
        return "";
    }
}
