/*
 * MyBatis-Plus mapper for app templates, adding a per-user status count and two app lookups that
 * the template service merges into one list.
 */
package org.jeecg.modules.appTemplate.mapper;

import com.baomidou.mybatisplus.annotation.InterceptorIgnore;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.appTemplate.entity.LowAppTemplate;

/**
 * @Description: low_app_template
 */
public interface LowAppTemplateMapper extends BaseMapper<LowAppTemplate> {

    Map<String, Integer> selectStatusCount(@Param("username") String username);

    List<Map<String, Object>> queryAppDetail(@Param("appId") String appId);

    /**
     * Skips MyBatis-Plus's tenant-line interceptor, so this lookup is not narrowed to the current
     * tenant.
     */
    @InterceptorIgnore(tenantLine = "true")
    Map<String, Object> queryAppInfo(@Param("id") String id);
}
