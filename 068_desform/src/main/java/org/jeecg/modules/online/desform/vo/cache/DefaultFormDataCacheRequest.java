/*
 * Pairs a desform code with its default form data as JSON, with Lombok accessors.
 */
package org.jeecg.modules.online.desform.vo.cache;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;

@Data
public class DefaultFormDataCacheRequest {
    private String desformCode;
    private JSONObject defaultFormData;
}
