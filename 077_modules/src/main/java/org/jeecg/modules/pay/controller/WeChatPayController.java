/*
 * Exposes the HTTP endpoints of a WeChat Pay QR-code flow for tenant memberships and extension
 * packs. getPayCode and genPayQrCode price an order, ask WeiXinPayUtil for a code URL and store
 * the order details in Redis under "pay_" plus the order number. The notify endpoint needs no
 * login; it verifies the signed XML callback and passes the outcome to ISysVipPaymentsService.
 * queryPayStatus lets the client poll that service, and payRefund signs and sends a refund request
 * with the merchant certificate, then records the refund together with a membership result
 * computed beforehand.
 */
package org.jeecg.modules.pay.controller;

import org.jeecg.config.shiro.IgnoreAuth;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.RandomUtil;

import com.alibaba.fastjson.JSONObject;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.annotation.Logical;
import org.apache.shiro.authz.annotation.RequiresRoles;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.constant.enums.vip.PayVipResourceEnum;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.IpUtils;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.common.util.UUIDGenerator;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.config.JeecgBaseConfig;
import org.jeecg.config.vo.WeiXinPay;
import org.jeecg.modules.pay.constant.PayConstant;
import org.jeecg.modules.pay.entity.SysVipMembership;
import org.jeecg.modules.pay.entity.SysVipPayments;
import org.jeecg.modules.pay.enums.PayVipExtendEnum;
import org.jeecg.modules.pay.service.ISysVipMembershipService;
import org.jeecg.modules.pay.service.ISysVipPaymentsService;
import org.jeecg.modules.pay.util.WeiXinPayUtil;
import org.jeecg.modules.pay.vo.PayExtendVo;
import org.jeecg.modules.pay.vo.WeChatPayStatusVo;
import org.jeecg.modules.pay.vo.WeChatQrCodeVo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 微信支付类
 */
@RestController
@Slf4j
@RequestMapping("/pay")
public class WeChatPayController {

    /**
     * Supplies the WeiXinPay settings (app id, merchant id, API key, certificate path), read
     * afresh at the start of each payment call.
     */
    @Resource
    private JeecgBaseConfig jeecgBaseConfig;
    @Autowired
    private ISysVipPaymentsService vipPaymentsService;
    @Autowired
    private ISysVipMembershipService vipMembershipService;
    /**
     * Receives the pending-order snapshot from both QR endpoints and has the tenant's VIP cache
     * key deleted on refund.
     */
    @Autowired
    private RedisUtil redisUtil;

