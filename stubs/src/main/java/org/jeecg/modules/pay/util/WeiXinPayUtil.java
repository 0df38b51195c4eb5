package org.jeecg.modules.pay.util;

import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.config.vo.WeiXinPay;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Stand-in for the WeChat Pay (v2, XML) client and its server, which cannot be reached here.
 * Signing, signature checks and XML are done for real (MD5 over the sorted parameters and the
 * merchant key). The server side is an in-memory order book: a native order is placed by
 * {@link #getWeiXinCodeUrl}, the order query answers NOTPAY, and a refund is refused, until a
 * test's own call to {@link #markPaid} pays the order; that call returns the signed notification
 * WeChat Pay would post to the notify URL. Nothing else marks an order paid.
 */
public class WeiXinPayUtil {

    private static final class Order {
        final WeiXinPay merchant;
        final String totalFee;
        volatile String transactionId;

        Order(WeiXinPay merchant, String totalFee) {
            this.merchant = merchant;
            this.totalFee = totalFee;
        }
    }

    private static final Map<String, Order> ORDERS = new ConcurrentHashMap<>();

    /** Places a native-pay order and returns the code URL the QR code shows. */
    public static String getWeiXinCodeUrl(WeiXinPay weiXinPay, String body, String payNo, String createIp,
                                          BigDecimal totalPrice, HttpServletRequest request) {
        if (weiXinPay == null || weiXinPay.getApiKey() == null || weiXinPay.getMchId() == null) {
            throw new JeecgBootException("微信支付未配置");
        }
        ORDERS.put(payNo, new Order(weiXinPay, totalPrice.stripTrailingZeros().toPlainString()));
        return "weixin://wxpay/bizpayurl?pr=" + payNo;
    }

    /** Test only: the payer pays the order; returns the signed notification of the payment. */
    public static String markPaid(String payNo, String attach) {
        Order order = ORDERS.get(payNo);
        if (order == null) {
            throw new IllegalArgumentException("no order " + payNo);
        }
        order.transactionId = "42" + System.nanoTime();
        SortedMap<String, String> notice = new TreeMap<>();
        notice.put("appid", order.merchant.getAppId());
        notice.put("mch_id", order.merchant.getMchId());
        notice.put("nonce_str", UUID.randomUUID().toString().replace("-", ""));
        notice.put("result_code", "SUCCESS");
        notice.put("return_code", "SUCCESS");
        notice.put("out_trade_no", payNo);
        notice.put("transaction_id", order.transactionId);
        notice.put("total_fee", order.totalFee);
        notice.put("attach", attach);
        notice.put("sign", createSign("UTF-8", notice, order.merchant.getApiKey()));
        return getRequestXml(notice);
    }

    /** The server's answer to a request: only the order query is served. */
    public static String postData(String url, String data, String contentType) {
        Map<String, String> request = xmlToMap(data);
        Order order = request == null ? null : ORDERS.get(request.get("out_trade_no"));
        SortedMap<String, String> answer = new TreeMap<>();
        answer.put("return_code", "SUCCESS");
        if (order == null) {
            answer.put("result_code", "FAIL");
            answer.put("return_msg", "订单不存在");
            return getRequestXml(answer);
        }
        answer.put("result_code", "SUCCESS");
        answer.put("out_trade_no", request.get("out_trade_no"));
        answer.put("trade_state", order.transactionId == null ? "NOTPAY" : "SUCCESS");
        answer.put("trade_state_desc", order.transactionId == null ? "订单未支付" : "支付成功");
        answer.put("sign", createSign("UTF-8", answer, order.merchant.getApiKey()));
        return getRequestXml(answer);
    }

    /** A refund: refused for an order that was not paid. */
    public static String doRefund(String mchId, String url, String data, String certPath) {
        Map<String, String> request = xmlToMap(data);
        Order order = request == null ? null : ORDERS.get(request.get("out_trade_no"));
        SortedMap<String, String> answer = new TreeMap<>();
        if (order == null || order.transactionId == null) {
            answer.put("return_code", "FAIL");
            answer.put("return_msg", "订单未支付");
        } else {
            answer.put("return_code", "SUCCESS");
            answer.put("refund_id", "50" + System.nanoTime());
        }
        return getRequestXml(answer);
    }

    /** Upper-case MD5 of k=v pairs (sorted, empty values and sign left out) and key=apiKey. */
    public static String createSign(String characterEncoding, SortedMap<?, ?> parameters, String apiKey) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<?, ?> e : parameters.entrySet()) {
            Object v = e.getValue();
            if (v != null && !"".equals(v) && !"sign".equals(e.getKey()) && !"key".equals(e.getKey())) {
                sb.append(e.getKey()).append('=').append(v).append('&');
            }
        }
        sb.append("key=").append(apiKey);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(characterEncoding));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean isTenPaySign(String characterEncoding, SortedMap<Object, Object> packageParams, String apiKey) {
        Object sign = packageParams.get("sign");
        return sign != null && apiKey != null && createSign(characterEncoding, packageParams, apiKey).equals(String.valueOf(sign).toUpperCase());
    }

    public static String getRequestXml(SortedMap<String, String> parameters) {
        StringBuilder sb = new StringBuilder("<xml>");
        parameters.forEach((k, v) -> sb.append('<').append(k).append("><![CDATA[").append(v == null ? "" : v).append("]]></").append(k).append('>'));
        return sb.append("</xml>").toString();
    }

    /** The child elements of the root, or null when the text is no XML. */
    public static Map<String, String> xmlToMap(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            Map<String, String> map = new HashMap<>();
            NodeList nodes = doc.getDocumentElement().getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    map.put(node.getNodeName(), node.getTextContent());
                }
            }
            return map;
        } catch (Exception e) {
            return null;
        }
    }
}
