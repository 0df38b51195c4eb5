/*
 * Shared constants for the pay module: WeChat Pay endpoint addresses, payment status codes,
 * purchase types, request and notification keys, the minimum invoice amount and a cache-key
 * pattern. The service and controller code reads them so that every part uses the same literal
 * values.
 */
package org.jeecg.modules.pay.constant;

import java.math.BigDecimal;

public interface PayConstant {


    /**
     * 微信支付统一下单URL
     */
    String UFDODER_URL = "https://api.mch.weixin.qq.com/pay/unifiedorder";

    /**
     * 微信支付查询URL
     */
    String QUERY_PAY_URL = "https://api.mch.weixin.qq.com/pay/orderquery";


    /**
     * vip开通年限 1年、2年、3年
     */
    String YEARS[] = new String[]{"1", "2", "3"};

    /**
     * 支付状态 1已下单
     */
    String PAY_ORDERED = "1";
    /**
     * Status codes are stored as strings and compared as text, so "3" must match exactly and not
     * the number 3.
     */
    String PAY_COMPLETED = "3";
    String PAY_FAIL = "4";
    String PAY_REFUND = "5";


    String PAY_TYPE_WEI_XIN = "weixinpay";

    /**
     * 短信购买
     */
    String BUY_TYPE_SMS = "sms";


    String BUY_TYPE_VIP = "vip";

    /**
     * vip购买人数
     */
    String BUY_USER_COUNT = "userCount";

    /**
     * 文件服务购买
     */
    String BUY_TYPE_FILE = "file";

    /**
     * Names of parameters carried with an order: the caller's token, what is bought, the tenant
     * and the payment number.
     */
    String TOKEN = "token";
    String BUY_TYPE = "buyType";
    String TENANT_ID = "tenantId";
    String PAY_NO = "payNo";

    /**
     * 支付金额
     */
    String PAY_PRICE = "payPrice";

    /**
     * 购买年份、短信条数、文件服务份数
     */
    String PAY_COUNT = "payCount";

    /**
     * 支付通知前缀
     */
    String PAY = "pay_";
    String PAY_MSG_SUCCESS = "paySuccess";
    String PAY_MSG_FAIL = "payFail";

    /**
     * 最低发票金额
     */
    BigDecimal INVOICE_AMOUNT = new BigDecimal(1000);

    /**
     * 发票状态 完成
     */
    String INVOICE_STATUS_FINISH = "finish";


    /**
     * String.format pattern: the single %s placeholder is filled in to build one cache key per
     * entry.
     */
    String CACHE_KEY_USER_VIP = "sys:cache:vip:user::%s";

}