    /**
     * 获取支付二维码
     */
    @GetMapping(value = "/getPayCode")
    public Result<WeChatQrCodeVo> getPayCode(HttpServletRequest request, HttpServletResponse response) {
        final WeiXinPay weiXinPay = jeecgBaseConfig.getWeiXinPay();
        // 统一订单编号
        String payNo = UUIDGenerator.generate();
        // 获得前台传入的年限
        String buyYears = request.getParameter("buyYears");
        // A missing value is rejected first; the next check admits only strings listed in
        // PayConstant.YEARS, so Integer.parseInt below sees only values from that list.
        if (oConvertUtils.isEmpty(buyYears)) {
            return Result.error("请选择购买年限");
        }
        //支付年限须在允许的年限范围内
        List<String> list = Arrays.asList(PayConstant.YEARS);
        if (!list.contains(buyYears)) {
            return Result.error("购买年限不匹配");
        }
        // 获得租户信息
        String tenantId = TokenUtils.getTenantIdByRequest(request);
        if (oConvertUtils.isEmpty(tenantId)) {
            return Result.error("当前登录租户为空，无法购买会员！");
        }
        // 是否拥有权限
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        // izHaveBuyAuth returns a count, and zero means the user is not an admin of this tenant.
        Long izAdmin = vipPaymentsService.izHaveBuyAuth(oConvertUtils.getInt(tenantId), sysUser.getId());
        if (izAdmin == 0) {
            return Result.error("您不是该租户的管理员，无法购买！");
        }
        // 总价格
        BigDecimal total = new BigDecimal(Integer.parseInt(buyYears));
        // The price is years times the normal VIP unit price. A discount of 0 or 1 counts as none;
        // any other discount multiplies the price and rounds to 2 decimals with mode 4, which is
        // BigDecimal's half-up rounding. For example, 2 years at a discount of 0.8 gives 2 × unit
        // price × 0.8.
        BigDecimal price = total.multiply(PayVipResourceEnum.NORMAL_VIP.getPrice());
        if (PayVipResourceEnum.NORMAL_VIP.getDiscount() != 0d && PayVipResourceEnum.NORMAL_VIP.getDiscount() != 1d) {
            price = price.multiply(BigDecimal.valueOf(PayVipResourceEnum.NORMAL_VIP.getDiscount())).setScale(2, 4);
        }
        // 转化为分
        BigDecimal totalPrice = price.multiply(new BigDecimal("100"));

        String body = "敲敲云VIP";
        // 下单IP
        String createIp = IpUtils.getServerIp();
        String urlCode = "";
        try {
            // Passes the amount in fen to WeiXinPayUtil, which returns the code URL; a price of
            // 12.34 becomes 1234.00. A JeecgBootException becomes an error result, and nothing is
            // cached.
            urlCode = WeiXinPayUtil.getWeiXinCodeUrl(weiXinPay, body, payNo, createIp, totalPrice, request);
        } catch (JeecgBootException e) {
            return Result.error(e.getMessage());
        }
        // 缓存支付订单信息
        Map<String, Object> map = new HashMap<>();
        String token = TokenUtils.getTokenByRequest(request);
        map.put("tenantId", tenantId);
        map.put("token", token);
        map.put("buyType", "vip");
        map.put("payCount", Integer.valueOf(buyYears));
        map.put("payPrice", price);
        map.put("payNo", payNo);
        // The snapshot holds the caller's token, the tenant, the type, the year count and the yuan
        // price, keyed by order number, with 360 as the expiry argument.
        redisUtil.set("pay_" + payNo, JSONObject.toJSONString(map), 360);

        // The quantity shown is the whole number of years, and the price is in yuan, not fen.
        WeChatQrCodeVo weChatQrCodeVo = new WeChatQrCodeVo(urlCode, payNo, body, Integer.valueOf(total.intValue()), price);

        return Result.ok(weChatQrCodeVo);
    }

