/*
 * MyBatis-Plus service for CbaConfig records keyed by string. It adds value lookup with an
 * optional default, and saving with an optional description.
 */
package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.lehuo.entity.CbaConfig;

/**
 * <p>
 * 用户配置信息表 服务类
 * </p>
 *
 */
public interface ICbaConfigService extends IService<CbaConfig> {

    String getConfigValue(String key);

    void saveConfig(String key, String value);

    void saveConfig(String key, String value, String desc);

    String getConfigValue(String key, String defaultValue);

}
