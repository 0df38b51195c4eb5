package org.jeecg.common.util;

import com.alibaba.fastjson.JSONObject;
import com.aliyuncs.exceptions.ClientException;

import org.jeecg.common.constant.enums.DySmsEnum;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * STAND-IN for the SMS cloud service (no SMS can be sent from here): a message without a phone
 * number is refused as the service refuses it; any other is written to the log, not sent, and
 * the answer is false (not sent).
 */
public final class DySmsHelper {

    private static final Logger log = LoggerFactory.getLogger(DySmsHelper.class);

    private DySmsHelper() {
    }

    public static boolean sendSms(String phone, JSONObject templateParam, DySmsEnum template) throws ClientException {
        if (phone == null || phone.isEmpty()) {
            throw new ClientException("isv.MOBILE_NUMBER_ILLEGAL", "no phone number");
        }
        log.info("SMS not sent (stand-in): {} {} {}", phone, template, templateParam);
        return false;
    }
}