    /**
     * 微信支付回调（通知）
     */
    @IgnoreAuth
    @PostMapping(value = "/notify")
    public void notify(HttpServletRequest request, HttpServletResponse response) throws IOException {
        log.info("微信支付回调");
        StringBuilder sb = null;
        // Reads the whole callback body into sb line by line, dropping the line breaks. An
        // IOException is only printed, so parsing then runs on whatever was read, which may be
        // empty.
        try {
            sb = new StringBuilder();
            InputStream inputStream = request.getInputStream();
            String s;
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            while ((s = in.readLine()) != null) {
                sb.append(s);
            }
            in.close();
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // sb是返回的xml数据，下面的Map是将xml字符串转换成map接口
        Map<String, String> map = WeiXinPayUtil.xmlToMap(sb.toString());
        // Copies the parsed fields into a map sorted by key for the signature check. Values are
        // trimmed, and null values become empty strings.
        SortedMap<Object, Object> packageParams = new TreeMap<Object, Object>();
        if (null != map) {
            for (String parameter : map.keySet()) {
                String parameterValue = map.get(parameter);
                String v = "";
                if (null != parameterValue) {
                    v = parameterValue.trim();
                }
                packageParams.put(parameter, v);
            }
        }
        WeiXinPay weiXinPay = jeecgBaseConfig.getWeiXinPay();

        // 返回前端参数
        String resultXml = "";
        // 校验签名
        if (WeiXinPayUtil.isTenPaySign("UTF-8", packageParams, weiXinPay.getApiKey())) {
            // These fields are read only after the signature over all the parameters matches the
            // configured API key.
            String resultCode = (String) packageParams.get("result_code");
            String returnCode = (String) packageParams.get("return_code");
            String mchId = (String) packageParams.get("mch_id");
            // 商户订单号
            String outTradeNo = (String) packageParams.get("out_trade_no");
            String transactionId = (String) packageParams.get("transaction_id");
            // 总金额
            String totalFee = (String) packageParams.get("total_fee");
            // 自定义参数
            String attach = (String) packageParams.get("attach");

            // Serializes status updates from concurrent callbacks on this controller instance. A
            // result_code of SUCCESS marks the order completed; any other value, including a
            // missing one, marks it failed.
            synchronized (this) {
                if ("SUCCESS".equals(resultCode)) {
                    vipPaymentsService.updatePayStatusCompleted(outTradeNo, resultCode, returnCode, transactionId, totalFee, attach);
                    // This XML reply acknowledges the notification back to the payment service.
                    resultXml = "<xml><return_code><![CDATA[SUCCESS]]></return_code>" + "<return_msg><![CDATA[OK]]></return_msg></xml> ";
                    log.info("支付成功");
                } else {
                    String returnMsg = (String) packageParams.get("return_msg");
                    vipPaymentsService.updatePayStatusFail(outTradeNo, resultCode, resultCode, transactionId, attach);
                    resultXml = "<xml><return_code><![CDATA[FAIL]]></return_code>" + "<return_msg><![CDATA[支付失败]]></return_msg></xml> ";
                    log.error("支付失败，原因" + returnMsg);
                }
            }
            response.getWriter().write(resultXml);
        } else {
            // When the signature does not match, plain text is written and no order status is
            // touched.
            response.getWriter().write("支付失败");
        }
    }

    /**
     * 查询当前支付状态
     */
    @GetMapping(value = "/queryPayStatus")
    public Result<String> queryPayStatus(@RequestParam("orderNo") String orderNo) {
        // A non-empty trade state and description mean the service obtained a status, and the
        // description is returned as success. Otherwise the service's return message becomes the
        // error.
        WeChatPayStatusVo statusVo = vipPaymentsService.getPayStatus(orderNo);
        String tradeState = statusVo.getTradeState();
        String tradeStateDesc = statusVo.getTradeStateDesc();
        if (oConvertUtils.isNotEmpty(tradeState) && oConvertUtils.isNotEmpty(tradeStateDesc)) {
            return Result.ok(tradeStateDesc);
        }
        return Result.error(statusVo.getReturnMsg());
    }

    /**
     * 支付退款
     */
    @PostMapping(value = "/refund")
    @RequiresRoles(value = {"admin", "J3rRzjI28B"}, logical = Logical.OR)
    public Result<String> payRefund(@RequestBody SysVipPayments vipPayments, HttpServletRequest request) {
        // Only the id from the request body is used for the lookup; the stored record supplies
        // every other value.
        SysVipPayments sysVipPayments = vipPaymentsService.getById(vipPayments.getId());
        if (null == sysVipPayments) {
            return Result.error("当前支付订单未找到");
        }
        String payStatus = sysVipPayments.getPayStatus();
        // Status "5" is the already-refunded state, according to the error message, so a second
        // refund is refused.
        if ("5".equals(payStatus)) {
            return Result.error("订单号：" + sysVipPayments.getTransNo() + "已退款，请勿重新发起");
        }
        // 获得购买之后的最新见效结果
        SysVipMembership sysVipMembership = vipMembershipService.getEndTimeByUserId(sysVipPayments.getTenantId(), sysVipPayments.getPayTime(), sysVipPayments.getBuyType(), sysVipPayments.getBuyYears());
        String keyString = String.format("sys:cache:vip:user::%s", sysVipPayments.getTenantId());
        // The tenant's cached VIP data is deleted before the request is made, so it is gone even
        // if the refund fails.
        redisUtil.del(keyString);
        final WeiXinPay weiXinPay = jeecgBaseConfig.getWeiXinPay();
        // The TreeMap keeps the parameters in key order for createSign and for the XML body.
        SortedMap<String, String> parameters = new TreeMap<>();
        // appid
        parameters.put("appid", weiXinPay.getAppId());
        // 商户号
        parameters.put("mch_id", weiXinPay.getMchId());
        // 随机字符串
        String nonceStr = RandomUtil.randomString(32);
        parameters.put("nonce_str", nonceStr);
        // 退款单号
        String outRefundNo = RandomUtil.randomString(32);
        parameters.put("out_trade_no", sysVipPayments.getPayNo());
        parameters.put("out_refund_no", outRefundNo);
        // This is a full refund: the stored yuan total is converted to fen. A whole result such as
        // 19.90 → 1990.00 is sent as "1990", while a fractional one such as 19.905 → 1990.500
        // keeps BigDecimal's text.
        BigDecimal multiply = sysVipPayments.getTotalAmount().multiply(new BigDecimal("100"));
        if (multiply.intValue() - multiply.doubleValue() == 0f) {
            parameters.put("total_fee", String.valueOf(multiply.intValue()));
            parameters.put("refund_fee", String.valueOf(multiply.intValue()));
        } else {
            parameters.put("total_fee", multiply.toString());
            parameters.put("refund_fee", multiply.toString());
        }
        // The default describes a membership refund; sms, file and userCount purchases get their
        // own descriptions.
        String refundDesc = "敲敲云会员申请退款";
        String buyType = sysVipPayments.getBuyType();
        if ("sms".equals(buyType)) {
            refundDesc = "敲敲云短信扩展包申请退款";
        } else if ("file".equals(buyType)) {
            refundDesc = "敲敲云附件上传量扩展包申请退款";
        } else if ("userCount".equals(buyType)) {
            refundDesc = "敲敲云人员扩展包申请退款";
        }
        parameters.put("refund_desc", refundDesc);
        // The signature covers every parameter set so far and is added last, so the sign field
        // itself is not signed.
        String sign = WeiXinPayUtil.createSign("UTF-8", parameters, weiXinPay.getApiKey());
        parameters.put("sign", sign);
        // 调用api
        String requestXML = WeiXinPayUtil.getRequestXml(parameters);
        // Sends the XML using the certificate at getCertPath. An empty reply, or a return_code
        // that is neither FAIL nor SUCCESS, falls through to the generic error.
        String outPayResult = WeiXinPayUtil.doRefund(weiXinPay.getMchId(), "https://api.mch.weixin.qq.com/secapi/pay/refund", requestXML, weiXinPay.getCertPath());
        if (oConvertUtils.isNotEmpty(outPayResult)) {
            Map<String, String> outPayMap = WeiXinPayUtil.xmlToMap(outPayResult);
            log.info("退款返回消息通知：：" + outPayResult);
            String returnCode = outPayMap.get("return_code");
            // 返回信息
            String returnMsg = outPayMap.get("return_msg");
            if ("FAIL".equals(returnCode)) {
                return Result.error(returnMsg);
            } else if ("SUCCESS".equals(returnCode)) {
                String refundId = outPayMap.get("refund_id");
                // On SUCCESS the service records the refund id and applies the membership result
                // computed earlier for this purchase type and quantity.
                vipPaymentsService.updatePayStatusRefund(vipPayments.getId(), refundId, sysVipPayments.getBuyYears(), sysVipMembership, sysVipPayments.getBuyType());
                return Result.ok("退款成功，退款时间可能会有延迟");
            }
        }
        return Result.error("退款失败，请联系管理员");
    }


    /**
     * 购买扩展包，生成二维码
     */
    @GetMapping(value = "/genPayQrCode")
    public Result<WeChatQrCodeVo> genPayQrCode(@RequestParam(name = "type") String type, @RequestParam(name = "value") Integer value, HttpServletRequest request) {
        // Keeps the pack options for this type whose value equals the requested one. For
        // userCount, having no match is allowed, because any positive headcount is priced per
        // person.
        List<PayExtendVo> extendList = PayVipExtendEnum.getExtendList(type);
        List<PayExtendVo> collect = extendList.stream().filter(item -> item.getValue().equals(value)).collect(Collectors.toList());
        if (CollectionUtil.isEmpty(collect) && !"userCount".equals(type)) {
            return Result.error("未找到当前对应的扩展包！");
        }
        if ("userCount".equals(type)) {
            // 校验购买的人数是否合格
            if (null == value || value <= 0) {
                return Result.error("购买失败，购买人数必须大于0");
            }
            // 单价
            BigDecimal price = PayVipExtendEnum.USER_COUNT.getPrice();
            // For example, a value of 5 gives 5 × the unit price. A matching option is overwritten
            // in place, or else a new one is added, so collect.get(0) below is never reached on an
            // empty list.
            BigDecimal multiply = price.multiply(new BigDecimal(value));
            PayExtendVo extendVo = new PayExtendVo();
            extendVo.setPrice(multiply);
            extendVo.setTitle(PayVipExtendEnum.USER_COUNT.getTitle());
            extendVo.setValue(value);
            if (CollectionUtil.isNotEmpty(collect)) {
                collect.get(0).setPrice(multiply);
                collect.get(0).setTitle(PayVipExtendEnum.USER_COUNT.getTitle());
                collect.get(0).setValue(value);
            } else {
                collect.add(extendVo);
            }
        }
        // 获得租户信息
        String tenantId = TokenUtils.getTenantIdByRequest(request);
        if (oConvertUtils.isEmpty(tenantId)) {
            return Result.error("当前登录租户为空，无法购买扩展包！");
        }

        // 是否拥有权限
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        Long izAdmin = vipPaymentsService.izHaveBuyAuth(oConvertUtils.getInt(tenantId), sysUser.getId());
        if (izAdmin == 0) {
            return Result.error("您不是该租户的管理员，无法购买！");
        }
        PayExtendVo extendVo = collect.get(0);
        final WeiXinPay weiXinPay = jeecgBaseConfig.getWeiXinPay();
        // 统一订单编号
        String payNo = UUIDGenerator.generate();
        BigDecimal price = extendVo.getPrice();
        // 转化为分
        BigDecimal totalPrice = price.multiply(new BigDecimal("100"));
        // Any type other than sms or userCount gets the attachment-quota description.
        String body = "附件上传量购买";
        if ("sms".equals(type)) {
            body = "短信使用量购买";
        } else if ("userCount".equals(type)) {
            body = "人员扩展包购买";
        }
        // 下单IP
        String createIp = IpUtils.getServerIp();
        String urlCode = "";
        try {
            urlCode = WeiXinPayUtil.getWeiXinCodeUrl(weiXinPay, body, payNo, createIp, totalPrice, request);
        } catch (JeecgBootException e) {
            log.error(e.getMessage(), e);
            return Result.error(e.getMessage());
        }
        // 缓存支付订单信息
        Map<String, Object> map = new HashMap<>();
        String token = TokenUtils.getTokenByRequest(request);
        map.put("token", token);
        map.put("tenantId", tenantId);
        map.put("buyType", type);
        map.put("payCount", extendVo.getValue());
        map.put("payPrice", price);
        map.put("payNo", payNo);
        // The snapshot has the same shape as in getPayCode, except that payCount is the pack value
        // rather than a number of years.
        redisUtil.set("pay_" + payNo, JSONObject.toJSONString(map), 360);
        WeChatQrCodeVo weChatQrCodeVo = new WeChatQrCodeVo(urlCode, payNo, body, extendVo.getValue(), price);
        return Result.ok(weChatQrCodeVo);
    }
}
