package org.jeecg.modules.pay;

import com.github.binarywang.wxpay.bean.notify.WxPayOrderNotifyResult;
import com.github.binarywang.wxpay.util.SignUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jeecg.common.exception.JeecgBootException;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the official-account WeChat Pay service (JSAPI orders and their notifications),
 * whose server cannot be reached here. An order is kept in memory and stays unpaid; only a test's
 * own call to {@link #markPaid} pays it and returns the signed notification WeChat Pay would post.
 * {@link #notify} checks a notification as the real one does (signature with the merchant key of
 * this run, known order, amount) with the weixin-java-pay classes.
 */
@Service
public class MpWxPayService {

    private final String merchantKey = UUID.randomUUID().toString().replace("-", "");
    private final Map<String, Integer> orders = new ConcurrentHashMap<>();

    /** Places a JSAPI order of totalFee fen and returns the parameters the payer's page pays with. */
    public Object createOrder(String body, String clientIp, String outTradeNo, int totalFee, String attach, String openid, String sceneInfo) {
        orders.put(outTradeNo, totalFee);
        Map<String, String> pay = new HashMap<>();
        pay.put("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
        pay.put("nonceStr", UUID.randomUUID().toString().replace("-", ""));
        pay.put("package", "prepay_id=wx" + outTradeNo);
        pay.put("signType", "MD5");
        pay.put("paySign", SignUtils.createSign(pay, "MD5", merchantKey, null));
        return pay;
    }

    /** Test only: the payer pays the order; returns the signed notification of the payment. */
    public String markPaid(String outTradeNo) {
        Integer fee = orders.get(outTradeNo);
        if (fee == null) {
            throw new IllegalArgumentException("no order " + outTradeNo);
        }
        Map<String, String> notice = new TreeMap<>();
        notice.put("return_code", "SUCCESS");
        notice.put("result_code", "SUCCESS");
        notice.put("out_trade_no", outTradeNo);
        notice.put("transaction_id", "42" + System.nanoTime());
        notice.put("total_fee", String.valueOf(fee));
        notice.put("nonce_str", UUID.randomUUID().toString().replace("-", ""));
        notice.put("sign", SignUtils.createSign(notice, "MD5", merchantKey, null));
        StringBuilder xml = new StringBuilder("<xml>");
        notice.forEach((k, v) -> xml.append('<').append(k).append('>').append(v).append("</").append(k).append('>'));
        return xml.append("</xml>").toString();
    }

    /** The payment a notification reports; refused when it is not signed with the merchant key or does not match an order. */
    public WxPayOrderNotifyResult notify(String xml) {
        WxPayOrderNotifyResult result = WxPayOrderNotifyResult.fromXML(xml);
        if (!SignUtils.checkSign(result.toMap(), "MD5", merchantKey)) {
            throw new JeecgBootException("支付通知签名错误");
        }
        if (!"SUCCESS".equals(result.getResultCode()) || !result.getTotalFee().equals(orders.get(result.getOutTradeNo()))) {
            throw new JeecgBootException("支付通知与订单不符");
        }
        return result;
    }
}
