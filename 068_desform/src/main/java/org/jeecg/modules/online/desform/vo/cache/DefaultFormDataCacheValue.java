/*
 * Serializable holder that keeps a desform code's default JSON form data together with a username
 * and tenant id, with accessors generated by Lombok.
 */
package org.jeecg.modules.online.desform.vo.cache;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

import lombok.Data;

@Data
public class DefaultFormDataCacheValue implements Serializable {
    private static final long serialVersionUID = 1L;
    private String username;
    private String tenantId;
    private String desformCode;
    private JSONObject defaultFormData;
}
