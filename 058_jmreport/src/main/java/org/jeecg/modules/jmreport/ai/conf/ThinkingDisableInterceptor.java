/*
 * Rewrites an outgoing HTTP request body before it is sent: a UTF-8 JSON object body without a
 * thinking field gains thinking {type: disabled}, and any other body passes through unchanged. The
 * request goes on to the next execution step as given, except that Content-Length is dropped when
 * the body was rewritten.
 */
package org.jeecg.modules.jmreport.ai.conf;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

/**
 * 请求拦截器：请求体为 JSON 且不含 thinking 字段时补充 thinking:{type:disabled}；
 * body 非 JSON 或已含 thinking 字段时原样透传。
 */
public class ThinkingDisableInterceptor implements ClientHttpRequestInterceptor {

    private static final Logger LOG = LoggerFactory.getLogger(ThinkingDisableInterceptor.class);

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution)
            throws IOException {
        byte[] newBody = body;
        try {
            if (body != null && body.length > 0) {
                // A body that is not a JSON object leads to an exception or null here, and in both
                // cases the original bytes are sent.
                JSONObject json = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
                if (json != null && !json.containsKey("thinking")) {
                    JSONObject thinking = new JSONObject();
                    thinking.put("type", "disabled");
                    json.put("thinking", thinking);
                    newBody = json.toJSONString().getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            // body 非 JSON 时保持原样，不中断请求
            LOG.debug("[JimuAI] 注入 thinking:disabled 跳过（body 非预期 JSON）: {}", e.getMessage());
            newBody = body;
        }
        // Reference comparison: newBody differs only when a rewritten array was built, and the old
        // Content-Length would no longer match those new bytes.
        if (newBody != body) {
            // 修改了 body，移除原 Content-Length
            request.getHeaders().remove("Content-Length");
        }
        return execution.execute(request, newBody);
    }
}
