/*
 * Keeps a form's default data in Redis for thirty minutes under a short random key, and hands it
 * back only to the same user for the same form. cache validates the input, wraps the data with the
 * caller's username, tenant and form code, and stores it under a fresh key. get reads the entry
 * back and rejects a mismatched user or form. When tenant control is on, it also rejects a
 * mismatched tenant.
 */
package org.jeecg.modules.online.desform.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;

import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.config.mybatis.MybatisPlusSaasConfig;
import org.jeecg.modules.online.desform.service.IDesignFormDefaultDataCacheService;
import org.jeecg.modules.online.desform.vo.cache.DefaultFormDataCacheRequest;
import org.jeecg.modules.online.desform.vo.cache.DefaultFormDataCacheValue;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class DesignFormDefaultDataCacheServiceImpl implements IDesignFormDefaultDataCacheService {

    private static final long CACHE_SECONDS = 30 * 60L;
    private static final SecureRandom secureRandom = new SecureRandom();

    private final RedisTemplate<String, Object> redisTemplate;

    @Override
    public String cache(DefaultFormDataCacheRequest request, String username, String tenantId) {
        if (request == null || oConvertUtils.isEmpty(request.getDesformCode()) || request.getDefaultFormData() == null) {
            throw new JeecgBootException("表单编码和默认值不能为空");
        }
        if (oConvertUtils.isEmpty(username)) {
            throw new JeecgBootException("用户登录信息无效");
        }
        DefaultFormDataCacheValue cacheValue = new DefaultFormDataCacheValue();
        cacheValue.setUsername(username);
        cacheValue.setTenantId(tenantId);
        cacheValue.setDesformCode(request.getDesformCode());
        cacheValue.setDefaultFormData(request.getDefaultFormData());

        // Up to three random keys are tried; setIfAbsent never overwrites an entry, so a collision
        // just moves on to the next key, and three failures raise the retry error.
        for (int i = 0; i < 3; i++) {
            String key = generateCacheKey();
            Boolean success = redisTemplate.opsForValue()
                    .setIfAbsent(buildRedisKey(key), cacheValue, CACHE_SECONDS, TimeUnit.SECONDS);
            if (Boolean.TRUE.equals(success)) {
                return key;
            }
        }
        throw new JeecgBootException("表单默认值暂存失败，请重试");
    }

    @Override
    public JSONObject get(String key, String desformCode, String username, String tenantId) {
        Object value = redisTemplate.opsForValue().get(buildRedisKey(key));
        // The pattern test also rejects a missing or expired entry, since null is never an
        // instance.
        if (!(value instanceof DefaultFormDataCacheValue cacheValue)) {
            throw new JeecgBootException("表单默认数据已失效，请关闭后重新打开");
        }
        if (!Objects.equals(cacheValue.getUsername(), username)
                || !Objects.equals(cacheValue.getDesformCode(), desformCode)) {
            throw new JeecgBootException("无权使用该表单默认数据");
        }
        // The tenant is compared only when system tenant control is switched on; otherwise any
        // tenant id is accepted.
        if (MybatisPlusSaasConfig.OPEN_SYSTEM_TENANT_CONTROL
                && !Objects.equals(cacheValue.getTenantId(), tenantId)) {
            throw new JeecgBootException("无权跨租户使用该表单默认数据");
        }
        return cacheValue.getDefaultFormData();
    }

    private String generateCacheKey() {
        // Nine random bytes encode to exactly twelve Base64 characters, so the padding step
        // removes nothing, and the key contains only letters, digits, '-' and '_'.
        byte[] randomBytes = new byte[9];
        secureRandom.nextBytes(randomBytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes);
    }

    private String buildRedisKey(String key) {
        return "desform:default-form-data:" + key;
    }
}
