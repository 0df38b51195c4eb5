/*
 * Sends image generation and image edit requests to a model's OpenAI-compatible endpoint. Both
 * public methods share requestImages. It reads the model's row by id, builds the JSON body and the
 * bearer header, and posts to base_url plus the endpoint path. Each returned item is turned into a
 * type/value map.
 */
package org.jeecg.modules.airag.common.handler.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.util.RestUtil;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.airag.common.handler.AIChatParams;
import org.jeecg.modules.airag.common.handler.IAIChatHandler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Calls a model of airag_model over its OpenAI-compatible HTTP API: base_url is the API's root
 * (e.g. "https://host/v1"), credential its key (plain, or JSON with apiKey), model_name the model.
 */
@Service
public class AIChatHandler implements IAIChatHandler {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Override
    public List<Map<String, Object>> imageGenerate(String modelId, String prompt, AIChatParams params) {
        return requestImages(modelId, "/images/generations", prompt, null, params);
    }

    @Override
    public List<Map<String, Object>> imageEdit(String modelId, String prompt, List<String> images, AIChatParams params) {
        return requestImages(modelId, "/images/edits", prompt, images, params);
    }

    private List<Map<String, Object>> requestImages(String modelId, String path, String prompt, List<String> images, AIChatParams params) {
        List<Map<String, Object>> models = jdbcTemplate.queryForList(
                "SELECT base_url, credential, model_name FROM airag_model WHERE id = ?", modelId);
        // An unknown model id ends the call with a JeecgBootException rather than an empty list.
        if (models.isEmpty()) {
            throw new JeecgBootException("未找到模型: " + modelId);
        }
        Map<String, Object> model = models.get(0);
        JSONObject body = new JSONObject();
        if (params.getExtraParams() != null) {
            // Extra settings go in first, so the model, prompt, n and response_format written
            // below replace any extra settings of the same name; size replaces one only when
            // imageSize is set.
            body.putAll(params.getExtraParams());
        }
        body.put("model", model.get("model_name"));
        body.put("prompt", prompt);
        // Without imageCount, one image is requested.
        body.put("n", params.getImageCount() == null ? 1 : params.getImageCount());
        body.put("response_format", "b64_json");
        if (oConvertUtils.isNotEmpty(params.getImageSize())) {
            body.put("size", params.getImageSize());
        }
        if (images != null) {
            body.put("image", images);
        }
        HttpHeaders headers = new HttpHeaders();
        String credential = oConvertUtils.getString(model.get("credential"), "");
        // A credential that begins with { is read as JSON and its apiKey is used; if apiKey is
        // missing, no Authorization header is sent.
        if (credential.startsWith("{")) {
            credential = JSONObject.parseObject(credential).getString("apiKey");
        }
        if (oConvertUtils.isNotEmpty(credential)) {
            headers.setBearerAuth(credential);
        }
        String url = oConvertUtils.getString(model.get("base_url"), "").replaceAll("/+$", "") + path;
        JSONObject response = RestUtil.request(url, HttpMethod.POST, headers, null, body, JSONObject.class).getBody();
        List<Map<String, Object>> result = new ArrayList<>();
        JSONArray data = response == null ? null : response.getJSONArray("data");
        for (int i = 0; data != null && i < data.size(); i++) {
            JSONObject image = data.getJSONObject(i);
            // base64 output is requested, but an item without b64_json is taken as a url item.
            boolean base64 = image.containsKey("b64_json");
            result.add(Map.of("type", base64 ? "base64" : "url", "value", base64 ? image.getString("b64_json") : image.getString("url")));
        }
        return result;
    }
}
