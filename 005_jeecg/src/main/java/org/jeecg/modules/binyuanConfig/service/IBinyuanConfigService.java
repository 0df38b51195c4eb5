package org.jeecg.modules.binyuanConfig.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.binyuanConfig.entity.BinyuanConfig;

/**
 * @Description: 配置
 */
public interface IBinyuanConfigService extends IService<BinyuanConfig> {

}
