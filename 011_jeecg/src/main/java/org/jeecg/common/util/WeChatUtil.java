package org.jeecg.common.util;

import com.alibaba.fastjson.JSONObject;

import cn.hutool.http.HttpRequest;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Calls of the WeChat mini-program API ({@code wechat.api-url}, by default WeChat's own server).
 */
@Component
public class WeChatUtil {

    @Value("${wechat.api-url:https://api.weixin.qq.com}")
    private String apiUrl;

    /**
     * Content security check of a user's text (API version 2); the answer as WeChat sends it,
     * its verdict under result.label (100: normal).
     */
    public JSONObject msgSecCheck(Object accessToken, String openId, String content, String scene) {
        JSONObject body = new JSONObject();
        body.put("content", content);
        body.put("version", 2);
        body.put("scene", Integer.valueOf(scene));
        body.put("openid", openId);
        String responseBody = HttpRequest.post(apiUrl + "/wxa/msg_sec_check?access_token=" + accessToken)
                .body(body.toJSONString()).timeout(10000).execute().body();
        return JSONObject.parseObject(responseBody);
    }
}
