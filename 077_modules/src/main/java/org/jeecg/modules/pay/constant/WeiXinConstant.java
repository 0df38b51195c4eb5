/*
 * Field names and fixed values for the WeChat Pay API, plus the refund endpoint address. Request
 * builders use these names as parameter keys, and response handling reads results by the same
 * names. The values FAIL, SUCCESS and NATIVE are compared against returned fields or sent as field
 * values.
 */
package org.jeecg.modules.pay.constant;

public interface WeiXinConstant {


    /**
     * 微信支付退款URL
     */
    String REFUND_PAY_URL = "https://api.mch.weixin.qq.com/secapi/pay/refund";


    String APP_ID = "appid";
    String MCH_ID = "mch_id";
    String NONCE_STR = "nonce_str";
    String OUT_TRADE_NO = "out_trade_no";
    String OUT_REFUND_NO = "out_refund_no";
    String REFUND_ID = "refund_id";
    String TOTAL_FEE = "total_fee";
    String REFUND_FEE = "refund_fee";
    String REFUND_DESC = "refund_desc";

    /**
     * Key of the signature field, which is computed over the other request parameters.
     */
    String SIGN = "sign";
    String RETURN_CODE = "return_code";
    String RESULT_CODE = "result_code";
    String RETURN_MSG = "return_msg";
    /**
     * The values that return_code and result_code hold in a response, compared as exact upper-case
     * text.
     */
    String FAIL = "FAIL";
    String SUCCESS = "SUCCESS";
    String TRANSACTION_ID = "transaction_id";

    String BODY = "body";
    String NOTIFY_URL = "notify_url";
    String TRADE_TYPE = "trade_type";
    String SPBILL_CREATE_IP = "spbill_create_ip";


    /**
     * Trade-type value sent under trade_type.
     */
    String NATIVE = "NATIVE";

    String ATTACH = "attach";

}
