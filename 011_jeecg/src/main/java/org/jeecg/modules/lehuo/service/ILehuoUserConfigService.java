/*
 * Service contract for LehuoUserConfig records, adding a query by user id that returns a single
 * config.
 */
package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.lehuo.entity.LehuoUserConfig;

/**
 * @Description: 用户配置
 */
public interface ILehuoUserConfigService extends IService<LehuoUserConfig> {
    LehuoUserConfig queryByUserId(String userId);
}
