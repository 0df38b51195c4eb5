package org.jeecg.modules.online.desform.service;

import com.alibaba.fastjson.JSONObject;

import org.jeecg.modules.online.desform.vo.cache.DefaultFormDataCacheRequest;

/**
 * cache returns a key. get takes that key back, together with the form, the view and the user id.
 */
public interface IDesignFormDefaultDataCacheService {
    /**
     * 缓存默认数据
     * @param cacheRequest 表单默认数据缓存请求
     * @param desformCode 表单标识
     * @param viewId 表单视图id
     * @return key
     */
    String cache(DefaultFormDataCacheRequest cacheRequest, String desformCode, String viewId);

    /**
     * 获取默认表单数据
     * @param desformCode 表单标识
     * @param viewId 表单视图id
     * @param userId 用户id
     * @param cacheKey key
     * @return 默认表单数据
     */
    JSONObject get(String desformCode, String viewId, String userId, String cacheKey);
}
